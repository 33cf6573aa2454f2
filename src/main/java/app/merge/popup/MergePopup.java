/*
 * Shows a bottom sheet with the user's avatar strip and the video-merge controls, all held in
 * static fields. show() builds it once per context, resets the progress widgets and loads avatars,
 * from the network once per process and from MApplication's list afterwards. The start button lets
 * the user through if they are VIP, have a balance, or have daka set to 1. Non-VIP users must also
 * confirm a coin price. submitMerge then sends the first sorted avatar. A returned task id starts
 * a one-second timer that advances a local percentage and polls the server every third tick.
 * Status 2 shows the OK button, which opens MergingActivity. reset() tears everything down.
 */
package app.merge.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.activitys.MergingActivity;
import com.hx.faceai.activitys.ShowVideoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import app.api.Callback;
import app.api.UserApi;
import app.api.VideoApi;
import app.util.AppUtils;
import model.Avatar;
import model.MergeTaskInfo;
import model.UserInfo;

public class MergePopup {

    /**
     * Views and state are static, so one popup exists at a time. show() rebuilds them when the
     * context changes.
     */
    private static Dialog dialog;
    private static Window window;
    private static View view;
    private static LinearLayout headScrollView;
    private static boolean loaded;
    /**
     * Package-visible because the delete listeners use it for dialogs, preferences and API calls.
     */
    static Context context;
    private static ProgressBar mainProgress;
    private static ProgressBar mergeProgress;
    private static ImageView addImageView;
    private static TextView startText;
    private static TextView progressText;
    private static TextView okText;
    private static TextView tipText;
    private static RelativeLayout mergeLayout;
    private static RelativeLayout listLayout;
    /**
     * Task id returned by mergeVideo. queryProgress polls with it.
     */
    private static String taskId;
    private static Timer timer;
    /**
     * A local percentage advanced once per timer tick, not a value reported by the server.
     */
    private static int progress;
    /**
     * The finished task info that the OK button passes to MergingActivity.
     */
    private static MergeTaskInfo currentVideo = new MergeTaskInfo();
    public static void show(Context c){
        if(context!=c){
            dialog = null;
        }
        context = c;
        if(dialog==null){
            dialog = new Dialog(context, R.style.pop_dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.pop_share_animation);
            view = View.inflate(context, R.layout.pop_heads, null);
            mergeProgress = view.findViewById(R.id.asv_merge_bar);
            tipText = view.findViewById(R.id.asv_merge_tip);
            okText = view.findViewById(R.id.asv_merge_ok);
            okText.setOnClickListener(clickListener);
            listLayout = view.findViewById(R.id.asv_meg_list);
            progressText = view.findViewById(R.id.asv_merge_txt);
            mergeLayout = view.findViewById(R.id.asv_merge_layout);
            addImageView = view.findViewById(R.id.pp_add_imv);
            startText = view.findViewById(R.id.asv_start_tv);
            startText.setOnClickListener(clickListener);
            addImageView.setOnClickListener(clickListener);

            mainProgress = view.findViewById(R.id.pp_processbar);
            headScrollView = view.findViewById(R.id.pop_head_scrollview);
            View close = view.findViewById(R.id.pop_close);
            close.setOnClickListener(clickListener);
            window.setContentView(view);
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // A fixed height of 240 dp converted to pixels, spanning the full screen width.
            params.height = AppUtils.dp2px(context, 240);
            params.width = dm.widthPixels;
            window.setAttributes(params);
        }
        // The progress widgets are reset on every show, even when the dialog is reused.
        mergeProgress.setProgress(0);
        progressText.setText("0%");
        mainProgress.setVisibility(View.VISIBLE);
        dialog.show();
        loadHeadList();
    }
    private static View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_close:
                    dialog.dismiss();
                    break;
                case R.id.pp_add_imv:
                    ((ShowVideoActivity)context).pickImage(0);
                    break;
                case R.id.asv_start_tv:
                    int daka=0;
                    // An empty daka preference counts as 0. The value 1 gets past the entry check
                    // on its own. submitMerge writes 2 on every response.
                    String ds = AppUtils.getPrefString((Activity)context,"daka");
                    if(!ds.equals("")){
                        daka = Integer.parseInt(ds);
                    }
                    if(AppUtils.isVipUser(context)||AppUtils.hasUserBalance(context)||daka == 1){
                        ArrayList<Avatar> items = MApplication.getInstance().getSortedItems();
                        // At least one uploaded avatar is needed. Otherwise only a guidance dialog
                        // is shown.
                        if(items.size()==0){
                            AppUtils.showConfirmDialog(context, "温馨提示", "请先上传一张五官清晰的个人照片\n勿闭眼、侧脸、风景照、带眼镜等！",null);
                            return;
                        }
                        // VIP users submit at once. Everyone else must confirm a coin price.
                        if(AppUtils.isVipUser(context)){
                            submitMerge();
                        }else{
                            UserInfo userInfo =(UserInfo)AppUtils.getPrefObject(context, "user");
                            float videoPrice = ((ShowVideoActivity)context).video.getPrice();
                            float priceRatio = Float.parseFloat(userInfo.getPriceRatio());
                            // The coin price is the video price times the user's price ratio,
                            // rounded. For example, price 2.5 at ratio 3 gives 7.5, which rounds
                            // to 8 coins.
                            int coinPrice =Math.round(videoPrice * priceRatio);
                            // With enough coins the user confirms the charge. Otherwise a yes
                            // leads to the purchase dialog.
                            if(userInfo.getCoins()>=coinPrice){
                                AppUtils.showTwoButtonDialog(context, "温馨提示", "制作需要花费：" + coinPrice + "金币,是否制作？", "确定", new Callback() {
                                    @Override
                                    public void onResponse(Object obj) {
                                        // Only a Boolean true from the dialog goes on. Any other
                                        // answer does nothing.
                                        if(obj instanceof  Boolean) {
                                            boolean b = (boolean) obj;
                                            if(b){
                                                submitMerge();
                                            }
                                        }
                                    }
                                });
                            }else{
                                AppUtils.showTwoButtonDialog(context, "温馨提示", "金币不足，无法制作，请充值", "确定", new Callback() {
                                    @Override
                                    public void onResponse(Object obj) {
                                        if(obj instanceof  Boolean) {
                                            boolean b = (boolean) obj;
                                            if(b){
                                                VipPurchaseDialog.showPurchaseDialog(context);
                                            }
                                        }
                                    }
                                });
                            }
                        }

                    }else{
                        VipPurchaseDialog.showPurchaseDialog(context);
                        return;
                    }
                    break;
                case R.id.asv_merge_ok:
                    // Opens MergingActivity with the finished task under the serializable key
                    // "video".
                    Intent intent=new Intent(context,MergingActivity.class);
                    Bundle bundle=new Bundle();
                    bundle.putSerializable("video",currentVideo);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    break;
            }
        }
    };
    /**
     * Asks the server for user info after a merge request. The callback here ignores the result.
     */
    private static void refreshUser(){
        UserApi userApi = new UserApi(context);
        userApi.getUserInfo(new Callback() {
            @Override
            public void onResponse(Object obj) {
            }
        });
    }
    /**
     * Avatars are fetched over the network once per process. After that, the cached list in
     * MApplication is rebuilt instead. loaded is set only once a list is stored, so a failed
     * response is fetched again on the next show.
     */
    private static void loadHeadList(){
        if(loaded) {
            buildHeadViews();
            mainProgress.setVisibility(View.INVISIBLE);
            return;
        }
        UserApi userApi = new UserApi(context);
        userApi.getAvatars(new Callback() {
            @Override
            public void onResponse(Object obj) {
                try {
                    // Hidden before the cast, so the spinner stops even when the response is not a
                    // list and the catch shows the error toast.
                    mainProgress.setVisibility(View.INVISIBLE);
                    ArrayList<Avatar> items = (ArrayList<Avatar>) obj;
                    MApplication.getInstance().setItems(items);
                    loaded = true;
                    buildHeadViews();
                }catch (Exception ex){
                    AppUtils.showToast(context,"无法获取数据");
                }
            }
                });
    }

    /**
     * Cancels any earlier timer so only one keeps ticking, and counts each job from 0.
     */
    private static void startProgressTimer(){
        if(timer!=null){
            timer.cancel();
        }
        progress = 0;
        timer = new Timer();
        // Each tick moves onto the UI thread, because the views may only be touched there. This is
        // why the context must be an Activity.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Shows 0 to 98 percent. From 99 on, only a waiting message
                                // appears and the bar stays at 98.
                                if(progress <99){
                                    progressText.setText(progress+"%");
                                    mergeProgress.setProgress(progress);
                                }else{
                                    progressText.setText( "处理中,等待时间未知...");
                                }
                                // Incremented after display, so polls fire when progress reaches
                                // 3, 6, 9 and so on, about every three seconds.
                                progress++;
                                // poll the server every third tick
                                if(progress %3 == 0){
                                    queryProgress();
                                }
                            }
                        });
                    }
                }).start();
            }
        };
        // First tick after one second, then one every second until cancelled.
        timer.schedule(task,1000,1000);
    }
    private static void submitMerge(){
        VideoApi api = new VideoApi(context);
        int videoId = ((ShowVideoActivity)context).video.getId();
        ArrayList<Avatar> items = MApplication.getInstance().getSortedItems();
        // The first sorted avatar is the one merged. This is the same avatar buildHeadViews marks
        // as current.
        int avatarId = items.get(0).getId();
        api.mergeVideo(videoId, avatarId, new Callback() {
            @Override
            public void onResponse(Object obj) {
                // Written on every response, whatever its shape, so a daka value of 1 lets one
                // request through the entry check.
                AppUtils.putPref((Activity)context,"daka",2);
                refreshUser();
                // A HashMap is an error reply whose msg is shown when rs is 0. A String is the new
                // task id. Anything else shows an empty toast.
                if(obj instanceof HashMap){
                    HashMap ht=(HashMap) obj;
                    int rs=Integer.parseInt(ht.get("rs").toString());
                    if(rs == 0){
                        String msg= ht.get("msg").toString();
                        AppUtils.showToast(context,msg);
                    }
                }else if(obj instanceof  String){
                    taskId = (String)obj;
                    // Switches the sheet into progress mode: the progress area and tip appear and
                    // the start button is hidden.
                    mergeLayout.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    startText.setVisibility(View.INVISIBLE);
                    startProgressTimer();
                }else{
                    AppUtils.showToast(context,"");
                }
            }
        });
    }
    public static void reload(){
        buildHeadViews();
    }
     /**
      * Rebuilds the avatar strip from the sorted list. It is package-visible so DeleteHeadCallback
      * can call it. Old views are cleared first, so an empty list leaves the strip blank.
      */
     static void buildHeadViews(){
        if(headScrollView!=null) {
            headScrollView.removeAllViews();
        }
        MApplication.getInstance().setContext(context);
        ArrayList<Avatar> itemList = MApplication.getInstance().getSortedItems();
        if(itemList==null||itemList.size()==0){
            return;
        }
        for(int i=0;i< itemList.size();i++){
            Avatar avatar = itemList.get(i);
            RelativeLayout cellView = new RelativeLayout(context);
            LinearLayout.LayoutParams rparams = new LinearLayout.LayoutParams(AppUtils.dp2px(context, 48), AppUtils.dp2px(context, 48));
            rparams.setMargins(0, AppUtils.dp2px(context, 7), AppUtils.dp2px(context, 10), 0);
            SimpleDraweeView headImageView = new SimpleDraweeView(context);
            RelativeLayout.LayoutParams HeadParams = new RelativeLayout.LayoutParams(AppUtils.dp2px(context, 46), AppUtils.dp2px(context, 46));
            HeadParams.alignWithParent = true;
            HeadParams.rightMargin = AppUtils.dp2px(context, 10);
            HeadParams.topMargin = AppUtils.dp2px(context, 5);
            headImageView.setScaleType(ImageView.ScaleType.CENTER);
            headImageView.setAdjustViewBounds(true);
            RoundingParams roundingParams = new RoundingParams();
            roundingParams.setCornersRadius(AppUtils.dp2px(context, 24));
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            GenericDraweeHierarchy hierarchy = builder.build();
            hierarchy.setRoundingParams(roundingParams);
            headImageView.setHierarchy(hierarchy);
            headImageView.setLayoutParams(HeadParams);
            // The view id is the avatar id, which DeleteConfirmListener sends to deleteAvatar.
            headImageView.setId(avatar.getId());
            // The tag is the index into this sorted list. The tap handler and DeleteHeadCallback
            // both parse it back.
            headImageView.setTag(i);
            // With no head_id stored, the avatar at index 0 fills it, so later iterations find it
            // set.
            if(AppUtils.getPrefString((Activity)context,"head_id").equals("")){
                AppUtils.putPref((Activity)context,"head_id", avatar.getId());
            }
            headImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int currentIndex = Integer.parseInt(v.getTag().toString());
                    // A tap stores that avatar's id as head_id, then rebuilds the strip from a
                    // freshly read sorted list.
                    AppUtils.putPref((Activity)context,"head_id",itemList.get(currentIndex).getId());
                    buildHeadViews();
                }
            });
            headImageView.setOnLongClickListener(new HeadLongClickListener(false));
            AppUtils.loadUserAvatar(avatar.getUrl(), headImageView);
            cellView.addView(headImageView);
            // Only index 0 gets the ring overlay that marks the current avatar.
            if(i==0) {
                addCurrentMark(cellView);
            }
            headScrollView.addView(cellView);
        }

    }
    private static void addCurrentMark( RelativeLayout cellView){
        // The 48 dp ring sits 4 dp from the top, around the 46 dp avatar placed 5 dp down.
        RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(AppUtils.dp2px(context, 48), AppUtils.dp2px(context, 48));
        rparams.alignWithParent = true;
        rparams.topMargin = AppUtils.dp2px(context, 4);
        View markView = new View(context);
        markView.setBackground(context.getResources().getDrawable(R.drawable.current_head_circle));
        markView.setLayoutParams(rparams);
        cellView.addView(markView);
    }
    private static void queryProgress(){
        VideoApi api = new VideoApi(context);
        api.getVideoResult(taskId, new Callback() {
            @Override
            public void onResponse(Object obj) {
                // A Boolean result means the query failed. Polling stops and the start button
                // comes back.
                if(obj instanceof Boolean){
                    timer.cancel();
                    AppUtils.showToast(context,"未知错误，请稍候重试");
                    startText.setVisibility(View.VISIBLE);
                    mergeLayout.setVisibility(View.INVISIBLE);
                    return;
                }
                MergeTaskInfo info = (MergeTaskInfo)obj;
                // Status 2 means the merge is finished. Any other status leaves the timer running
                // for the next poll.
                if(info.getStatus()==2){
                    mergeProgress.setProgress(100);
                    progressText.setText("100%");
                    AppUtils.showToast(context,"您的作品已完成！");
                    timer.cancel();
                    listLayout.setVisibility(View.GONE);
                    okText.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.GONE);
                    // The result gets its title from the host's video before it is kept for the OK
                    // button.
                    info.setTitle(((ShowVideoActivity)context).video.getTitle());
                    currentVideo = info;
                }
            }
        });
    }
    /**
     * Stops the dialog and the timer so the next show() builds everything again. loaded is left as
     * it is, so avatars are not fetched again.
     */
    public static void reset(){
        if(dialog!=null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }
        if(timer!=null){
            timer.cancel();
            // taskId is cleared only when a timer had been started.
            taskId = "";
        }
        currentVideo = null;
        progress =0;
    }

}
