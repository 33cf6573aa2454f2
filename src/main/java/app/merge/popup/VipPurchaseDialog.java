/*
 * Shows a bottom sheet where the user picks a purchase option and pays with WeChat or Alipay.
 * Everything is static, so one dialog and its views are shared across calls. showPurchaseDialog
 * must run first because it sets the context, WeChat API and views that every other method uses.
 * It starts loadPriceInfo, which fills orderInfo and the grid. A pay click then uses the price at
 * selectedIndex, starts payment and asks whether payment finished. refreshUserState then checks
 * the result and reports success to UserCenterActivity.
 */
package app.merge.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hx.faceai.R;
import com.hx.faceai.activitys.UserCenterActivity;
import com.hx.faceai.base.WebActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.api.Callback;
import app.api.PayApi;
import app.api.UserApi;
import app.util.AppUtils;
import adapters.PayItemAdapter;
import model.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class VipPurchaseDialog {
    private static Dialog dialog;
    private static Window window;
    private static Context context;
    private static View contentView;
    /**
     * Starts empty and is replaced by the map from getPayInfo. The click handler reads its "money"
     * entry as a list of Integer prices indexed by grid position.
     */
    private static HashMap<String, Object> orderInfo = new HashMap<>();
    private static GridView gridView;
    private static ProgressBar progressBar;
    private static PayItemAdapter adapter;
    private static TextView tipView;
    /**
     * Grid position of the chosen option. It is reset to 1 on every show, so payment uses index 1
     * until the user taps another item.
     */
    private static int selectedIndex = 1;
    private static LinearLayout alipayButton, wxPayButton;
    private static IWXAPI wxApi;
    private static View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the WeChat button id gives 2; any other view sharing this listener, meaning the
            // Alipay button, gives 1.
            final int payType = (view.getId() == R.id.buy_wx_pay) ? 2 : 1;
            // This relies on loadPriceInfo having already stored a map with a "money" list that
            // has an entry at selectedIndex.
            Integer needPay = (Integer) ((ArrayList) orderInfo.get("money")).get(selectedIndex);
            new RequestDispatcher(VipPurchaseDialog.context, 2, payType,
                    needPay, new Callback() {
                @Override
                public void onResult(Object o) {
                    AppUtils.showToast(context, "请求中..");
                    try {
                        // For WeChat the result is expected to be a PayReq sent through the SDK;
                        // if it is anything else, nothing is sent. Other types treat the result as
                        // a URL string for the web page.
                        switch (payType) {
                            //微信支付通过SDK发起，其余打开网页支付
                            case 2: {
                                if (o instanceof PayReq) {
                                    wxApi.sendReq((PayReq) o);
                                }
                            }
                            break;
                            default: {
                                // A non-String result throws ClassCastException, which the catch
                                // below turns into an error toast.
                                openPayPage((String) o, payType);
                            }
                        }
                        // Only the confirm button's callback triggers refreshUserState, so the
                        // payment result is queried only after the user says they have paid.
                        AppUtils.showTwoButtonDialog(context, "温馨提示",
                                "是否已经完成支付？",
                                "已支付", new Callback() {
                                    @Override
                                    public void onResult(Object o) {
                                        refreshUserState();
                                    }
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppUtils.showToast(context, "支付错误，请重试");
                    }
                    // The sheet is dismissed on both success and failure, which also fires the
                    // dismiss listener set in showPurchaseDialog.
                    dialog.dismiss();
                }
            }).execute();
        }
    };

    //刷新用户资料
    private static void refreshUserState() {
        // Coin balance is fetched only when a "user" preference exists, but the purchase result
        // below is always queried.
        if(AppUtils.getPrefObject(context, "user")!=null){
            //查询用户剩余金币
            new UserApi(context).getUserInfo(new Callback() {
                @Override
                public void onResult(Object o) {
                    try {
                        UserInfo info = (UserInfo) o;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        //查询是否购买成功
        new PayApi(context).getPayResult(new Callback() {
            @Override
            public void onResult(Object o) {
                if (o instanceof Boolean && (Boolean) o) {
                    // This assumes the sheet was shown from a UserCenterActivity; any other
                    // context fails the cast.
                    UserCenterActivity activity = (UserCenterActivity) context;
                    activity.onPaymentResult(true);
                }
            }
        });
    }

    /**
     * Sets a minimum height of 950 px: 690 stays 950, while 1250 passes through unchanged.
     */
    private static int clampDialogHeight(int value) {
        return value < 950 ? 950 : value;
    }

    // 获取价格信息
    private static void loadPriceInfo() {
        // The argument 2 matches the first number RequestDispatcher gets on a pay click.
        new PayApi(context)
                .getPayInfo(2, new Callback() {
                    @Override
                    public void onResult(Object o) {
                        // The spinner is hidden as soon as any response arrives, before the data
                        // is checked, so it also disappears on failure.
                        progressBar.setVisibility(View.INVISIBLE);
                        try {
                            // A response that is not a HashMap fails here, and the catch shows an
                            // error toast. The adapter and tip text then keep their previous
                            // contents.
                            orderInfo = (HashMap<String, Object>) o;
                            adapter.setData(orderInfo);
                            // The tip text gets the per-second coin price for video and the
                            // per-picture coin price from the same response.
                            tipView.setText("制作视频按时长扣费，1秒" + orderInfo.get("sec_coin") + "个金币\n"+
                                    "视频取帧图片制作每张" + orderInfo.get("pic_coin") +
                                    "个金币\n解锁所有模版、高清导出、无广告、后续新功能\n限时优惠大促销，错过需要再等一年");
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppUtils.showToast(context, "获取失败");
                        }

                    }
                });
    }

    /**
     * The title is chosen by payType. The pay listener calls this only when payType is not 2, so
     * it always gets the Alipay title.
     */
    public static void openPayPage(String url, int payType) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", payType == 2 ? "微信支付" : "支付宝");
        context.startActivity(intent);
    }


    /*
    显示会员购买的dialog
     */
    public static void showPurchaseDialog(Context ctx) {

        // Dropping the dialog for a new context forces all static views to be inflated again with
        // that context.
        if (context != ctx) {
            dialog = null;
        }

        context = ctx;
        // The WeChat API is created and registered only once, using the first context. Later
        // contexts keep reusing it.
        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context, null);
            //注册到微信
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
        // Views and listeners are built once per context; repeat calls with the same context reuse
        // them.
        if (dialog == null) {

            dialog = new Dialog(context, R.style.pop_dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);

            //初始化布局
            window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM); //dialog显示在底部
            window.setWindowAnimations(R.style.pop_share_animation); // 添加动画


            contentView = View.inflate(context, R.layout.pop_buyvip, null);

            //支付宝支付按钮
            alipayButton = contentView.findViewById(R.id.buy_alipay);
            alipayButton.setOnClickListener(payClickListener);

            //微信支付按钮
            wxPayButton = contentView.findViewById(R.id.buy_wx_pay);
            wxPayButton.setOnClickListener(payClickListener);

            //提示消息
            tipView = contentView.findViewById(R.id.buy_tip_tv);

            //购买项
            gridView = contentView.findViewById(R.id.buy_gridview);
            adapter = new PayItemAdapter(context);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping the item that is already selected does nothing. Otherwise the view
                    // the adapter marks as selected loses its highlight, and the tapped item's box
                    // gains it and becomes the adapter's selected view.
                    if (position == selectedIndex) {
                        return;
                    }
                    adapter.getSelectedView().setBackground(context.getResources().
                            getDrawable(R.drawable.buy_item_bg));
                    //当前选择
                    LinearLayout box = view.findViewById(R.id.buy_box);
                    box.setBackground(context.getResources().
                            getDrawable(R.drawable.buy_item_select_bg));
                    adapter.setSelectedView(box);
                    selectedIndex = position;
                }
            });

            //加载状态
            progressBar = contentView.findViewById(R.id.buy_web_processbar);


            //关闭按钮
            contentView.findViewById(R.id.pop_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            window.setContentView(contentView);
            WindowManager.LayoutParams params = window.getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            window.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Height is half the screen plus 50 px, with 950 as the floor: a 2400 px screen gives
            // 1250, and a 1280 px screen gives 690, raised to 950.
            int height = clampDialogHeight(dm.heightPixels / 2 + 50);
            int width = dm.widthPixels;
            params.height = height;
            params.width = width;
            window.setAttributes(params);
        }

        // Prices are requested again on every show, even when the dialog is reused.
        loadPriceInfo();

        dialog.show();

        // The listener is set again on each show and replaces the previous one. Dismissing
        // triggers another user info request.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            //关闭对话框时调用
            @Override
            public void onDismiss(DialogInterface dialog) {
                //刷新个人资料
                //查询用户剩余金币
                new UserApi(context).getUserInfo(new Callback() {
                    @Override
                    public void onResult(Object o) {
                    }
                });
            }
        });
        selectedIndex = 1;
    }


}
