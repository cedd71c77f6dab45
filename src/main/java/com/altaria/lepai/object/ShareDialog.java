/*
 * Shows a four-row list of ways to share one video and acts on the tapped row. The two microblog
 * rows read a stored access token: if the token or its secret is missing, a background thread
 * checks the account's binding; otherwise a post thread starts at once. Both kinds of thread
 * report back through the Handler built in onCreate, using the four WHAT codes. A found binding is
 * saved and a post is started, a missing binding opens a prompt leading to the account screen, and
 * a post result shows a toast and closes this dialog. The email and SMS rows close the dialog and
 * pass a text with the video's remote path to other activities.
 */
package com.altaria.lepai.object;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altaria.lepai.R;
import com.altaria.lepai.data.DataPreferenceHelp;
import com.altaria.lepai.data.TempData;
import com.altaria.lepai.net.threads.CheckShareBindThread;
import com.altaria.lepai.net.threads.ShareThread;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;

/**
 * 用于分享视频的对话框
 */
public class ShareDialog extends AlertDialog implements AdapterView.OnItemClickListener, View.OnClickListener {
    /**
     * Kept from the constructor because the handler and click code run later and need it for
     * preferences, busy dialogs, toasts and the binding prompt.
     */
    private Context         mContext;

    /**
     * The video being shared: each ShareThread receives it, and its remote path goes into the
     * email and SMS text.
     */
    private LPVideo         mLpVideo;

    private ListView        mListView;
    private ShareDialogAdapter mAdapter;
    private Button          mCloseButton;

    /**
     * Row positions in the list. onItemClick and the adapter's getView both switch on these
     * values, so a row's place on screen and its action stay matched; getCount returns 4 to cover
     * 0 to 3.
     */
    private final int       ID_T_SINA = 0, ID_T_QQ = 1, ID_EMAIL = 2, ID_SMS = 3;

    // Handler
    private Handler         mHandler;
    /**
     * The check codes go to CheckShareBindThread and the share codes to ShareThread, and each
     * thread replies with one of its pair. The four values differ, so handleMessage can tell all
     * replies apart on one handler.
     */
    private final int       WHAT_CHECK_SHARE_SUCCESS = 0, WHAT_CHECK_SHARE_FAILED = 1,
            WHAT_SHARE_SUCCESS = 2, WHAT_SHARE_FAILED = 3;

    /**
     * Only stores its arguments; views and the handler are created in onCreate.
     */
    public ShareDialog(Context context, LPVideo lpVideo) {
        super(context);

        mContext = context;
        mLpVideo = lpVideo;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The content view must be set before the findViewById calls below, or they find nothing.
        setContentView(R.layout.dialog_share);
        // 初始化控件
        mListView = (ListView) findViewById(R.id.ListView_DialogShare);
        mCloseButton = (Button) findViewById(R.id.Button_DialogShare);

        // 初始化handler
        initHandler();

        // 列表
        mAdapter = new ShareDialogAdapter(mContext);
        // The adapter holds no data; each row is drawn from its position alone.
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);

        // 按钮
        mCloseButton.setOnClickListener(this);
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        // A Handler built with no Looper argument uses the looper of the thread that creates it.
        // That thread runs onCreate, so handleMessage runs there and can safely touch dialogs and
        // toasts.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every reply first closes the busy dialog that was shown just before its thread
                // started.
                NotifyUtil.Dialogs.cancelSleepDialog(mContext);

