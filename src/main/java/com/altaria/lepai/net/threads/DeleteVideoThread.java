/*
 * Deletes every video marked as chosen in the shared list, making one server request per video,
 * then sends one empty WHAT_RESULT message. A video deleted on the server is removed from the list
 * and from its upload row. A failed one stays in the list, so the handler learns the outcome from
 * the list itself.
 */
package com.altaria.lepai.net.threads;

import android.os.Handler;

import com.altaria.lepai.LPDroid;
import com.altaria.lepai.data.DataBaseHelper;
import com.altaria.lepai.logger.Logger;
import com.altaria.lepai.net.HttpRequest;
import com.altaria.lepai.net.Servers;
import com.altaria.lepai.object.LPListVideo;
import com.altaria.lepai.utils.HandlerUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;

/**
 * 删除列表中被选中的视频(服务器、列表及本地数据库)，完成后发送what
 */
public class DeleteVideoThread extends Thread {

	private String userid;
	private ArrayList<LPListVideo> listVideos;
	private int WHAT_RESULT;
	private Handler handler;

	private final Logger logger = Logger.getLogger(DeleteVideoThread.class
			.getName());

	public DeleteVideoThread(String userid, ArrayList<LPListVideo> listVideos,
			int what, Handler handler) {
		this.userid = userid;
		this.listVideos = listVideos;
		this.WHAT_RESULT = what;
		this.handler = handler;
	}

	@Override
	public void run() {
		Iterator<LPListVideo> iterator = listVideos.iterator();
		// The Iterator is used so that iterator.remove() can drop entries during the walk without
		// a ConcurrentModificationException.
		while (iterator.hasNext()) {
			LPListVideo listVideo = iterator.next();
			if (!listVideo.getMyVideoChoose()) {
				continue;
			}
			int vid = listVideo.getLpVideo().getVideoId();
			try {
				String params = Servers.DeleteServer.PARAM_USERID + "=" + userid
						+ "&" + Servers.DeleteServer.PARAM_VID + "=" + vid;
				String result = HttpRequest.sendGetRequest(
						Servers.DeleteServer.URL, params);
				logger.debug("vid=" + vid + ",result=" + result);

				// [1,"message"] 为删除成功
				if (new JSONArray(result).getInt(0) == 1) {
					// Example: if three videos are chosen and the second fails, that one stays in
					// the list, still chosen, and only the other two rows are deleted.
					iterator.remove();
					DataBaseHelper.getInstance(LPDroid.getContext())
							.getWritableDatabase()
							.delete(DataBaseHelper.TableUpload.TABLE_NAME,
									DataBaseHelper.TableUpload.COLUMN_VID + "=?",
									new String[] { String.valueOf(vid) });
				}
			} catch (Exception e) {
				logger.error("delete failed, vid=" + vid);
			}
		}
		HandlerUtil.sendMessage(WHAT_RESULT, handler);
	}

}
