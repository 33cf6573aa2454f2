package app.merge.popup;

import android.content.Context;

import app.api.Callback;
import app.api.UserApi2;

public class AccountLogin {

        /**
         * The callback receives UserApi2's login result directly.
         */
        public static void login(Context context,String account,String code,Callback callback){
            UserApi2 userApi2 = new UserApi2(context);
            userApi2.loginByAccount(account,code,callback);
        }

}
