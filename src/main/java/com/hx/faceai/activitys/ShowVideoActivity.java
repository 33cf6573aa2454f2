/*
 * Shows one video passed in the launching intent, refreshes it from VideoApi, then plays it on a
 * loop and lets the user favorite it, grab the current frame or start a merge. The call order is
 * onCreate, then loadVideoInfo, then setupVideo from that callback, then onPrepared once the
 * player is buffered. In onPrepared a background thread keeps writing the playback position into
 * currentPosition and the progress bar, and saveCurrentFrame reads that position to pick the frame
 * it saves. isPlayerReady is set half a second after preparation and gates the frame and merge
 * buttons. Images picked through pickImage come back in onActivityResult, are uploaded, and
 * refresh whichever popup uploadType names.
 */
package com.hx.faceai.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;
import com.hx.faceai.base.FullScreenVideoView;

import app.api.Callback;
import app.api.UserApi;
import app.api.VideoApi;
import app.merge.popup.LoginDialog;
import app.merge.popup.MergePopup;
import app.merge.popup.PictureMergePopup;
import app.util.AppUtils;
import app.util.BackgroundThread;
import app.util.PermissionUtils;

import model.Avatar;
import model.Video;

import picker.ImagePicker;

import media.MediaItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

public class ShowVideoActivity extends BaseActivity {


    private SimpleDraweeView coverImage;
    private ProgressBar loadingBar;
    private Drawable favoriteIcon;
    private Drawable favoriteSelectedIcon;

    /**
     * Size in dp; it is converted with dp2px for both favorite drawables, because
     * setCompoundDrawables draws a drawable only inside bounds set beforehand.
     */
    private int iconSize = 20;

    /**
     * Set to true only by the delayed runnable in onPrepared and never set back to false here, so
     * frame capture and merge are ignored until the first preparation has finished.
     */
    private boolean isPlayerReady = false;//播放器是否缓存好

    private TextView coinTextView;

    private int uploadType;//上传类型

    /**
     * Created lazily by saveCurrentFrame and released in onDestroy.
     */
    private MediaMetadataRetriever retriever;

