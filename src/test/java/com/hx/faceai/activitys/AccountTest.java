/*
 * Drives the login paths through LoginDialog, WXEntryActivity and the agreement links.
 * agreedDialog shows the dialog with the agreement ticked. send taps the phone row, which submits
 * the account form once that form is open. A successful login is checked through StubServer's uid
 * for the account and through the "uid" and "user" prefs. The WeChat path is entered by calling
 * WXEntryActivity.onResp directly, since no WeChat app exists here.
 */
package com.hx.faceai.activitys;

import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hx.faceai.R;
import com.hx.faceai.ServerTest;
import com.hx.faceai.base.WebActivity;
import com.hx.faceai.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import app.api.Callback;
import app.merge.popup.LoginDialog;
import app.util.AppUtils;
import model.UserInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends ServerTest {

    /**
     * ShadowDialog.getLatestDialog returns the dialog just shown. Ticking the box makes its rows
     * act instead of toasting the privacy warning.
     */
    private static Dialog agreedDialog(MainActivity activity) {
        LoginDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.agree_ckb)).setChecked(true);
        return dialog;
    }

    private static void send(Dialog dialog) {
        // Zeroing lastClickTime lets back-to-back taps pass AppUtils.isFastClick's one-second
        // guard.
        ReflectionHelpers.setStaticField(AppUtils.class, "lastClickTime", 0L);
        dialog.findViewById(R.id.login_phone).performClick();
    }

    @Test
    public void accountFormChecksItsFieldsThenLogsIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An empty uid counts as logged out (see BrowseTest), so setButton shows the login dialog
        // here. When logged in, it starts the user center instead.
        AppUtils.putPref(activity, "uid", "");
        activity.setButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Without the agreement the tap only toasts, and the account form is never shown, so
        // phone_et is absent.
        dialog.findViewById(R.id.login_phone).performClick();
        assertEquals("请先仔细阅读隐私政策，阅后勾选同意条款", lastToast());
        assertNull(dialog.findViewById(R.id.phone_et));
        ((CheckBox) dialog.findViewById(R.id.agree_ckb)).setChecked(true);
        // With the box ticked, the first tap on this row opens the account form. Later taps on the
        // same row, through send, submit it.
        dialog.findViewById(R.id.login_phone).performClick();
        EditText account = dialog.findViewById(R.id.phone_et), pwd = dialog.findViewById(R.id.code_et);
        send(dialog);
        assertEquals("账号不能为空", lastToast());
        // The nanoTime suffix makes a new account each run, because one StubServer serves the
        // whole JVM. A uid of -1 confirms the account is not created before a password is given.
        String name = "t4acc" + System.nanoTime();
        account.setText(name);
        send(dialog);
        assertEquals("密码不能为空", lastToast());
        assertEquals(-1, server.uid(name));
        pwd.setText("secret");
        send(dialog);
        // The reply comes on a background thread, and the dialog closes only on success, so the
        // prefs are checked after that.
        waitFor(() -> !dialog.isShowing());
        assertEquals("登录成功！", lastToast());
        assertEquals(server.uid(name) + "", AppUtils.getPrefString(activity, "uid"));
        assertEquals(name, ((UserInfo) AppUtils.getPrefObject(activity, "user")).getAccount());

        LoginDialog.show(activity);
        pwd.setText("wrong");
        send(dialog);
        // A failed login empties the password field, which marks that the reply has been handled.
        waitFor(() -> pwd.length() == 0);
        assertEquals("登录失败,稍候重试!", lastToast());
    }

    @Test
    public void wechatRowAndAuthResponseLogIn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        agreedDialog(activity).findViewById(R.id.login_wx).performClick();
        // Robolectric has no WeChat installed, so this row only toasts.
        assertEquals("您手机尚未安装微信，请安装后再登录", lastToast());

        Object[] told = new Object[1];
        // loginCallback is static, so it must be set before onResp for the user to be reported to
        // it.
        WXEntryActivity.loginCallback = new Callback() {
            @Override
            public void onResult(Object obj) {
                told[0] = obj;
            }
        };
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class).create().get();
        SendAuth.Resp resp = new SendAuth.Resp();
        // A unique code makes StubServer create the account "wx_" + code, which is then looked up
        // below.
        resp.code = "c" + System.nanoTime();
        wx.onResp(resp);
        // The activity finishes once the login reply is handled, so the prefs and the callback are
        // filled by then.
        waitFor(wx::isFinishing);
        int uid = server.uid("wx_" + resp.code);
        assertEquals(uid + "", AppUtils.getPrefString(wx, "uid"));
        assertEquals(uid, ((UserInfo) AppUtils.getPrefObject(wx, "user")).getUserId());
        assertEquals(uid, ((UserInfo) told[0]).getUserId());
    }

    @Test
    public void agreementLinksOpenWebActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog dialog = agreedDialog(activity);
        String[][] links = {{"用户协议", "https://legal.example/u/xy"}, {"隐私政策", "https://legal.example/u/ys"}};
        int[] ids = {R.id.xieyi_tv, R.id.yinsi_tv};
        for (int i = 0; i < 2; i++) {
            dialog.findViewById(ids[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent of its own click.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(links[i][0], web.titleTv.getText().toString());
            assertEquals(links[i][1], shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        }
    }
}
