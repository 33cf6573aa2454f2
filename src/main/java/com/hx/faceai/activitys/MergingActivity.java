/*
 * Preview screen for the MergeTaskInfo passed under "video". It plays the video in a looping view,
 * and a background thread drives the progress bar. The title bar text (setTv) and the play text
 * both start a download of the video into the DCIM folder after a permission check, and setTv also
 * shows the download percent. Another button opens the video's path in an outside viewer. onPause,
 * onResume and onDestroy pause playback, toggle it, and stop the progress thread.
 */
package com.hx.faceai.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.HttpClient;
import app.merge.popup.MergePopup;
import app.util.AppUtils;
import app.util.BackgroundThread;
import app.util.PermissionUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;
import com.hx.faceai.base.FullScreenVideoView;
import com.hx.faceai.base.BaseActivity;

import java.io.File;

import model.MergeTaskInfo;

public class MergingActivity extends BaseActivity {
    private SimpleDraweeView coverImage;
    private ProgressBar loadingBar;

    private FullScreenVideoView videoView;
    private ProgressBar progressBar;
    private BackgroundThread progressThread;
    private int videoDuration;

    private ImageView pauseIcon;
    private TextView playText;

    private MergeTaskInfo videoItem;

    /**
     * One listener serves all clickable views, split by id. The video view toggles play and pause,
     * asv_look_web opens the path, and every other view, such as setTv or playText, goes to the
     * save path.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if(view.getId() == R.id.play_videoplayer){
                if (videoView.isPlaying()) {
                    pauseIcon.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    pauseIcon.setVisibility(View.INVISIBLE);
                    videoView.start();
                }
            }
            else if(view.getId() == R.id.asv_look_web){
                openUrl(videoItem.getPath());
            }
            else{
                if(PermissionUtils.checkAndRequestPermissions(MergingActivity.this)){
                    saveVideoToAlbum();
                }
            }
        }
    };

    private void saveVideoToAlbum(){
        // The target is DCIM/ on external storage, with Camera/ added for one Build.BOARD value;
        // mkdir creates only the last folder level.
        String bpath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        if(android.os.Build.BOARD.equals("Xiaomi")){
            bpath += "Camera/";
        }

        File dir = new File(bpath);
        if (!dir.exists()) {
            dir.mkdir();
        }

        // The file is named after the task name plus .mp4. Progress shows in setTv as a percent,
        // e.g. "42%", and is cleared once it reaches 100. On completion the file goes to
        // scanVideoFile before the success toast.
        HttpClient.downloadFile(videoItem.getPath(), bpath, videoItem.getName()+".mp4", new HttpClient.DownloadListener() {
            @Override
            public void onProgress(int p) {
                setTv.setText(p + "%");
                if (p >= 100) {
                    setTv.setText("");
                }
            }

            @Override
            public void onError(Exception e) {
                AppUtils.showToast(context, "作品下载失败！");
                e.printStackTrace();
            }

            @Override
            public void onComplete(File file) {
                AppUtils.scanVideoFile(context, file.getPath());
                AppUtils.showToast(context, "作品下载成功！");
            }
        });
    }

    private void initVideoPlayer() {
        videoView.setVideoPath(videoItem.getPath());
        // Progress is kept as a percent of the duration, starting at 1 before playback.
        progressBar.setMax(100);
        progressBar.setProgress(1);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning false leaves errors to VideoView's own handling.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is turned on once prepared, and the completion listener also restarts
                // playback.
                mediaPlayer.start();
                mediaPlayer.setLooping(true);

                videoDuration = videoView.getDuration();

                Handler handler = new Handler();
                // The cover and loading bar stay for 500 ms after prepare, then go.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        coverImage.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    }
                }, 500);

                // Prepared again after the surface comes back: the earlier thread stops.
                if(progressThread != null)progressThread.interrupt();
                try {
                    progressThread = new BackgroundThread() {
                        @Override
                        public void run() {
                            Looper.prepare();
                            try{
                                // Polls until interrupted, turning position into a percent: 15000
                                // ms into a 60000 ms video gives 15000 * 100 / 60000 = 25. Any
                                // exception, such as one from a zero duration, ends polling and is
                                // printed.
                                while(!isInterrupted()){
                                    if(videoView != null){
                                        int p = videoView.getCurrentPosition();
                                        progressBar.setProgress(p * 100 / videoDuration);
                                    }
                                }
                            }
                            catch(Exception e){
                                e.printStackTrace();
                                Looper.loop();
                            }
                        }
                    };
                    progressThread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void openUrl(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_output_video);
        // Every later step reads videoItem, so the activity expects the "video" extra to be set.
        videoItem = (MergeTaskInfo) getIntent().getSerializableExtra("video");

        initTitleBar(true, "作品预览", true);
        // setTv starts empty and yellow; it serves both as a save trigger and as the download
        // percent display.
        setTv.setText("");
        setTv.setTextColor(getResources().getColor(R.color.yellow));
        setTv.setOnClickListener(clickListener);

        playText = findViewById(R.id.asv_play_tv);
        playText.setOnClickListener(clickListener);

        pauseIcon = findViewById(R.id.asv_pause_imv);
        videoView = findViewById(R.id.play_videoplayer);
        coverImage = findViewById(R.id.asv_cover_imv);
        AppUtils.loadVideoThumb(videoItem.getCover(), coverImage);

        loadingBar = findViewById(R.id.asv_loading_processbar);
        videoView.setOnClickListener(clickListener);
        progressBar = findViewById(R.id.asv_process_bar);

        findViewById(R.id.asv_look_web).setOnClickListener(clickListener);

        // Runs last because it uses the views looked up above.
        initVideoPlayer();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        super.onDestroy();
        MergePopup.reset();
        // Interrupting stops the polling loop, which checks isInterrupted on each pass.
        if(progressThread != null)progressThread.interrupt();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoView != null && videoView.isPlaying()) {
            pauseIcon.setVisibility(View.VISIBLE);
            videoView.pause();
            // 只是暂停视频的播放
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 5 is handled. Any denied entry shows a toast and stops. With all
        // entries granted, or with an empty result array, permissions are checked again and the
        // save runs if they pass.
        if (requestCode == 5) {
            for(int i=0; i<grantResults.length; i++){
                if(grantResults[i]!= PackageManager.PERMISSION_GRANTED){
                    AppUtils.showToast(context, "没有授权，无法访问相册！");
                    return;
                }
            }
            if(PermissionUtils.checkAndRequestPermissions(this)){
                saveVideoToAlbum();
            }
            else AppUtils.showToast(context, "未授权，无法写入文件");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (videoView != null) {
            if (videoView.isPlaying()) {
                pauseIcon.setVisibility(View.VISIBLE);
                videoView.pause();
            } else {
                pauseIcon.setVisibility(View.INVISIBLE);
                videoView.start();
            }
        }
    }

}