                switch (msg.what) {
                    case WHAT_CHECK_SHARE_SUCCESS:
                        // A binding reply carries the keys accessToken, accessTokenSecret, weiboId
                        // and an int "from" that names the platform.
                        Bundle bindBundle = msg.getData();
                        if (bindBundle != null) {
                            String accessToken = bindBundle.getString("accessToken"), accessTokenSecret = bindBundle
                                    .getString("accessTokenSecret"), weiboid = bindBundle
                                    .getString("weiboId");

                            // Uses the same numbering as the first argument of the threads: 0 for
                            // Sina and 1 for QQ, matching ID_T_SINA and ID_T_QQ.
                            final int bindFrom = bindBundle.getInt("from");
                            // Token
                            final LPAccessToken lpAccessToken = new LPAccessToken(accessToken,
                                    accessTokenSecret, weiboid);

                            // The saved location goes with the post, as in the direct path in
                            // onItemClick.
                            LPLocation lpLocation = DataPreferenceHelp.getLocation(mContext);

                            // 0: 新浪微博, 1: 腾讯微博
                            if (bindFrom == 0) {
                                // 发布微博
                                NotifyUtil.Dialogs.showSleepDialog(mContext, "发布微博至我的新浪微博...");

                                // The post starts first, then the token is saved. A later tap on
                                // this row goes straight to ShareThread as long as the saved token
                                // and secret are non-null.
                                new ShareThread(0, mHandler, lpAccessToken,
                                        lpLocation, mLpVideo, WHAT_SHARE_SUCCESS, WHAT_SHARE_FAILED)
                                        .start();
                                // 保存
                                DataPreferenceHelp.saveSinaLPAccessToken(mContext, lpAccessToken);
                            } else if (1 == bindFrom) {

                                // 发布微博
                                NotifyUtil.Dialogs.showSleepDialog(mContext, "发布微博至我的腾讯微博...");

                                new ShareThread(1, mHandler, lpAccessToken,
                                        lpLocation, mLpVideo, WHAT_SHARE_SUCCESS, WHAT_SHARE_FAILED)
                                        .start();
                                // 保存
                                DataPreferenceHelp.saveQQLPAccessToken(mContext, lpAccessToken);
                            } else {
                                // 错误
                                NotifyUtil.Toasts.showSingleToast(mContext, "未知绑定错误:ID" + bindFrom);
                            }
                        }
                        break;

                    // No binding was found, so a new alert is built on mContext that offers to
                    // open account management.
                    case WHAT_CHECK_SHARE_FAILED:
                        // 弹出框，引导去绑定微博
                        // 失败提示
                        // 设置对话框
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle(mContext.getString(R.string.Dialog_Title));
                        builder.setMessage("您还没有绑定微博>_<");
                        builder.setPositiveButton("绑定管理", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 关闭对话框
                                dismiss();

                                // Closes the share dialog first, then asks the main activity,
                                // reached through the ScreenService singleton, to show the account
                                // screen.
                                ScreenService.getInstance().getMainActivity().jumpToAccount();
                            }
                        });
                        // A null listener only closes the prompt and leaves the share dialog open.
                        builder.setNegativeButton("取消分享", null);
                        builder.show();
                        break;

                    case WHAT_SHARE_SUCCESS:
                        Bundle shareSuccessBundle = msg.getData();
                        if (shareSuccessBundle == null) {
                            NotifyUtil.Toasts.showSingleToast(mContext, "分享失败");
                        }
                        // Here "from" is read as a String holding the platform name shown in the
                        // toast, unlike the int "from" in the binding reply.
                        String from = shareSuccessBundle.getString("from");
                        NotifyUtil.Toasts.showSingleToast(mContext, "成功将此视频分享至" + from);

                        // 关闭对话框
                        dismiss();
                        break;

                    // A failed post has the same shape as a successful one: the platform name from
                    // the bundle goes into the toast, then the dialog closes.
                    case WHAT_SHARE_FAILED:
                        Bundle shareFailedBundle = msg.getData();
                        if (shareFailedBundle == null) {
                            NotifyUtil.Toasts.showSingleToast(mContext, "分享失败");
                        }
                        String fromFailed = shareFailedBundle.getString("from");
                        NotifyUtil.Toasts.showSingleToast(mContext, "将此视频分享至" + fromFailed
                                + "时失败了>_<");

                        // 关闭对话框
                        dismiss();
                        break;
                }
            }

        };
    }

    /**
     * The username and location are read on every tap, though only the two microblog rows use
     * them.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 获取数据
        String username = DataPreferenceHelp.getUsername(mContext);
        LPLocation lpLocation = DataPreferenceHelp.getLocation(mContext);

        switch (position) {
            case ID_T_SINA:// 新浪微博
                LPAccessToken sinaAccessToken = DataPreferenceHelp.getSinaLPAccessToken(mContext);
                // A stored token counts as usable only if the object, its token and its secret are
                // all non-null. For example, a saved token with a null secret still goes through
                // the binding check.
                if (sinaAccessToken == null || sinaAccessToken.getToken() == null
                        || sinaAccessToken.getTokenSecret() == null) {
                    // 检测绑定状态
                    NotifyUtil.Dialogs.showSleepDialog(mContext, "检测帐号绑定状态中...");

                    // 0 selects Sina; the username tells the check which account to look up.
                    new CheckShareBindThread(0, username,
                            WHAT_CHECK_SHARE_SUCCESS, WHAT_CHECK_SHARE_FAILED, mHandler).start();

                } else {
                    // 发布微博
                    NotifyUtil.Dialogs.showSleepDialog(mContext, "发布微博至我的新浪微博...");

                    new ShareThread(0, mHandler, sinaAccessToken, lpLocation,
                            mLpVideo, WHAT_SHARE_SUCCESS, WHAT_SHARE_FAILED).start();
                }
                break;

            case ID_T_QQ:// 腾讯微博
                LPAccessToken qqAccessToken = DataPreferenceHelp.getQQLPAccessToken(mContext);
                if (qqAccessToken == null || qqAccessToken.getToken() == null
                        || qqAccessToken.getTokenSecret() == null) {
                    // 检测绑定状态
                    NotifyUtil.Dialogs.showSleepDialog(mContext, "检测帐号绑定状态中...");

                    // Same flow as the Sina row, with platform 1 and the QQ token.
                    new CheckShareBindThread(1, username,
                            WHAT_CHECK_SHARE_SUCCESS, WHAT_CHECK_SHARE_FAILED, mHandler).start();
                } else {
                    // 发布微博
                    NotifyUtil.Dialogs.showSleepDialog(mContext, "发布微博至我的腾讯微博...");

                    new ShareThread(1, mHandler, qqAccessToken, lpLocation,
                            mLpVideo, WHAT_SHARE_SUCCESS, WHAT_SHARE_FAILED).start();
                }
                break;

            // The dialog closes before the mail activity opens. The first argument is empty, and
            // the body is the fixed text followed by the video's remote path.
            case ID_EMAIL:// 邮件
                // 关闭对话框
                dismiss();

                // 生成邮件内容
                OtherUtil.callSendEmailActivity("",
                        ("我正在用i拍分享视频 " + mLpVideo.getRemotePathVideo()), mContext);
                break;

            // Same as email, but the text is passed to the message activity.
            case ID_SMS:// 短信
                // 关闭对话框
                dismiss();

                // 生成短信
                OtherUtil.callSendMessageActivity("",
                        ("我正在用i拍分享视频 " + mLpVideo.getRemotePathVideo()), mContext);
                break;
        }
    }

    /**
     * Only the close button is registered with this listener, so that is the only id handled.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 取消
            case R.id.Button_DialogShare:
                dismiss();
                break;
        }
    }

    /**
     * Draws four fixed rows with no backing data. getItem returns null and getItemId returns 0, so
     * callers must use the position.
     */
    class ShareDialogAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;

        public ShareDialogAdapter(Context context) {
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of ID constants, which onItemClick maps one-to-one.
            return 4;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when no recycled view is given. Its holder is stored as the
            // view's tag and read back on reuse, so the cast at the else branch relies on every
            // row coming from this branch first.
            if (convertView == null) {
                // item界面
                convertView = layoutInflater.inflate(R.layout.item_dialog_share, null);

                // holder
                holder = new ViewHolder();
                // 初始化
                holder.iconImageView = (ImageView) convertView.findViewById(R.id.ImageView_Item_DialogShare);
                holder.titleTextView = (TextView) convertView.findViewById(R.id.TextView_Item_DialogShare);

                // 设置tag
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Icon and title are set on every call because a recycled row may still show another
            // position's content.
            switch (position) {
                case ID_T_SINA:
                    // The icons are preloaded bitmaps held in TempData.ImageTemp.
                    holder.iconImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_T_SINA);
                    holder.titleTextView.setText("新浪微博");
                    break;

                case ID_T_QQ:
                    holder.iconImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_T_QQ);
                    holder.titleTextView.setText("腾讯微博");
                    break;

                case ID_EMAIL:
                    holder.iconImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_EMAIL);
                    holder.titleTextView.setText("邮件");
                    break;
                case ID_SMS:
                    holder.iconImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_SMS);
                    holder.titleTextView.setText("短信");
                    break;

                // Any position outside 0 to 3 is drawn as the Sina row.
                default:
                    holder.iconImageView.setImageBitmap(TempData.ImageTemp.VIDEO_INFO_SHARE_T_SINA);
                    holder.titleTextView.setText("新浪微博");
                    break;
            }

            return convertView;
        }

        /**
         * Holds the two child views so findViewById runs once per inflated row.
         */
        class ViewHolder {
            ImageView iconImageView;
            TextView  titleTextView;
        }
    }
}
