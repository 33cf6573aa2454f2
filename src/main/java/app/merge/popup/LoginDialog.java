/*
 * Shows a bottom login sheet held in static fields and built once per context. A checked agreement
 * box gates both routes. The phone route swaps a form into the same window, checks that both
 * fields are filled, and calls AccountLogin, storing the uid and the user object on success. The
 * WeChat route sends an auth request through the API object shared on MApplication. dismissLogin
 * closes the sheet and drops the WeChat login callback, and the next show builds it again.
 */
package app.merge.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.base.WebActivity;
import com.hx.faceai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.api.Callback;
import app.util.AppUtils;
import model.UserInfo;

public class LoginDialog {
    /**
     * Shared across calls. show() throws it away when the context changes, and dismissLogin()
     * nulls it.
     */
    private static Dialog dialog;
    private static Context loginContext;
    private static Window loginWindow;
    /**
     * The main login layout, kept so the phone form's back and close buttons can put it back.
     */
    private static View loginView;
    /**
     * Bound only by showPhoneLogin. phoneLoginClickListener reads these fields, so it depends on
     * that call having run.
     */
    private static EditText phoneEdit;
    private static EditText codeEdit;
    /**
     *强制关闭登录dialog
     */
    public static void dismissLogin(){
        if(dialog!=null){
            dialog.dismiss();
            dialog=null;
            // Clears WXEntryActivity's static login callback together with the dialog.
            WXEntryActivity.loginCallback = null;
        }
    }
    private static View.OnClickListener agreementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(loginContext, WebActivity.class);
            String title="";
            // Both agreement links share this listener. The view id picks the page: xieyi_tv opens
            // the user agreement, and any other view opens the privacy policy.
            if(v.getId()==R.id.xieyi_tv){
                intent.putExtra("url","https://legal.example/u/xy");
                title="用户协议";
            }else{
                intent.putExtra("url","https://legal.example/u/ys");
                title="隐私政策";
            }
            intent.putExtra("title",title);
            loginContext.startActivity(intent);
        }
    };
    private static View.OnClickListener phoneLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Returns early when AppUtils reports a fast click, so a quick second tap sends no
            // second login request.
            if(AppUtils.isFastClick()){
                return;
            }
            // Input is trimmed, so whitespace-only entries count as empty and stop here with a
            // toast and focus on that field.
            String account = phoneEdit.getText().toString().trim();
            String code = codeEdit.getText().toString().trim();
            if (account.length()==0) {
                AppUtils.showToast(loginContext,"账号不能为空");
                phoneEdit.requestFocus();
                return;
            } else if(code.length()==0||code.equals("")){
                AppUtils.showToast(loginContext,"密码不能为空");
                codeEdit.requestFocus();
                return;
            }

            AccountLogin.login(loginContext, account, code, new Callback() {
                @Override
                public void onResponse(Object obj) {
                    try {
                        // A result that is not a UserInfo makes this cast throw. The catch then
                        // clears the code field and shows a failure toast instead of saving
                        // anything.
                        UserInfo user = (UserInfo) obj;
                        // Saves the uid preference and the user object under "user". MergePopup
                        // reads that object back for its coin check.
                        AppUtils.putPref((Activity) loginContext, "uid", user.getUserId());
                        AppUtils.saveObject(loginContext, user, "user");
                        AppUtils.showToast(loginContext, "登录成功！");
                        dialog.dismiss();
                    }catch (Exception ex){
                        ex.printStackTrace();
                        codeEdit.setText("");
                        AppUtils.showToast(loginContext,"登录失败,稍候重试!");
                    }
                }
            });
        }
    };
    /**
     * Does nothing until show() has created the dialog. Each call inflates a fresh phone form and
     * binds phoneEdit and codeEdit to it. Outside touches are turned off while the form is up.
     */
    public static  void showPhoneLogin(Context context){
        if(dialog!=null){
            View phoneLoginView = View.inflate(context, R.layout.pop_phone_login, null);
            dialog.setCanceledOnTouchOutside(false);
            TextView backTV = phoneLoginView.findViewById(R.id.pop_back);
            backTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back restores the main layout and re-enables dismissal by touching outside.
                    dialog.setContentView(loginView);
                    dialog.setCanceledOnTouchOutside(true);
                }
            });
            TextView closeTV = phoneLoginView.findViewById(R.id.pop_close);
            closeTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Close also swaps the main layout back in, so the next show() opens on it
                    // rather than on the phone form.
                    dialog.dismiss();
                    dialog.setContentView(loginView);
                    dialog.setCanceledOnTouchOutside(true);
                }
            });
            phoneEdit = phoneLoginView.findViewById(R.id.phone_et);
            codeEdit= phoneLoginView.findViewById(R.id.code_et);
            LinearLayout toLogin = phoneLoginView.findViewById(R.id.login_phone);
            toLogin.setOnClickListener(phoneLoginClickListener);
            loginWindow.setContentView(phoneLoginView);
        }
    }
    public static void show(final Context context) {

        // A different context forces a new dialog, so views are never inflated against a previous
        // host.
        if (loginContext != context) {
            dialog = null;
        }
        loginContext = context;
        if (dialog == null) {
            dialog = new Dialog(context, R.style.pop_dialog_bottom_full);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            loginWindow = dialog.getWindow();
            loginWindow.setGravity(Gravity.BOTTOM);
            loginWindow.setWindowAnimations(R.style.pop_share_animation);
            loginView = View.inflate(context, R.layout.pop_login, null);
            LinearLayout wechat = loginView.findViewById(R.id.login_wx);
            LinearLayout phone = loginView.findViewById(R.id.login_phone);
            CheckBox agreeCkb = loginView.findViewById(R.id.agree_ckb);
            TextView xieyiTV = loginView.findViewById(R.id.xieyi_tv);
            xieyiTV.setOnClickListener(agreementClickListener);
            TextView yinsiTV = loginView.findViewById(R.id.yinsi_tv);
            yinsiTV.setOnClickListener(agreementClickListener);
            phone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both login buttons require the agreement box to be ticked; otherwise they
                    // only show a toast.
                    if (!agreeCkb.isChecked()) {
                        AppUtils.showToast(dialog.getContext(), "请先仔细阅读隐私政策，阅后勾选同意条款");
                    } else {
                        showPhoneLogin(context);

                    }

                }
            });
            wechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!agreeCkb.isChecked()) {
                        AppUtils.showToast(dialog.getContext(), "请先仔细阅读隐私政策，阅后勾选同意条款");
                    } else {
                        loginWechat();
                    }
                }
            });
            loginWindow.setContentView(loginView);
            WindowManager.LayoutParams params = loginWindow.getAttributes();
            DisplayMetrics dm = new DisplayMetrics();
            loginWindow.getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Half the screen height minus 50 px. For example, a 2340 px tall display gives 1170 -
            // 50 = 1120 px.
            params.height = (dm.heightPixels / 2) - 50;
            params.width = dm.widthPixels;
            loginWindow.setAttributes(params);
        }
        // Runs on every call, whether the dialog was just built or reused.
        dialog.show();
    }

    /**
     * Creates the shared API object lazily, stops with a toast when the WeChat app is not
     * installed, then registers the app and sends an auth request. The login result comes back
     * outside this class.
     */
    private static void loginWechat() {

        if (MApplication.wxApi == null) {
            MApplication.wxApi = WXAPIFactory.createWXAPI(loginContext, "YOUR_WECHAT_APP_ID", true);
        }

        if (!MApplication.wxApi.isWXAppInstalled()) {
            AppUtils.showToast(loginContext, "您手机尚未安装微信，请安装后再登录");
            return;
        }

        MApplication.wxApi.registerApp("YOUR_WECHAT_APP_ID");
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
        // A fixed state value sent along with the auth request.
        req.state = "wechat_sdk_xb_live_state";
        MApplication.wxApi.sendReq(req);

    }
}
