/*
 * Lets the user edit the title and tags of one video and send the change to the server. onCreate
 * takes the video from TempData.ListDataTemp.SHOWING_LPVIDEO and leaves the screen if it is null.
 * Otherwise it fills in the thumbnail, tags, title and city. The Modify button checks the title,
 * builds a comma-joined tag string and starts ModifyVideoThread. That thread sends a GET request
 * carrying both the old and the new tags, then reads a JSON array made of a code and a message. It
 * reports the outcome to mModifyHandler, which closes the wait dialog. On success the handler
 * opens ActivityMyVideo; on failure it shows the server's message.
 */
package com.altaria.lepai;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.LoadDataManager;
import com.altaria.lepai.net.LoadDataManager.ImageCallback;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.NotifyUtil;
import com.altaria.lepai.utils.OtherUtil;
import com.altaria.lepai.utils.ScaleUtil;
import com.altaria.lepai.utils.StringUtil;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;

public class ActivityVideoModify  extends Screen implements OnClickListener{

	private Button mModifyButton,mCancelButton; 
	private ImageView mVideoThumbnailImageView ;
	private EditText mTitleEditText,mTagEditText;
	private TextView mTagTextView ;
	private LPVideo mLpVideo ;
	/**
	 * mStrContent is set once in the constructor; mStrTagsOld holds the comma-joined old tags sent
	 * as tags_old.
	 */
	private String mStrContent,mStrTagsOld,mStrTagsNew,mStrTitle;
	
	private Logger logger=Logger.getLogger(ActivityVideoModify.class.getCanonicalName());
	private final int WHAT_MODIFY_SUCCESS=0;
	private final int WHAT_MODIFY_FAILED=1;
	
