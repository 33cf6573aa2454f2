/*
 * Shows a bottom dialog for merging a picked local image with one of the user's face avatars,
 * keeping every view and flag in static fields that HeadDeleteConfirm and HeadDeleteCallback reach
 * through context and refreshHeadList. show builds the dialog, or reuses it for the same context,
 * then loadHeads fills the avatar row, fetching from the server until one fetch succeeds. Tapping
 * an avatar stores its id as the current head and redraws the row. The start button checks balance
 * and coins and asks for confirmation, then startMerge uploads the image with the first sorted
 * avatar's id. Dismissing deletes the image file and releases the dialog.
 */
package app.merge.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.hx.faceai.activitys.OutPicsActivity;
import com.hx.faceai.activitys.ShowVideoActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;

import app.api.Callback;
import app.api.UserApi;
import app.api.VideoApi;
import model.Avatar;
import model.MergeTaskInfo;
import model.UserInfo;
import app.util.AppUtils;

public class PictureMergePopup {

    /**
     * Built for one context only; show drops it when called with a different context, so it is
     * rebuilt inside the new activity.
     */
    private static Dialog dialog;
    private static View rootView;
    /**
     * Cast to Activity in several places, and to ShowVideoActivity by the add and start buttons,
     * so callers must pass such an activity.
     */
    static Context context;
    private static Window window;
    private static LinearLayout headContainer;
    private static ProgressBar processBar;
    private static ProgressBar mergeBar;
    private static ImageView addButton;
    private static TextView startButton;
    private static TextView percentText;
    private static TextView okButton;
    private static Timer timer;
    private static SimpleDraweeView picView;
    private static String picPath;
    private static MergeTaskInfo video;
    /**
     * Set only after a successful fetch; while false, each show asks the server for the avatar
     * list again.
     */
    private static boolean headsLoaded;

    static {
        headsLoaded = false;
        video = new MergeTaskInfo();
    }

