/*
 * Plays the video whose path arrives in the "url" intent extra, full-screen and with the screen
 * kept on. A cancelable loading dialog stays up until the player is prepared. Cancelling that
 * dialog, reaching the end of the video or pressing back each finish the activity. onPause saves
 * the playback position, and onRestart seeks back to it and resumes.
 */
package com.altaria.lepai;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

public class ActivityPlay extends Activity {

    private VideoView videoView;
    private ProgressDialog progress;

    /**
     * Playback position in milliseconds, saved by onPause and restored by onRestart; it stays 0
     * until the first pause.
     */
    private int position = 0;
    private MediaController mediaController;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏显示
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // 保持屏幕长亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.page_video_play);
        videoView = (VideoView) findViewById(R.id.VideoView01);

        mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        // 触摸显示控制条
        videoView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mediaController.show();
            }
        });

        // 播放完毕退出播放界面
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });

        // 显示进度条,按退出按钮退出播放界面
        progress = ProgressDialog.show(this, "", "加载中,精彩稍候呈现...", false, true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // The starting intent must carry a "url" string extra, because getExtras returns null when
        // the intent has no extras at all.
        Bundle bundle = this.getIntent().getExtras();
        String urlString = bundle.getString("url");
        videoView.setVideoPath(urlString);
        videoView.start();

        // 准备完成后关闭进度条
        MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (progress != null) {
                    progress.dismiss();
                }

            }
        };
        videoView.setOnPreparedListener(preparedListener);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // 暂停播放，记录播放位置
        position = videoView.getCurrentPosition();
        videoView.pause();
    }

    @Override
    protected void onRestart() {
        // This runs only when the activity returns from a stopped state, not after a pause alone.
        super.onRestart();
        // 定位并播放
        videoView.seekTo(position);
        videoView.start();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // The back key closes the player. All other events go to the default dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