    /**
     * Shared by the favorite button, the play text, the picture text and the video view itself,
     * and dispatched by view id; isFastClick drops rapid repeat taps before any branch runs.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (AppUtils.isFastClick()) return;
            // Tapping the video toggles playback, and the pause icon is visible exactly while it
            // is paused by this tap.
            if (v.getId() == R.id.play_videoplayer) {
                if (videoView.isPlaying()) {
                    pauseImage.setVisibility(View.VISIBLE);
                    videoView.pause();
                } else {
                    pauseImage.setVisibility(View.INVISIBLE);
                    videoView.start();
                }

            } else if (v.getId() == R.id.setTv) {

                // The local favorite flag and icon change only after the server answers with
                // Boolean true; any other response leaves both unchanged and shows no toast.
                if (AppUtils.isLoggedIn(ShowVideoActivity.this)) {//点击收藏
                    if (video.isFavorite()) {//取消收藏
                        new UserApi(context).deleteFavorite(video.getId(), 1, new Callback() {
                            @Override
                            public void onResponse(Object response) {
                                if (response instanceof Boolean && (Boolean) response) {
                                    video.setFavorite(false);
                                    setTv.setCompoundDrawables(null, null, favoriteIcon, null);
                                    AppUtils.showToast(context, "取消收藏");
                                }
                            }
                        });
                    } else {//添加到收藏
                        new UserApi(context).addFavorite(video.getId(), 1, new Callback() {
                            @Override
                            public void onResponse(Object response) {
                                if (response instanceof Boolean && (Boolean) response) {
                                    video.setFavorite(true);
                                    setTv.setCompoundDrawables(null, null, favoriteSelectedIcon, null);
                                    AppUtils.showToast(context, "已收藏");
                                }
                            }
                        });
                    }
                } else {
                    LoginDialog.show(context);
                }

            } else if (v.getId() == R.id.asv_pic_tv) {
                // Before the player is ready the tap does nothing; afterwards playback pauses
                // first so currentPosition stops moving while the frame is taken.
                if (!isPlayerReady) return;
                pauseImage.setVisibility(View.VISIBLE);
                videoView.pause();
                titleTv.setText("处理中..");
                if (!AppUtils.isLoggedIn(ShowVideoActivity.this)) {
                    titleTv.setText(video.getTitle());
                    LoginDialog.show(context);
                    return;
                }
                try {
                    // The title is restored on every path, whether the popup opens, login is
                    // required or capture fails.
                    titleTv.setText(video.getTitle());
                    String imagePath = saveCurrentFrame();
                    // saveCurrentFrame reports a failed write as an empty path; throwing here
                    // sends that case to the same retry toast as any other exception.
                    if (imagePath.equals("")) throw new IOException("frame not saved");
                    PictureMergePopup.show(context, imagePath);
                } catch (Exception ex) {
                    titleTv.setText(video.getTitle());
                    ex.printStackTrace();
                    AppUtils.showToast(context, "请退出当前页面后重试");
                }

            } else {
                // Remaining case is the play text: it pauses, then checks storage permission
                // before login, so a logged-out user without permission sees only the permission
                // toast.
                if (!isPlayerReady) return;
                pauseImage.setVisibility(View.VISIBLE);
                videoView.pause();
                if (!PermissionUtils.checkAndRequestPermissions(activity)) {
                    AppUtils.showToast(context, "没有授权，无法访问相册！");
                    return;
                }
                if (!AppUtils.isLoggedIn(ShowVideoActivity.this)) {
                    LoginDialog.show(context);
                    return;
                }
                try {
                    MergePopup.show(context);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    AppUtils.showToast(context, "请退出当前页面后重试");
                }
            }
        }
    };


    private TextView playTextView;
    /**
     * Starts as the intent's copy and is replaced by the server's copy in loadVideoInfo.
     */
    public Video video;

    private ImageView pauseImage;//暂停播放图标
    private FullScreenVideoView videoView;
    private ProgressBar progressBar;
    /**
     * At most one polling thread is kept here; it is interrupted when the player is prepared again
     * and in onDestroy.
     */
    private BackgroundThread progressThread;
    /**
     * Milliseconds, read from the view in onPrepared; the percentage in the polling loop divides
     * by it.
     */
    private int videoDuration;//视频时长
    /**
     * Milliseconds, written by the polling thread and read by saveCurrentFrame to choose the frame
     * and the file name.
     */
    private int currentPosition;//当前时间

