/*
 * Fills the bitmaps of a shared list of LPListVideo items on one background thread and notifies a
 * Handler after each image. getInstance with isCreate true, or on first use, stores the list,
 * handler, message code and target size in static fields shared by every instance. start then
 * launches LoadImageThread, which walks the list from its first item. The thread skips items that
 * already have a bitmap or lack a thumbnail URL, and for the rest it loads the cached thumbnail,
 * scales it, passes it through createCornerBitmap and stores it back in the item. stop asks the
 * running thread to end.
 */
package com.altaria.lepai.net;

import android.graphics.Bitmap;
import android.os.Handler;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.utils.FileUtil;
import com.altaria.lepai.utils.HandlerUtil;
import com.altaria.lepai.utils.ScaleUtil;

import java.util.List;

public class ImageLoadManager {
	private static List<LPListVideo> mListVideos = null;
	private static Handler mHandler = null;
	private static ImageLoadManager instance = null;
	private static int position = 0;
	private LoadImageThread mImageThread;
	private static int WHAT_RENEW;
	private static int mImageWidth = 0;
	private static int mImageHeight = 0;

	private Logger logger = Logger
			.getLogger(ImageLoadManager.class.getName());

	public static ImageLoadManager getInstance(boolean isCreate,
			List<LPListVideo> videos, int what, Handler handler) {
		return getInstance(isCreate, videos, (int) ScaleUtil.IMAGE_LIST_ITEM_WIDTH,
				(int) ScaleUtil.IMAGE_LIST_ITEM_HEIGHT, what, handler);
	}
	
	public static ImageLoadManager getInstance(boolean isCreate,
			List<LPListVideo> videos,int width,int height, int what, Handler handler) {

		// Running threads read these static fields on every pass, so replacing the list also
		// changes what an earlier thread walks.
		if (isCreate || instance == null) {
			mListVideos = videos;
			WHAT_RENEW = what;
			mHandler = handler;
			position = 0;
			instance = new ImageLoadManager();
			mImageWidth = width;
			mImageHeight = height;
		}
		return instance;
	}

	public static ImageLoadManager getInstance() {
		return instance;
	}

	private ImageLoadManager() {
		stop();
	}

	public synchronized void start() {
		mImageThread = new ImageLoadManager.LoadImageThread(position);
		mImageThread.start();
	}

	/**
	 * Clears the run flag, gives the thread 500 ms to finish its current item, then interrupts it.
	 * The instance lock is held for that time, so a concurrent start waits.
	 */
	public synchronized void stop() {
		
		if (mImageThread != null && mImageThread.isAlive()) {
			mImageThread.run = false;
			try {
				Thread.sleep(500);
				mImageThread.interrupt();
			} catch (Exception e) {
			}
		}
	}

	class LoadImageThread extends Thread {
		/**
		 * Volatile so the loop sees the change made by stop; the loop checks it only before each
		 * item.
		 */
		public volatile boolean run = true;
		private int position = 0;

		public LoadImageThread(int pos) {
			run = true;
		}

		public void run() {
			// This position is the thread's own counter, starting at 0, not the static one. The
			// list size is read again on each pass.
			while (run && mListVideos.size() > position) {
				try {

					// position advances in finally for every item
					if (mListVideos.get(position).getBitmap() != null) {
						continue;
					}

					String url = mListVideos.get(position).getLpVideo()
							.getRemoteThumbnailVideo();
					if (url == null) {
						continue;
					}

					Bitmap bitmap = loadBitmap(url);

					if (bitmap == null) {
						logger.error("pos=" + position + ",bitmap is null");
						continue;
					}
					mListVideos.get(position).setBitmap(bitmap);
					// One message per stored bitmap, sent from this worker thread after the item's
					// bitmap is set.
					HandlerUtil.sendMessage(WHAT_RENEW, mHandler);
				} catch (Exception e) {
					// do nothing
				} finally {
					position++;
				}
			}
		}

		/**
		 * Returns null when no cached thumbnail exists. An exception during scaling or cornering
		 * leaves image holding the last value assigned, so an unscaled or uncornered bitmap can be
		 * returned.
		 */
		private Bitmap loadBitmap(String imgUrl) {

			Bitmap image = null;
			try {
				image = FileUtil.loadCacheListThumbnail(imgUrl);
				if (image == null) {
					logger.error("position=" + position + ",image=null");
					return null;
				}
				image = Bitmap.createScaledBitmap(image, mImageWidth,
						mImageHeight, true);

				image = ScaleUtil.createCornerBitmap(image, 6);// 加圆角

			} catch (Exception e) {

			}
			return image;
		}
	}
}
