/*
 * Shows a grid of video thumbnails loaded one page at a time. GetDataThread fetches page mPage on
 * a worker thread, parses it into LPListVideo items and posts them to mSquareHandler. On the UI
 * thread the handler appends them to mLpListVideos, starts ImageLoadManager over the list and
 * redraws. Each later WHAT_LOAD_IMAGE_SUCCESS message redraws again, so thumbnails appear as they
 * arrive. mPage and mHasNext are changed from the worker thread. Tapping a cell stores its video
 * in TempData and opens ActivityVideoInfo.
 */
package com.altaria.lepai;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.altaria.lepai.data.TempData;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.ImageLoadManager;
import com.altaria.lepai.net.LoadDataManager;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.object.LPVideo;
import com.altaria.lepai.screens.Screen;
import com.altaria.lepai.screens.ScreenService;
import com.altaria.lepai.utils.OtherUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ActivitySquare extends Screen implements AdapterView.OnItemClickListener{

	private GridView mGridView;
	private GridViewAdapter mGridViewAdapter ;
	private Logger logger=Logger.getLogger(ActivitySquare.class.getName());
	private Handler mSquareHandler ;
	/**
	 * The three message codes select the handler's cases and must stay distinct; the image code is
	 * also handed to ImageLoadManager as the code it posts back.
	 */
	private final int WHAT_LOAD_DATA_SUCCESS=0;
	private final int WHAT_LOAD_DATA_FAILED=1;
	private final int WHAT_LOAD_IMAGE_SUCCESS=2;	
	/**
	 * Rows asked for per request, and the size below which a page counts as the last.
	 */
	private final int DEFAULT_PAGE_ROWS=30;
	private List<LPListVideo> mLpListVideos ;
	/**
	 * Advanced only after a page has been fetched and parsed, just before the result is posted.
	 */
	private int mPage=0 ;
	/**
	 * Cleared by parseJsonArray when a page comes back short.
	 */
	private boolean mHasNext=true ;
	
	
	
	public ActivitySquare() {
		super(ScreenType.TYPE_HOME,ActivitySquare.class.getCanonicalName());
	}
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_square);
		mGridView=(GridView)findViewById(R.id.GridView_ActivitySquare);
		
		//实例化handler
		initHandler();
		
		//实例化gridview相关数据
		mLpListVideos = new ArrayList<LPListVideo>();
		// The adapter reads mLpListVideos directly, so the list is created before the adapter is
		// attached.
		mGridViewAdapter=new GridViewAdapter();
		mGridView.setAdapter(mGridViewAdapter);
		mGridView.setOnItemClickListener(this);
		
		//加载数据
		new GetDataThread().start();
		
	}
	private void initHandler() {
		mSquareHandler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case WHAT_LOAD_DATA_SUCCESS:
					// The worker's page joins the list here, on the UI thread.
					mLpListVideos.addAll((List<LPListVideo>) msg.obj);
					// The loader is given the whole list, including items from earlier pages.
					ImageLoadManager.getInstance(true, mLpListVideos, WHAT_LOAD_IMAGE_SUCCESS, mSquareHandler).start();
					mGridViewAdapter.notifyDataSetChanged();
					break;
				// On failure the list is unchanged; the grid is only redrawn.
				case WHAT_LOAD_DATA_FAILED:
					mGridViewAdapter.notifyDataSetChanged();
					break;
				case WHAT_LOAD_IMAGE_SUCCESS:
					mGridViewAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
	}
	
	class GridViewAdapter extends BaseAdapter{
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// 先判断是否有缓存
			ImageView imageView;
			if (convertView == null) {
				// 如果没有缓存Imageview，那么新建一个
				imageView = new ImageView(getParent());
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Each cell is 36 dp square, converted to pixels and rounded: at density 2.0,
				// 36*2+0.5=72.5 gives 72.
				imageView.setLayoutParams(new GridView.LayoutParams((int) (36 * getResources().getDisplayMetrics().density + 0.5f),
						(int) (36 * getResources().getDisplayMetrics().density + 0.5f)));
			} 
			else {
				// 如果有缓存的话，直接拿过来用
				imageView = (ImageView) convertView;
			}
			// A recycled view is cleared when the item has no bitmap yet, so it never keeps
			// another item's thumbnail.
			if(mLpListVideos.get(position).getBitmap()!=null){
				logger.debug("------------ set ("+position+") bitmap.");
				imageView.setImageBitmap(mLpListVideos.get(position).getBitmap());
			}
			else{
				logger.debug("------------ add task ("+position+").");
				imageView.setImageBitmap(null);
			}
			return imageView;
		}
		
	}
	
	
	
	
	
	class GetDataThread extends Thread{
		public GetDataThread() {
		}
		@Override
		public void run() {
			try {
				//搜索广场中的视频
				String strUrl="http://3g.video.example/lepai/api/lepai_search_video.php";
				// The first request sends page=0&rows=30&i=c, and the next one sends page=1.
				String params="page="+mPage+"&rows="+DEFAULT_PAGE_ROWS+"&i=c" ;
				JSONArray jsonArray = LoadDataManager.getJsonArrayData(strUrl, params, "get");
					// A null array is turned into an exception so it reaches the same failure
					// message as a parse error.
					if(jsonArray!=null){
						List<LPListVideo> lpListVideos = new ArrayList<LPListVideo>();
						parseJsonArray(jsonArray, lpListVideos);
						mPage++;
						mSquareHandler.obtainMessage(WHAT_LOAD_DATA_SUCCESS, lpListVideos).sendToTarget();
						return ;
					}
					throw new Exception();
			} catch (JSONException e) {
				mSquareHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
			}catch (Exception e) {
				mSquareHandler.sendEmptyMessage(WHAT_LOAD_DATA_FAILED);
			}
		}
	}
	
	private void parseJsonArray(JSONArray jsonArray, List<LPListVideo> lpListVideos) throws JSONException {
		int arraySize = jsonArray.length();
		LPVideo lpVideo;
		// With 12 items, 12<30 clears mHasNext; a full page of 30 leaves it set.
		if(arraySize<DEFAULT_PAGE_ROWS){
			mHasNext=false;
		}
		logger.debug("jsonarray's size="+arraySize);
		for (int i = 0; i < arraySize ; i++) {
			lpVideo = OtherUtil.parseLPVideoJsonData(jsonArray.getJSONObject(i));
			// Entries that fail to parse are skipped, so grid positions follow the list, not the
			// JSON array.
			if(lpVideo!=null){
				LPListVideo listVideo = new LPListVideo();
				listVideo.setLpVideo(lpVideo);
				lpListVideos.add(listVideo);
			}
			else{
				logger.error("lpvideo is null i="+i);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The chosen video is passed through the shared static TempData slot.
		TempData.ListDataTemp.SHOWING_LPVIDEO=mLpListVideos.get(position).getLpVideo();
		ScreenService.getInstance().show(ActivityVideoInfo.class,Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}



	@Override
	protected void onResume() {
		// Image loading restarts on every resume; on the first one the fetch may still be running,
		// so the list can be empty.
		ImageLoadManager.getInstance(true, mLpListVideos, WHAT_LOAD_IMAGE_SUCCESS, mSquareHandler).start();
		super.onResume();
	}
	
	
}
