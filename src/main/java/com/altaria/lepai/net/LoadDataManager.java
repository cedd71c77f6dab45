/*
 * Retries HttpRequest.send up to three times and parses the body as a JSON array. Separately, it
 * loads cached list thumbnails on a background thread and hands them to a callback on the calling
 * thread.
 */
package com.altaria.lepai.net;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.utils.FileUtil;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;

public class LoadDataManager {

    private static final int TIMES_RETRY = 3;
    private static final int TIME_DELAY = 500;
    private static Logger logger = Logger
			    .getLogger(LoadDataManager.class.getName());

    /**
     * Calls send until it returns a non-null body, at most TIMES_RETRY times with no pause: times
     * is 0, 1 and 2 before the three calls, and the fourth check, with times 3, ends the loop. A
     * body that is not a JSON array throws JSONException to the caller.
     */
    public static JSONArray getJsonArrayData(String urlRequest,
		            String params, String method) throws JSONException,Exception {
	try {
	    String response = null;
	    int times = 0;
	    int timesStopRetry = TIMES_RETRY;

	    while (response == null) {
		if (times++ >= timesStopRetry) {
		    break;
		}
		response = getJsonArrayDataMethod(urlRequest, params, method);
		logger.debug("response=" + response + ",times=" + times);
	    }

	    return new JSONArray(response);
		} catch (JSONException e) {
		    throw e;
	}catch(Exception e){
		throw e;
	}
    }

    private static String getJsonArrayDataMethod(String urlRequest,
		            String params, String method)  {
	return HttpRequest.send(urlRequest, params, method);
    }
    

	/**
	 * 从SD卡获取图片资源
	 * 
	 * @param url
	 * @param imageCallback
	 */
	public static File loadImage(final String url,
			final ImageCallback imageCallback) {
		// Built on the calling thread, so that thread needs a looper, and imageCallback runs on
		// it.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Bitmap) message.obj, url);
			};
		};

		// 创建一个子线程，在子线程中从缓存中获取图片
		new Thread() {
			// Waits 500 ms, then reads the cached thumbnail. A failed read still sends a message,
			// so imageCallback receives null, while an interrupt during the wait sends nothing.
			public void run() {
				Bitmap image = null;
				try {
					// 在这里实现图片的异步加载功能
					Thread.sleep(500);
					try {
						image = getCacheFile(url);
					} catch (Exception e) {

					}
					Message message = handler.obtainMessage(0, image);
					handler.sendMessage(message);
				} catch (InterruptedException e) {
				}
			}

			private Bitmap getCacheFile(final String imgUrl) throws Exception {
				return FileUtil.loadCacheListThumbnail(imgUrl);

			}

		}.start();

		// The File result is always null; the image arrives only through imageCallback.
		return null;
	}

	// 创建回调接口
	public interface ImageCallback {
		void imageLoaded(Bitmap image, String imageUrl);
	}

}
