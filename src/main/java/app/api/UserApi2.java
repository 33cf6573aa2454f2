package app.api;

import android.app.Activity;
import android.content.Context;

import app.util.AppUtils;

import model.UserInfo;

import org.json.JSONObject;

public class UserApi2 extends ApiRequest {

    public UserApi2(Context context) {
        super(context);
        this.context = context;
    }


    /**
     * Fetches the user and saves it as the "user" object pref before handing it on.
     */
    public void getUserInfo(final Callback listener) {
        this.resultListener = listener;
        this.path = "u/info";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                UserInfo info = parseUser(obj);
                if (info != null) {
                    AppUtils.saveObject(context, info, "user");
                    listener.onResult(info);
                } else {
                    listener.onResult(false);
                }
            }
        });
    }


    public void loginByAccount(String account, String code, final Callback listener) {
        this.params.put("account", account);
        this.params.put("pwd", code);
        postUser("u/login", listener);
    }


    public void loginByWechat(String code, final Callback listener) {
        this.params.put("code", code);
        postUser("u/wx_login", listener);
    }


    public void logout(final Callback listener) {
        postUid("u/logout", listener);
    }


    public void deleteAccount(final Callback listener) {
        postUid("u/del", listener);
    }


    // The reply carries no data; listener gets true from onResponse, or false / the error map.
    private void postUid(String path, final Callback listener) {
        this.resultListener = listener;
        this.path = path;
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(listener);
    }


    private void postUser(String path, final Callback listener) {
        this.resultListener = listener;
        this.path = path;
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                UserInfo info = parseUser(obj);
                listener.onResult(info != null ? info : false);
            }
        });
    }


    // USER json to UserInfo; null when a field is missing.
    private UserInfo parseUser(Object obj) {
        try {
            JSONObject json = (JSONObject) obj;
            UserInfo info = new UserInfo();
            info.setUserId(json.getInt("id"));
            info.setAccount(json.getString("account"));
            info.setCoins(json.getInt("coin"));
            info.setVip(json.getInt("vip") == 1);
            info.setPriceRatio(json.getString("price_ratio"));
            info.setUnitPrice(json.getString("unit_price"));
            info.setMinCoins(json.getInt("min_coin"));
            info.setCost(json.getInt("pic_coin"));
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
