/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent both pass their intent to the shared
 * MApplication.wxApi, which calls back onReq or onResp. For a successful SendAuth response, the
 * code is sent to UserApi.loginByWechat. If the result is a UserInfo, the user id is saved as the
 * "uid" preference and the object as "user". loginCallback then receives the result whatever its
 * type, and the screen closes. Any other response closes the screen at once.
 */
package com.hx.faceai.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.hx.faceai.MApplication;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.api.Callback;
import app.api.UserApi;
import app.util.AppUtils;
import model.UserInfo;

/**
 * The WeChat SDK's callback screen: an auth response logs in with its code, as the account login
 * does, then tells loginCallback.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    /**
     * Static, so the screen starting the login can set it before this activity exists; it stays
     * set after being called.
     */
    public static Callback loginCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MApplication.wxApi.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        MApplication.wxApi.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // A response that is not an auth response, or an auth response with an error code, closes
        // the screen without calling loginCallback.
        if (!(resp instanceof SendAuth.Resp) || resp.errCode != BaseResp.ErrCode.ERR_OK) {
            finish();
            return;
        }
        new UserApi(this).loginByWechat(((SendAuth.Resp) resp).code, new Callback() {
            @Override
            public void onResult(Object obj) {
                if (obj instanceof UserInfo) {
                    UserInfo user = (UserInfo) obj;
                    AppUtils.putPref(WXEntryActivity.this, "uid", user.getUserId());
                    AppUtils.saveObject(WXEntryActivity.this, user, "user");
                }
                if (loginCallback != null) {
                    loginCallback.onResult(obj);
                }
                finish();
            }
        });
    }
}