    /**
     * Returns the JPEG path, or an empty string when writing fails; for example id 42 at position
     * 3500 fetches the frame at 3500000 µs and writes ".../bitmap/423500.jpg".
     */
    private String saveCurrentFrame() {
        Bitmap bitmap;
        // The retriever is created once and kept until onDestroy, so later captures reuse the data
        // source of the first call.
        if (retriever == null) {
            retriever = new MediaMetadataRetriever();
            retriever.setDataSource(video.getVideoPath(),new HashMap<String, String>());
        }
        // position is in milliseconds, the retriever expects microseconds
        bitmap = retriever.getFrameAtTime(currentPosition*1000L, MediaMetadataRetriever.OPTION_CLOSEST);
        // Frames go into a bitmap folder at the root of external storage; mkdir creates only that
        // last folder.
        String parentDir = Environment.getExternalStorageDirectory()+"/bitmap";
        File dir = new File(parentDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        String imagePath = parentDir + "/" + video.getId() + currentPosition + ".jpg";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imagePath);
            // JPEG at quality 95; an exception here, including one from a null frame, is caught
            // below and yields the empty path.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
        } catch (Exception ex) {
            ex.printStackTrace();
            return "";
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    return "";
                }
            }
        }
        // Reached only after the stream has been written and closed, so the bitmap is no longer
        // needed once the path is returned.
        bitmap.recycle();
        return imagePath;

    }

    private Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = this;
        setContentView(R.layout.activity_show_video);
        // The intent must carry a Serializable Video under "video"; its title, cover URL and id
        // are used before the server copy arrives.
        video = (Video) getIntent().getSerializableExtra("video");
        initTitleBar(true, video.getTitle(), true);
        favoriteIcon = getResources().getDrawable(R.drawable.favri);
        favoriteIcon.setBounds(0, 0, AppUtils.dp2px(context, iconSize), AppUtils.dp2px(context, iconSize));
        favoriteSelectedIcon = getResources().getDrawable(R.drawable.favri_sel);
        favoriteSelectedIcon.setBounds(0, 0, AppUtils.dp2px(context, iconSize), AppUtils.dp2px(context, iconSize));
        // Starts with the unfilled icon; setupVideo switches to the filled one when the server
        // copy is already a favorite.
        setTv.setCompoundDrawables(null, null, favoriteIcon, null);
        setTv.setText("");
        setTv.setOnClickListener(clickListener);
        playTextView = findViewById(R.id.asv_play_tv);
        playTextView.setOnClickListener(clickListener);
        findViewById(R.id.asv_pic_tv).setOnClickListener(clickListener);
        pauseImage = findViewById(R.id.asv_pause_imv);
        videoView = findViewById(R.id.play_videoplayer);
        coverImage = findViewById(R.id.asv_cover_imv);
        AppUtils.loadVideoThumb(video.getCoverUrl(), coverImage);
        loadingBar = findViewById(R.id.asv_loading_processbar);
        videoView.setOnClickListener(clickListener);
        progressBar = findViewById(R.id.asv_process_bar);
        coinTextView = findViewById(R.id.asv_coin_tv);
        // Called last because its callback runs setupVideo, which uses the views bound above.
        loadVideoInfo();
    }

    /**
     * Runs from the loadVideoInfo callback with the server's Video, wiring the player listeners
     * before playback begins.
     */
    private void setupVideo() {
        if (video.isFavorite()) {
            setTv.setCompoundDrawables(null, null, favoriteSelectedIcon, null);
        }
        videoView.setVideoPath(video.getVideoPath());
        // The bar holds a percentage from 0 to 100, starting at 1 so it is not empty while
        // loading.
        progressBar.setMax(100);
        progressBar.setProgress(1);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Restarts playback at the end, alongside the setLooping call made once the player
                // is prepared.
                mp.start();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                Log.i("--err--", what + "--" + extra + "  " + mp.toString());

                // Returning false leaves the error unhandled by this listener, so the player's own
                // error handling proceeds after the log line.
                return false;
            }
        });
        coinTextView.setText(video.getCoin() + "币");
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setLooping(true);
                // Read here because the duration is known only after preparation; the polling
                // thread depends on it.
                videoDuration = videoView.getDuration();

                // Ready state, hidden cover and hidden loading bar are all applied together half a
                // second after playback starts.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isPlayerReady = true;
                        pauseImage.setVisibility(View.GONE);
                        coverImage.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.GONE);
                    }
                }, 500);
                // Prepared again after the surface comes back: the earlier thread stops.
                if (progressThread != null) progressThread.interrupt();
                try {
                    progressThread = new BackgroundThread() {
                        @Override
                        public void run() {
                            // The polling loop below ends once this thread is interrupted, and
                            // the thread with it; only an exception leads to Looper.loop.
                            Looper.prepare();
                            try {
                                while (!isInterrupted()) {
                                    if (videoView != null) {
                                        int p = videoView.getCurrentPosition();
                                        currentPosition = p;
                                        // Integer percentage, for example 45000 ms of a 90000 ms
                                        // video gives 4500000 / 90000 = 45; a zero duration throws
                                        // here and ends polling through the catch.
                                        progressBar.setProgress(p * 100 / videoDuration);
                                    }
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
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

    /**
     * 获取视频信息
     */
    private void loadVideoInfo() {
        // The response is cast to Video; if it is anything else the cast throws, setupVideo never
        // runs and the cover and loading bar stay shown.
        new VideoApi(context).getVideo(video.getId(), new Callback() {
            @Override
            public void onResponse(Object response) {

                try {
                    video = (Video) response;
                    setupVideo();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });
    }

    public void pickImage(int upload) {
        // Remembered for the upload callback: 0 refreshes MergePopup, and any other value
        // refreshes PictureMergePopup.
        uploadType = upload;
        // The shared avatar list is capped at 8; at the cap no picker opens, though uploadType has
        // already been stored.
        if (MApplication.getInstance().getSortedItems().size() >= 8) {
            AppUtils.showToast(context, "头像已满8张，请先清理");
        } else {
            AppUtils.openImagePicker(this);
        }
    }

    @Override
    public void goBack() {
        // Returns result code 1 with the current favorite flag under "like" before closing.
        Intent result = new Intent();
        result.putExtra("like", video.isFavorite());
        setResult(1, result);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only successful results with request code 188 are handled; others are ignored.
            if (requestCode == 188) {
                AppUtils.showToast(context, "正在上传...");

                List<MediaItem> selected = ImagePicker.getSelectedItems(data);

                // Only the first selected item is uploaded, and for an edited image its original
                // path is used instead.
                String imagePath = selected.get(0).getPath();

                if (selected.get(0).isEdited()) {
                    imagePath = selected.get(0).getOriginalPath();
                }

                try {
                    // The chosen path is stored under "tmpImg" before the upload starts.
                    AppUtils.putPref(ShowVideoActivity.this, "tmpImg", imagePath);
                    new UserApi(context).uploadAvatar(imagePath, new Callback() {
                        @Override
                        public void onResponse(Object response) {
                            try {
                                Log.i("---", response.toString());
                                Avatar avatar = (Avatar) response;
                                // The new avatar goes to the front of the shared list, which is
                                // the list pickImage counts against the cap of 8.
                                MApplication.getInstance().getSortedItems().add(0, avatar);
                                AppUtils.putPref(ShowVideoActivity.this, "head_id", avatar.getId());

                                if (uploadType == 0)
                                    MergePopup.reload();
                                else
                                    PictureMergePopup.refresh();
                                AppUtils.showToast(ShowVideoActivity.this.context, "照片上传成功！");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // Any failure in handling the response, such as one that is not an
                                // Avatar, ends in this dialog instead of a success toast.
                                AppUtils.showConfirmDialog(ShowVideoActivity.this.context, "温馨提示", "上传失败!\n请勿上传风景、明星、非法人物等他人照片！", null);
                            }

                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calls goBack so the "like" result is set on this exit path too.
        goBack();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting the thread stops its polling loop, and releasing the retriever frees the
        // data source kept since the first capture.
        MergePopup.reset();
        if (progressThread != null) {
            progressThread.interrupt();
        }
        if (retriever != null) {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key runs goBack before the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Playback is paused on leaving, with the pause icon shown.
        if (videoView != null && videoView.isPlaying()) {
            pauseImage.setVisibility(View.VISIBLE);
            videoView.pause();
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 5 is checked; any single denied grant shows the toast once, while full
        // grants pass without a message.
        if (requestCode == 5) {

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {

                    AppUtils.showToast(context, "没有授权，无法访问相册！");
                    return;
                }
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Toggles playback: after onPause has paused the video this restarts it, while a video
        // still playing is paused instead.
        if (videoView != null) {
            if (videoView.isPlaying()) {
                pauseImage.setVisibility(View.VISIBLE);
                videoView.pause();
            } else {
                pauseImage.setVisibility(View.INVISIBLE);
                videoView.start();
            }
        }
    }
}