	public ActivityVideoModify() {
		super(ScreenType.TYPE_VIEW,ActivityVideoModify.class.getCanonicalName());
		// Every edit request sends this same content value.
		mStrContent="ipai";
	}
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_video_modify);
		mLpVideo=TempData.ListDataTemp.SHOWING_LPVIDEO;
		// Returning right after back() skips view binding, since there is no video to show.
		if(mLpVideo==null){
			logger.error("lpvideo is null");
			NotifyUtil.Toasts.showSingleToast(getParent(), "视频信息有误>_<");
			ScreenService.getInstance().back();
			return;
		}
		
		mModifyButton=(Button)findViewById(R.id.Button_ActivityVideoModify_Modify);
		mCancelButton=(Button)findViewById(R.id.Button_ActivityVideoModify_Cancel);
		mVideoThumbnailImageView=(ImageView)findViewById(R.id.ImageView_ActivityVideoModify_Thumbnail);
		mTitleEditText=(EditText)findViewById(R.id.EditText_ActivityVideoModify_Title);
		mTagEditText=(EditText)findViewById(R.id.EditText_ActivityVideoModify_Tag);
		mTagTextView=(TextView)findViewById(R.id.TextView_ActivityVideoModify_Tag);
		
		mModifyButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mTitleEditText.setOnClickListener(this);
		mTagEditText.setOnClickListener(this);
		
		//显示缩略图
		String remoteThumbnailPath = mLpVideo.getRemoteThumbnailVideo();
		LoadDataManager.loadImage(remoteThumbnailPath, new ImageCallback() {	
			@Override
			public void imageLoaded(Bitmap bitmap, String url) {
				if(bitmap == null){
					logger.error("file==null");
				}
				else {
						// The thumbnail spans the screen width minus 40 at a 1.34 ratio; a 720 px
						// screen gives 680 wide and 680/1.34 = 507 high.
						int bitmapBigWidth = (int) (ScaleUtil.get_screen_width() - 40);
						int bitmapBigHeight=(int) (bitmapBigWidth / 1.34);
						bitmap = Bitmap.createScaledBitmap(bitmap, bitmapBigWidth, bitmapBigHeight, true);
						mVideoThumbnailImageView.setImageBitmap(bitmap);
					}
			}
		});
		//显示tag
		mStrTagsOld= mLpVideo.getTag1()+" "+ mLpVideo.getTag2()+" "+mLpVideo.getTag3();
		mTagEditText.setText(mStrTagsOld);
		mStrTagsOld= mLpVideo.getTag1()+","+ mLpVideo.getTag2()+","+mLpVideo.getTag3()+",";
		//显示标题
		mStrTitle=mLpVideo.getTitle();
		if(mStrTitle==null){
			mStrTitle="";
		}
		mTitleEditText.setText(mLpVideo.getTitle());
		//显示地点
		mTagTextView.setText(mLpVideo.getCity());
	}
	
	
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Button_ActivityVideoModify_Modify:
			//修改
			OtherUtil.hideKeyboard(getParent(), mTitleEditText);
			String strTitle=mTitleEditText.getText().toString();
			String strTag = mTagEditText.getText().toString();
			// An empty title stops here, before any dialog or request.
			if(TextUtils.isEmpty(strTitle)){
				NotifyUtil.Toasts.showSingleToast(ScreenService.getInstance().getMainActivity(), "标题不能为空>_<");
				break;
			}
			NotifyUtil.Dialogs.showSleepDialog(getParent(),getString(R.string.Tips_Modify_Message));
			ArrayList<String> tagList = StringUtil.parseSpaceFromString(strTag, 3);
			mStrTagsNew = "";
			// Each new tag gets a trailing comma, matching the old-tags format: [a, b] becomes
			// "a,b,".
			for (String tag : tagList) {
				mStrTagsNew+=tag+",";
			}
			logger.debug("mStrTagsNew="+mStrTagsNew);
			NotifyUtil.Dialogs.showSleepDialog(getParent(), "");
			String strPublic="y";
			new ModifyVideoThread(mStrContent,mStrTagsOld, mStrTagsNew,strTitle, strPublic, mLpVideo.getVideoId()).start();
			break;
		case R.id.Button_ActivityVideoModify_Cancel:
			ScreenService.getInstance().back();
			break;
		}
	}
	
	private Handler mModifyHandler=new Handler(){
		// The dialog is closed first, whatever the outcome.
		public void handleMessage(android.os.Message msg) {
			NotifyUtil.Dialogs.cancelSleepDialog(getParent());
			switch (msg.what) {
			case WHAT_MODIFY_SUCCESS:
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Modify_Success));
				ScreenService.getInstance().show(ActivityMyVideo.class,Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
			case WHAT_MODIFY_FAILED:
				// Defaults to an empty string when the thread failed before the server's message
				// was read.
				String strResult = msg.getData().getString("strResult", "");
				NotifyUtil.Toasts.showSingleToast(getParent(), getString(R.string.Tips_Modify_Failed)+strResult);
				break;
			}
		};
	};
	
	class ModifyVideoThread extends Thread{
		private String tagsOld;
		private String content ,tagsNew,title,isPublic;
		private int vid;
		
		public ModifyVideoThread(String content, String tagsOld, String tagsNew, String title, String isPublic,
				int vid) {
			super();
			this.content = content;
			this.tagsOld = tagsOld;
			this.tagsNew = tagsNew;
			this.title = title;
			this.isPublic = isPublic;
			this.vid = vid;
		}
		@Override
		public void run() {
			// The bundle is created outside the try so the catch block can send whatever was
			// filled in before the failure.
			Bundle bundle = new Bundle();
			try {
				// Text values are URL-encoded as UTF-8; vid is numeric and appended as is.
				String params="content="+URLEncoder.encode(content, "UTF-8")+"&subject="+URLEncoder.encode(title, "UTF-8")+"&tags_old="+URLEncoder.encode(tagsOld, "UTF-8")+"&tags="+URLEncoder.encode(tagsNew, "UTF-8")+"&vid="+vid+"&public="+URLEncoder.encode(isPublic, "UTF-8");
				String strUrl="http://3g.video.example/lepai/api/lepai_edit_video.php";
				String strJSONData = HttpRequest.sendGetRequest(strUrl, params);
				// A null response goes down the same failure path as a bad reply.
				if(strJSONData==null){
					throw new Exception();
				}
				JSONArray jsonArray = new JSONArray(strJSONData);
				// The reply is an array: index 0 is the result code, where 1 means success, and
				// index 1 is a message.
				int intResult = jsonArray.getInt(0);	//1表示成功
				String strResult = jsonArray.getString(1);	
				bundle.putString("strResult", strResult);
				bundle.putInt("intResult", intResult);
				logger.debug("intResult="+intResult+",strResult="+strResult);
				if(intResult==1){
					mModifyHandler.sendEmptyMessage(WHAT_MODIFY_SUCCESS);
					return ;
				}
				// Any other code is thrown into the catch, so the failure message carries the
				// server's strResult.
				throw new Exception();
			} catch (Exception e) {
				Message message = new Message();
				message.setData(bundle);
				message.what=WHAT_MODIFY_FAILED;
				HandlerUtil.sendMessage(message, mModifyHandler);
			}
		}
	}
}
