/*
 * Logs in by account and code: each call builds a UserApi on the caller's context and hands the
 * request to loginByAccount.
 */
package app.merge.popup;

import android.content.Context;

import app.api.Callback;
import app.api.UserApi;

public class AccountLogin {

        /**
         * The callback receives UserApi's login result directly.
         */
        public static void login(Context context,String account,String code,Callback callback){
            UserApi userApi = new UserApi(context);
            userApi.loginByAccount(account,code,callback);
        }

}
