/*
 * Shows a grid of video search results with an All tab, three hot-point keyword tabs and a
 * free-text search box. First launch, a tab click, a search or a pull-to-refresh each start a
 * GetDataThread. That thread fetches up to DEFAULT_PAGE_ROWS entries for the chosen keyword, or
 * for none, parses them into a fresh list and posts it to mHandler. The handler runs on the UI
 * thread: it swaps mLpListVideos, ends the refresh, starts thumbnail loading and tells
 * GridViewAdapter to redraw. onScroll switches StretchLayout between pull-down and normal mode
 * depending on whether the grid rests at its top.
 */
package com.altaria.lepai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.ImageLoadManager;
import com.altaria.lepai.net.LoadDataManager;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.object.StretchLayout;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 热点界面
 */
public class ActivityNews extends Screen implements
        AdapterView.OnItemClickListener, View.OnClickListener, AbsListView.OnScrollListener,
        StretchLayout.OnRefreshListener {

    private Logger logger = Logger.getLogger(ActivityNews.class.getName());

    /**
     * Message codes for mHandler: the worker posts data success or failure, thumbnail loading
     * reports WHAT_LOAD_IMAGE_SUCCESS, and WHAT_LOAD_START shows the waiting dialog.
     */
    private final int WHAT_LOAD_DATA_SUCCESS = 0;
    private final int WHAT_LOAD_DATA_FAILED = 1;
    private final int WHAT_LOAD_IMAGE_SUCCESS = 2;
    private final int WHAT_LOAD_START = 3;

    /**
     * Sent as the rows parameter of every request, and also used by parseJsonArray: a page shorter
     * than this clears mHasNext.
     */
    private final int DEFAULT_PAGE_ROWS = 21;

    /**
     * Top offset of the first grid child when the grid rests at its top; it stays 0 until onScroll
     * first sees a non-zero top, and that value is then kept.
     */
    private int DEFALUT_TOP = 0;

    private Handler mHandler;

    private StretchLayout mStretchLayout;

    private GridView mGridView;

    private Button mAllButton;

    private Button mFirstHotPointButton;

    private Button mSecondHotPointButton;

    private Button mThirdHotPointButton;

    private Button mSearchLayoutCtrlButton;

    private Button mSearchButton;

    private LinearLayout mSearchLayout;

    private EditText mSearchEditText;

    private int mPage = 0;

    /**
     * Starts true and is only ever set to false, by parseJsonArray on a short page.
     */
    private boolean mHasNext = true;

    private GridViewAdapter mGridViewAdapter;

    /**
     * Backing list read by GridViewAdapter; the handler replaces it whole on each successful load
     * instead of editing it in place.
     */
    private List<LPListVideo> mLpListVideos;

    /**
     * Tab currently drawn with the pressed background; onClick ignores a click on this same view,
     * so tapping the active tab again does not reload.
     */
    private Button mLastClickButton;

    /**
     * Keyword of the last started load, null for All; onRefresh reloads with it.
     */
    private String mCurrentKeyword;

    public ActivityNews() {
        super(ScreenType.TYPE_HOME, ActivityNews.class.getCanonicalName());
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_news);

        TempData.StringTemp.addStatistics("4");

        mStretchLayout = (StretchLayout) findViewById(R.id.Layout_Stretch);
        mGridView = (GridView) findViewById(R.id.GridView_ActivityNews);
        mAllButton = (Button) findViewById(R.id.Button_ActivityNews_All);
        mFirstHotPointButton = (Button) findViewById(R.id.Button_ActivityNews_HotPoint_1);
        mSecondHotPointButton = (Button) findViewById(R.id.Button_ActivityNews_HotPoint_2);
        mThirdHotPointButton = (Button) findViewById(R.id.Button_ActivityNews_HotPoint_3);
        mSearchLayoutCtrlButton = (Button) findViewById(R.id.Button_ActivityNews_Search);
        mSearchButton = (Button) findViewById(R.id.Button_ActivityNews_Enter);

        mSearchLayout = (LinearLayout) findViewById(R.id.Layout_ActivityNews_Search);
        mSearchEditText = (EditText) findViewById(R.id.EditText_ActivityNews_Input);

        // The handler must exist before the first WHAT_LOAD_START is sent below and before any
        // worker thread can post to it.
        initHandler();
        initUI();

        mAllButton.setOnClickListener(this);
        mFirstHotPointButton.setOnClickListener(this);
        mSecondHotPointButton.setOnClickListener(this);
        mThirdHotPointButton.setOnClickListener(this);
        mSearchLayoutCtrlButton.setOnClickListener(this);
        mSearchButton.setOnClickListener(this);

        mFirstHotPointButton
                .setText(TempData.StringTemp.TEXT_HOT_POINT_ONE);
        mSecondHotPointButton
                .setText(TempData.StringTemp.TEXT_HOT_POINT_TWO);
        mThirdHotPointButton
                .setText(TempData.StringTemp.TEXT_HOT_POINT_THREE);

        // Created before the adapter is set, because getCount reads its size as soon as the grid
        // asks for items.
        mLpListVideos = new ArrayList<LPListVideo>();
        // The All tab starts as the active one, matching the null keyword of the first load below.
        mLastClickButton = mAllButton;
        mCurrentKeyword = null;

        mGridViewAdapter = new GridViewAdapter();
        mGridView.setAdapter(mGridViewAdapter);
        mGridView.setOnItemClickListener(this);
        mGridView.setOnScrollListener(this);
        mStretchLayout.setOnRefreshListener(this);

        // First load: show the dialog, then fetch unfiltered results on a worker thread.
        mHandler.sendEmptyMessage(WHAT_LOAD_START);
        new GetDataThread(null).start();
    }

    private void initUI() {
        // The cast assumes the search button sits in a LinearLayout; its width and height come
        // from ScaleUtil's scaled values.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mSearchButton
                .getLayoutParams();
        params.width = (int) ScaleUtil.NEWS_TOP_SEARCH_BUTTON_WIDTH;
        params.height = (int) ScaleUtil.NEWS_TOP_SEARCH_BUTTON_HEIGHT;
        mSearchButton.setLayoutParams(params);
    }

    private void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Every message, WHAT_LOAD_START included, first cancels the sleep dialog;
                // WHAT_LOAD_START then shows it again, and the next result message closes it.
                NotifyUtil.Dialogs.cancelSleepDialog(getParent());

                switch (msg.what) {
                case WHAT_LOAD_DATA_SUCCESS:
                    // The worker's new list replaces the shown one here, on the UI thread.
                    mLpListVideos = (List<LPListVideo>) msg.obj;
                    mStretchLayout.endRefresh();
                    // Thumbnails are loaded against the new list at the scaled item size and
                    // reported back to this handler as WHAT_LOAD_IMAGE_SUCCESS, which redraws the
                    // grid.
                    ImageLoadManager.getInstance(
                            true,
                            mLpListVideos,
                            (int) ScaleUtil.IMAGE_LIST_ITEM_WIDTH,
                            (int) ScaleUtil.IMAGE_LIST_ITEM_HEIGHT,
                            WHAT_LOAD_IMAGE_SUCCESS, mHandler).start();
                    mGridViewAdapter.notifyDataSetChanged();
                    break;

                case WHAT_LOAD_DATA_FAILED:
                    // A failed load keeps the shown list; the grid is refreshed all the same.
                    mStretchLayout.endRefresh();
                    mGridViewAdapter.notifyDataSetChanged();
                    break;

                case WHAT_LOAD_IMAGE_SUCCESS:
                    mGridViewAdapter.notifyDataSetChanged();
                    break;

                case WHAT_LOAD_START:
                    NotifyUtil.Dialogs.showSleepDialog(getParent());
                    break;

                default:
                    break;
                }
            }
        };
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The position indexes mLpListVideos directly, so it must match the list the adapter last
        // drew; the chosen video reaches ActivityVideoInfo through TempData.
        TempData.ListDataTemp.SHOWING_LPVIDEO = mLpListVideos
                .get(position).getLpVideo();

        ScreenService.getInstance().show(ActivityVideoInfo.class,
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    // 解析JsonArray
    private void parseJsonArray(JSONArray jsonArray, List<LPListVideo> lpListVideos)
            throws JSONException {
        JSONObject jObj;
        int len = jsonArray.length();
        // A page with fewer than DEFAULT_PAGE_ROWS entries means no more pages: with 15 entries
        // mHasNext becomes false, with 21 it is left as it is.
        if (len < DEFAULT_PAGE_ROWS) {
            mHasNext = false;
        }

        logger.debug("jsonarray's size=" + len);

        for (int i = 0; i < len; i++) {
            jObj = jsonArray.getJSONObject(i);

            // Entries that OtherUtil cannot turn into an LPVideo are logged and skipped, so the
            // list can end up shorter than len.
            LPVideo lpVideo = OtherUtil.parseLPVideoJsonData(jObj);
            if (lpVideo != null) {
                LPListVideo lpListVideo = new LPListVideo();
                lpListVideo.setLpVideo(lpVideo);
                lpListVideos.add(lpListVideo);
            } else {
                logger.error("lpvideo is null i=" + i);
            }
        }
    }

    // Activity得到焦点时触发
    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    public void onClick(View view) {
        // A click on the active tab has no effect; the search and enter buttons are never stored
        // in mLastClickButton, so they always pass this check.
        if (mLastClickButton != view) {
            String hotPoint;
            switch (view.getId()) {
            // Each tab case clears the previous tab's highlight, highlights itself, hides the
            // search bar, records the keyword for pull-to-refresh, shows the dialog and starts a
            // load; All uses a null keyword, and the hot-point tabs use their button text.
            case R.id.Button_ActivityNews_All:
                mSearchLayout.setVisibility(View.GONE);
                mLastClickButton.setBackgroundResource(R.drawable.btn_2);
                mAllButton.setBackgroundResource(R.drawable.btn_pressed_2);
                mLastClickButton = mAllButton;
                mHandler.sendEmptyMessage(WHAT_LOAD_START);
                new GetDataThread(null).start();
                mCurrentKeyword = null;
                break;
            case R.id.Button_ActivityNews_HotPoint_1:
                mSearchLayout.setVisibility(View.GONE);
                mLastClickButton.setBackgroundResource(R.drawable.btn_2);
                mFirstHotPointButton.setBackgroundResource(R.drawable.btn_pressed_2);
                mLastClickButton = mFirstHotPointButton;
                hotPoint = mFirstHotPointButton.getText().toString();
                logger.debug("hotpoint=" + hotPoint);
                mCurrentKeyword = hotPoint;
                mHandler.sendEmptyMessage(WHAT_LOAD_START);
                new GetDataThread(hotPoint).start();
                break;
            case R.id.Button_ActivityNews_HotPoint_2:
                mSearchLayout.setVisibility(View.GONE);
                mLastClickButton.setBackgroundResource(R.drawable.btn_2);
                mSecondHotPointButton.setBackgroundResource(R.drawable.btn_pressed_2);
                mLastClickButton = mSecondHotPointButton;
                hotPoint = mSecondHotPointButton.getText().toString();
                logger.debug("hotpoint=" + hotPoint);
                mCurrentKeyword = hotPoint;
                mHandler.sendEmptyMessage(WHAT_LOAD_START);
                new GetDataThread(hotPoint).start();
                break;
            case R.id.Button_ActivityNews_HotPoint_3:
                mSearchLayout.setVisibility(View.GONE);
                mLastClickButton.setBackgroundResource(R.drawable.btn_2);
                mThirdHotPointButton.setBackgroundResource(R.drawable.btn_pressed_2);
                mLastClickButton = mThirdHotPointButton;
                hotPoint = mThirdHotPointButton.getText().toString();
                logger.debug("hotpoint=" + hotPoint);
                mCurrentKeyword = hotPoint;
                mHandler.sendEmptyMessage(WHAT_LOAD_START);
                new GetDataThread(hotPoint).start();
                break;
            // Only toggles the search bar; no load starts.
            case R.id.Button_ActivityNews_Search:
                if (View.GONE == mSearchLayout.getVisibility()) {
                    mSearchLayout.setVisibility(View.VISIBLE);
                } else {
                    mSearchLayout.setVisibility(View.GONE);
                }
                break;
            case R.id.Button_ActivityNews_Enter:
                TempData.StringTemp.addStatistics("7");
                // An empty keyword is refused with a toast, and no request is made.
                if (TextUtils.isEmpty(mSearchEditText.getText())) {
                    NotifyUtil.Toasts.showSingleToast(this.getParent(), "关键词不能为空!");
                    return;
                }

                // Search results load without changing which tab is highlighted.
                OtherUtil.hideKeyboard(this, mSearchEditText);
                hotPoint = mSearchEditText.getText().toString();
                logger.debug("hotpoint=" + hotPoint);
                mCurrentKeyword = hotPoint;
                mHandler.sendEmptyMessage(WHAT_LOAD_START);
                new GetDataThread(hotPoint).start();
                break;
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisible, int visibleCount,
            int totalCount) {
        // Pull-down is allowed only while the first item is visible and sits at its resting
        // offset. For example, if the first non-zero top seen is 12, a top of 12 selects
        // MODE_PULL_DOWN, a top of 5 selects MODE_NORMAL, and a top above 12 leaves the mode
        // unchanged.
        if (firstVisible == 0) {
            View firstVisibleItem = view.getChildAt(0);
            // An empty grid counts as top 0.
            int top = (firstVisibleItem == null) ? 0 : firstVisibleItem
                    .getTop();
            // 记录初始值
            if (DEFALUT_TOP == 0 && top != 0) {
                DEFALUT_TOP = top;
            }

            if (top == DEFALUT_TOP) {
                mStretchLayout.setMode(StretchLayout.MODE_PULL_DOWN);
            } else if (top < DEFALUT_TOP) {
                mStretchLayout.setMode(StretchLayout.MODE_NORMAL);
            }
        } else {
            mStretchLayout.setMode(StretchLayout.MODE_NORMAL);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        logger.debug("scrollState=" + scrollState);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reloads the current keyword without posting WHAT_LOAD_START, so no sleep
        // dialog appears; the result message ends the refresh.
        new GetDataThread(mCurrentKeyword).start();
    }

    @Override
    public void onStretch() {
        // The grid's scrollbar is hidden while the layout is stretched and shown again on release.
        mGridView.setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onRelease() {
        mGridView.setVerticalScrollBarEnabled(true);
    }

    /**
     * Does one blocking fetch off the UI thread and reports only through mHandler messages,
     * without touching any view itself.
     */
    class GetDataThread extends Thread {

        private String keyword;
        private String params;

        public GetDataThread(String keyword) {
            this.keyword = keyword;
            if (keyword != null) {
                try {
                    // For example, keyword "a b" gives rows=21&tags=a+b&i=c; a null keyword gives
                    // the same query without tags.
                    params = "rows=" + DEFAULT_PAGE_ROWS + "&tags="
                            + URLEncoder.encode(keyword, "UTF-8") + "&i=c";
                } catch (UnsupportedEncodingException e) {
                    // UTF-8 is always supported.
                }
            } else {
                params = "rows=" + DEFAULT_PAGE_ROWS + "&i=c";
            }
        }

        @Override
        public void run() {
            JSONArray array;
            try {
                // Result and thumbnail messages from earlier loads that are still queued are
                // dropped, so an older result waiting in the queue is not applied after this load
                // begins.
                mHandler.removeMessages(WHAT_LOAD_IMAGE_SUCCESS);
                mHandler.removeMessages(WHAT_LOAD_DATA_FAILED);
                mHandler.removeMessages(WHAT_LOAD_DATA_SUCCESS);

                array = LoadDataManager.getJsonArrayData("http://video-api.example/api/search_video.php", params, "get");
                // A null array is treated like any other failure and ends in
                // WHAT_LOAD_DATA_FAILED.
                if (null == array) {
                    throw new Exception();
                }

                // A new list is built here and handed to the handler, so a failed fetch or a JSON
                // error during parsing keeps the previous results.
                List<LPListVideo> lpListVideos = new ArrayList<LPListVideo>();
                parseJsonArray(array, lpListVideos);
                mHandler.obtainMessage(WHAT_LOAD_DATA_SUCCESS, lpListVideos).sendToTarget();
            } catch (JSONException e) {
                mHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
            } catch (Exception e) {
                mHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
            }
        }
    }

    /**
     * Reads mLpListVideos each time it draws, so notifyDataSetChanged after the handler swaps the
     * list is enough to show the new data.
     */
    class GridViewAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public GridViewAdapter() {
            this.mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mLpListVideos.size();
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
            // A new cell is inflated once and its child views are cached in a ViewHolder tag;
            // recycled cells reuse that holder.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_gridview_news, null);
                holder = new ViewHolder();
                holder.thumbnailImageView = (ImageView) convertView
                        .findViewById(R.id.ImageView_NewsItem_Thumbnail);
                holder.typeImageView = (ImageView) convertView
                        .findViewById(R.id.ImageView_NewsItem_Type);
                holder.durationTextView = (TextView) convertView
                        .findViewById(R.id.TextView_NewsItem_Duration);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // A position beyond the current list leaves the cell showing whatever it held before.
            if (mLpListVideos.size() > position) {
                try {
                    // Until its bitmap has loaded, an entry shows the shared default thumbnail; a
                    // later WHAT_LOAD_IMAGE_SUCCESS redraw shows the real one.
                    if (null == mLpListVideos.get(position)
                            || null == mLpListVideos.get(position).getBitmap()) {
                        logger.debug("------------ add task (" + position
                                + ").");
                        holder.thumbnailImageView
                                .setImageBitmap(TempData.ImageTemp.LIST_ITEM_THUMBNAIL_DEFAULT);
                    } else {
                        logger.debug("------------ set (" + position
                                + ") bitmap.");
                        holder.thumbnailImageView.setImageBitmap(mLpListVideos
                                .get(position).getBitmap());
                    }

                    final String duration = StringUtil.formatDuration(mLpListVideos.get(position).getLpVideo().getDuration());
                    holder.durationTextView.setText(duration);
                } catch (Exception e) {
                }
            }

            return convertView;
        }

        class ViewHolder {
            ImageView thumbnailImageView;
            ImageView typeImageView;
            TextView durationTextView;
        }

    }

}
