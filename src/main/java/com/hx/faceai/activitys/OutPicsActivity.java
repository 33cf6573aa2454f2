/*
 * Shows a preview of one finished picture given by the "url" intent extra, and lets the user open
 * it in a browser or save it to the device's DCIM folder. onCreate resolves the URL against
 * ApiRequest.BASE, loads the cover, and wires the title-bar text view and the play view to the
 * shared click listener. A save first passes through PermissionUtils. When the system has to ask
 * the user, onRequestPermissionsResult resumes the save, and download progress is written into the
 * same title-bar text view.
 */
package com.hx.faceai.activitys;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;
import com.hx.faceai.base.BaseActivity;

import java.io.File;

import app.api.ApiRequest;
import app.api.HttpClient;
import app.merge.popup.MergePopup;
import app.util.AppUtils;
import app.util.BackgroundThread;
import app.util.PermissionUtils;

public class OutPicsActivity extends BaseActivity {

    private String url;
    private ProgressBar downloadProgressBar;
    private SimpleDraweeView coverImage;
    private ProgressBar loadingProgressBar;
    private TextView playTextView;
    private BackgroundThread downloadTask;

    /**
     * Only the asv_look_web view opens the browser. Every other view wired to this listener (the
     * title-bar text and the play text) starts a save, and only when PermissionUtils reports that
     * the permissions are already held.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.asv_look_web) {
                openInBrowser(url);
            } else if (PermissionUtils.checkAndRequestPermissions(OutPicsActivity.this))
                downloadToAlbum();
        }
    };

    /**
     * 下载作品到相册中
     */
    private void downloadToAlbum() {
        String filePath;
        // The folder is DCIM on the primary external storage, and when Build.BOARD equals "Xiaomi"
        // the file goes one level deeper into DCIM/Camera/. mkdir creates only the last folder, so
        // the parent folders must already exist.
        filePath = Environment.getExternalStorageDirectory().getPath() + "/DCIM/";
        if (android.os.Build.BOARD.equals("Xiaomi"))
            filePath += "Camera/";
        File files = new File(filePath);
        if (!files.exists())
            files.mkdir();
        // The file name comes from AppUtils.getTimestamp plus ".jpg", so it does not depend on the
        // URL being saved.
        String fileName = AppUtils.getTimestamp() + ".jpg";
        HttpClient.download(url, filePath, fileName, new HttpClient.DownloadListener() {

            @Override
            public void onProgress(int progress) {
                // 显示下载进度
                setTv.setText(progress + "%");
                if (progress >= 100) setTv.setText("");
            }

            @Override
            public void onError(Exception ex) {
                AppUtils.showToast(context, "作品下载失败！");
                ex.printStackTrace();
            }

            @Override
            public void onComplete(File result) {
                // Scanning the written path lets the media store index the new image, so gallery
                // apps can list it.
                AppUtils.scanImageFile(context, result.getPath());
                AppUtils.showToast(context, "作品下载成功！");
            }
        });
    }

    private void initProgressBar() {
        downloadProgressBar.setMax(100);
        downloadProgressBar.setVisibility(View.GONE);
    }

    public void openInBrowser(String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_look_output_pics);
        // A relative path from the server becomes absolute. For example, "/img/a.jpg" has the
        // prefix "/img", not "http", so ApiRequest.BASE is put in front. An empty string is left
        // unchanged.
        url = getIntent().getStringExtra("url");
        if (!url.equals("")) {
            String prefix = url.substring(0, 4);
            if (!prefix.equals("http")) url = ApiRequest.BASE + url;
        }
        initTitleBar(true, "作品预览", true);
        setTv.setText("");
        setTv.setTextColor(getResources().getColor(R.color.yellow));
        setTv.setOnClickListener(clickListener);
        playTextView = findViewById(R.id.asv_play_tv);
        playTextView.setOnClickListener(clickListener);
        ImageView pauseImageView = findViewById(R.id.asv_pause_imv);
        coverImage = findViewById(R.id.asv_cover_imv);
        // The cover is loaded from the same resolved url that the browser and the download use.
        AppUtils.loadVideoThumb(url, coverImage);
        loadingProgressBar = findViewById(R.id.asv_loading_processbar);
        loadingProgressBar.setVisibility(View.GONE);

        downloadProgressBar = findViewById(R.id.asv_process_bar);
        downloadProgressBar.setVisibility(View.GONE);

        findViewById(R.id.asv_look_web).setOnClickListener(clickListener);

        initProgressBar();
    }

    @Override
    @SuppressLint("NewApi")
    protected void onDestroy() {
        super.onDestroy();
        MergePopup.reset();
        if (downloadTask != null)
            downloadTask.interrupt();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * 申请权限结果的返回
     *
     * @param requestCode  请求标号
     * @param permissions  请求的权限
     * @param grantResults 请求权限的结果
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 5 is the only one handled here. With an empty grantResults array
            // permitAll stays true, so a cancelled request still reaches the second permission
            // check below. That check decides between saving and the "未授权" toast.
            case 5: {
                // 如果请求被取消，则结果数组为空
                boolean permitAll = true;
                for (int i : grantResults)
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        permitAll = false;
                        break;
                    }
                if (permitAll) {
                    if (PermissionUtils.checkAndRequestPermissions(this))
                        downloadToAlbum();
                    else
                        AppUtils.showToast(context, "未授权，无法写入文件");
                } else {
                    AppUtils.showToast(context, "没有授权，无法访问相册！");
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
