package app.merge.popup;

import android.content.Context;

import app.api.Callback;
import app.api.PayApi;

/**
 * Routes a payment: pay type 2 goes to payWxApp, and every other pay type goes to pay with the pay
 * type passed along. Both forward the result unchanged to the caller's callback.
 */
public class RequestDispatcher {
    private Context context;
    private int type;

    private int money;
    private int payType;
    private Callback callback;
    public RequestDispatcher(Context c, int type, int payType, int money, Callback callback){
        this.context = c;
        this.type = type;
        this.payType =payType;
        this.callback = callback;
        this.money = money;
    }
    public void execute(){
        if(payType == 2){
            PayApi api = new PayApi(context);
            api.payWxApp(money,type, new Callback() {
                @Override
                public void onResponse(Object obj) {
                    callback.onResponse(obj);
                }
            });
        }else{
            new PayApi(context).pay(money,type,payType, new Callback() {
                @Override
                public void onResponse(Object obj) {
                    callback.onResponse(obj);
                }
            });
        }
    }
}