    /**
     * Clears the row and creates one cell per avatar from getSortedItems; with no avatars the row
     * is left empty. Each view's id is the avatar id and its tag is its position, which the click
     * handler and HeadDeleteCallback read back.
     */
    static void refreshHeadList() {
        if (headContainer != null)
            headContainer.removeAllViews();

        MApplication.getInstance().setContext(context);

        // Final because the click listeners below capture it and look up the tapped avatar by
        // position.
        final ArrayList<Avatar> heads = MApplication.getInstance().getSortedItems();
        if (heads == null || heads.size() == 0) return;

        RelativeLayout rel;
        LinearLayout.LayoutParams linearLayoutParams;
        RelativeLayout.LayoutParams layoutParams;
        SimpleDraweeView mImv;


        for (int i = 0; i < heads.size(); i++) {
            final Avatar item = heads.get(i);
            rel = new RelativeLayout(context);
            // Each cell is 48dp square with 7dp top and 10dp right margins; the 46dp image inside
            // sits 5dp from the top, and the 48dp mark sits 4dp from the top.
            linearLayoutParams = new LinearLayout.LayoutParams(AppUtils.dp2px(context, 48), AppUtils.dp2px(context, 48));
            linearLayoutParams.setMargins(0, AppUtils.dp2px(context, 7), AppUtils.dp2px(context, 10), 0);

            mImv = new SimpleDraweeView(context);

            layoutParams = new RelativeLayout.LayoutParams(AppUtils.dp2px(context, 46), AppUtils.dp2px(context, 46));
            layoutParams.alignWithParent = true;
            layoutParams.rightMargin = AppUtils.dp2px(context, 10);
            layoutParams.topMargin = AppUtils.dp2px(context, 5);

            mImv.setScaleType(ImageView.ScaleType.CENTER);
            mImv.setAdjustViewBounds(true);

            RoundingParams roundingParams = new RoundingParams();
            // A 24dp radius is more than half of the 46dp side (23dp), so the corners meet and the
            // image is drawn as a circle.
            roundingParams.setCornersRadius(AppUtils.dp2px(context, 24));
            GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
            GenericDraweeHierarchy hierarchy = builder.build();
            hierarchy.setRoundingParams(roundingParams);

            mImv.setHierarchy(hierarchy);
            mImv.setLayoutParams(layoutParams);
            // The view id carries the avatar id, which HeadDeleteConfirm sends to deleteAvatar.
            mImv.setId(item.getId());
            mImv.setTag(i);

            // When no current head is stored, the first avatar reached (position 0) is stored;
            // later iterations find the value set and leave it.
            String headId = AppUtils.getPrefString((Activity) context, "head_id");
            if (headId.equals("")) {
                AppUtils.putPref((Activity) context, "head_id", item.getId());
            }

            mImv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int index = Integer.parseInt(v.getTag().toString());
                    // Stores the tapped avatar as current and rebuilds the row; the mark is always
                    // drawn on position 0, so what looks current follows the order getSortedItems
                    // returns.
                    AppUtils.putPref((Activity) context, "head_id", heads.get(index).getId());
                    refreshHeadList();
                }
            });

            mImv.setOnLongClickListener(new HeadLongClickListener(true));
            AppUtils.loadUserAvatar(item.getUrl(), mImv);
            rel.addView(mImv);

            if (i == 0) {
                addCurrentMark(rel);
            }

            headContainer.addView(rel);
        }
    }

    /**
     * Adds a 48dp view with the current-head circle drawable; it is added after the image, so it
     * is drawn on top of it.
     */
    private static void addCurrentMark(RelativeLayout rel) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(AppUtils.dp2px(context, 48), AppUtils.dp2px(context, 48));
        layoutParams.alignWithParent = true;
        layoutParams.topMargin = AppUtils.dp2px(context, 4);
        View mark = new View(context);
        mark.setBackground(context.getResources().getDrawable(R.drawable.current_head_circle));
        mark.setLayoutParams(layoutParams);
        rel.addView(mark);
    }

    /**
     * Called from the dismiss listener as well as from outside, and the null check keeps a second
     * call from touching a discarded dialog.
     */
    public static void release() {
        if (dialog != null) {
            dialog.dismiss();
            dialog.cancel();
            dialog = null;
        }

        if (timer != null) {
            timer.cancel();
        }

        video = null;
    }

    /**
     * picPath is replaced on every call and is the file startMerge uploads, while the preview
     * image is loaded only when the dialog is built.
     */
    public static void show(Context ctx, final String path) {
        if(context != ctx) dialog = null;

        picPath = path;
        context = ctx;
        if (dialog == null) {
            dialog = new Dialog(context, R.style.pop_dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.pop_share_animation);

            rootView = View.inflate(context, R.layout.pop_merge_pics, null);
            picView = rootView.findViewById(R.id.pic_imv);

            AppUtils.loadLocalImage(path, picView);

            mergeBar = rootView.findViewById(R.id.asv_merge_bar);
            TextView mergeTip = rootView.findViewById(R.id.asv_merge_tip);
            okButton = rootView.findViewById(R.id.asv_merge_ok);
            okButton.setOnClickListener(clickListener);
            RelativeLayout cardList = rootView.findViewById(R.id.asv_meg_list);
            percentText = rootView.findViewById(R.id.asv_merge_txt);
            RelativeLayout mergeLayout = rootView.findViewById(R.id.asv_merge_layout);
            addButton = rootView.findViewById(R.id.pp_add_imv);
            startButton = rootView.findViewById(R.id.asv_start_tv);
            startButton.setOnClickListener(clickListener);
            addButton.setOnClickListener(clickListener);
            processBar = rootView.findViewById(R.id.pp_processbar);
            headContainer = rootView.findViewById(R.id.pop_head_scrollview);
            rootView.findViewById(R.id.pop_close).setOnClickListener(clickListener);

            window.setContentView(rootView);
            WindowManager.LayoutParams lp = window.getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);

            // Fixed height of 400dp and the full screen width in pixels, placed at the bottom by
            // the gravity set above.
            lp.height = AppUtils.dp2px(context, 400);
            lp.width = dm.widthPixels;

            window.setAttributes(lp);
        }

        // Progress and spinner are reset on every show, including when an existing dialog is
        // reused.
        mergeBar.setProgress(0);
        percentText.setText("0%");
        processBar.setVisibility(View.VISIBLE);
        dialog.show();

        // Set again on each show; dismissing deletes the image at this path and nulls the dialog,
        // so the next show builds a new one.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                new File(path).delete();
                release();
            }
        });

        loadHeads();
    }

    /**
     * The result is ignored; the request runs after a successful merge only for what UserApi does
     * with it: the user, with the coins left, is saved again.
     */
    private static void refreshUser(){
        new UserApi(context).getUserInfo(new Callback() {
            @Override
            public void onResult(Object data) {
            }
        });
    }

    /**
     * With a cached list the row is redrawn and the spinner hidden at once; otherwise both happen
     * when the server answers.
     */
    private static void loadHeads() {
        if (headsLoaded) {
            refreshHeadList();
            processBar.setVisibility(View.INVISIBLE);
            return;
        }

        new UserApi(context).getAvatars(new Callback() {
            @Override
            public void onResult(Object data) {
                try {
                    // The spinner is hidden before the cast, so it also disappears when the data
                    // is not a list; that case shows a toast and leaves headsLoaded false, so the
                    // next show retries.
                    processBar.setVisibility(View.INVISIBLE);
                    MApplication.getInstance().setItems((ArrayList<Avatar>) data);
                    headsLoaded = true;
                    refreshHeadList();
                } catch (Exception e) {
                    AppUtils.showToast(context, "无法获取数据");
                }
            }
        });
    }

    private static void startMerge() {
        // The button stays disabled and relabelled until the server answers, which blocks a second
        // upload from repeated taps.
        startButton.setText("处理中，请稍候，请勿关闭！");
        startButton.setEnabled(false);
        AppUtils.showLoading((Activity) context, "处理中，请稍候！");
        // Storing 2 means later taps no longer meet the picnum == 1 condition in the start
        // handler, so the balance check applies from then on.
        AppUtils.putPref((Activity) context, "pic", 2);

        // Index 0 of the sorted list is the avatar shown with the current mark; the start handler
        // returns before this point when the list is empty, so get(0) has an entry.
        new VideoApi(context).mergePicture(new File(picPath), MApplication.getInstance().getSortedItems().get(0).getId(), new Callback() {
            @Override
            public void onResult(Object data) {
                AppUtils.dismissLoading((Activity) context);
                startButton.setText("图片制作");
                startButton.setEnabled(true);

                // Only a String result counts as success and is used as the output's url; any
                // other result shows the failure toast.
                if (data instanceof String) {
                    final String url = (String) data;
                    refreshUser();
                    AppUtils.showTwoButtonDialog(context, "恭喜您", "制作已完成，是否去查看?\n您也可以在我的作品中查看！", "去查看", new Callback() {
                        @Override
                        public void onResult(Object data) {
                            if (data instanceof Boolean) {
                                boolean result = (Boolean) data;
                                if (result) {
                                    Intent intent = new Intent(context, OutPicsActivity.class);
                                    intent.putExtra("url", url);
                                    context.startActivity(intent);
                                }
                            }
                        }
                    });
                } else {
                    AppUtils.showToast(context, "合成失败，请检查图片是否暴露违规！");
                }
            }
        });
    }

    /**
     * Shared by every button in the dialog and dispatched on the view id.
     */
    private static View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.asv_merge_ok: {
                    Intent intent = new Intent(context, MergingActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("video", video);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                    break;
                }
                case R.id.pop_close:
                    dialog.dismiss();
                    break;
                case R.id.pp_add_imv:
                    ((ShowVideoActivity) context).pickImage(1);
                    break;
                case R.id.asv_start_tv:
                    // An empty pref gives picnum 0; for example, with no balance and pic "" the
                    // purchase dialog opens, while pic "1" lets a user without balance go on to
                    // the checks below.
                    String pic = AppUtils.getPrefString((Activity) context, "pic");
                    int picnum = 0;
                    if (!pic.equals("")) picnum = Integer.parseInt(pic);
                    if (!AppUtils.hasUserBalance(context) && picnum != 1) {
                        VipPurchaseDialog.showPurchaseDialog(context);
                        break;
                    }

                    // With zero avatars there is no face to merge, so the user is asked to upload
                    // a photo first and nothing is sent.
                    int photoCount = MApplication.getInstance().getSortedItems().size();

                    if (photoCount == 0) {
                        AppUtils.showConfirmDialog(context, "温馨提示", "请先上传一张五官清晰的个人照片\n勿闭眼、侧脸、风景照、带眼镜等！", null);
                        break;
                    }

                    UserInfo user = (UserInfo) AppUtils.getPrefObject(context, "user");
                    float video_length = ((ShowVideoActivity)context).video.getDuration();
                    // getMinCoins is the least coin count needed to start; for example, 8 coins
                    // against a minimum of 10 opens the recharge prompt and stops here.
                    int video_amount = user.getMinCoins();
                    int mhole_money = Math.round(Float.parseFloat(user.getUnitPrice()) * video_length);

                    if(user.getCoins() < video_amount){
                        AppUtils.showTwoButtonDialog(context, "温馨提示", "金币不足，无法制作，请充值", "确定", new Callback() {
                            @Override
                            public void onResult(Object data) {
                                if (data instanceof Boolean) {
                                    boolean result = (Boolean) data;
                                    if (result) {
                                        VipPurchaseDialog.showPurchaseDialog(context);
                                    }
                                }
                            }
                        });
                        break;
                    }

                    // The merge only starts when the user confirms this dialog, which reports a
                    // Boolean true; any other answer does nothing.
                    AppUtils.showTwoButtonDialog(context, "温馨提示", "制作需要花费：" + user.getCost() + "个金币,是否制作？", "确定", new Callback() {
                        @Override
                        public void onResult(Object data) {
                            if (data instanceof Boolean) {
                                boolean result = (Boolean) data;
                                if (result) {
                                    startMerge();
                                }
                            }
                        }
                    });

                    break;
            }
        }
    };

    /**
     * Public entry for other classes to redraw the avatar row, for example after the avatar list
     * changes.
     */
    public static void refresh() {
        refreshHeadList();
    }
}
