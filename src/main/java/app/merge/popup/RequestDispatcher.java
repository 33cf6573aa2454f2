package app.merge.popup;

import android.content.Context;

import app.api.Callback;
import app.api.PayApi;

/**
 * Routes a payment: type 2 goes to payWxApp, and every other type goes to pay with the type passed
 * along. Both forward the result unchanged to the caller's callback.
 */
public class RequestDispatcher {
    private Context context;
    private int pageIndex;

    private int itemId;
    private int requestType;
    private Callback callback;
    public RequestDispatcher(Context c, int pageIndex, int requestType, int itemId, Callback callback){
        this.context = c;
        this.pageIndex = pageIndex;
        this.requestType =requestType;
        this.callback = callback;
        this.itemId = itemId;
    }
    public void execute(){
        if(requestType == 2){
            PayApi api = new PayApi(context);
            api.payWxApp(itemId,pageIndex, new Callback() {
                @Override
                public void onResponse(Object obj) {
                    callback.onResponse(obj);
                }
            });
        }else{
            new PayApi(context).pay(itemId,pageIndex,requestType, new Callback() {
                @Override
                public void onResponse(Object obj) {
                    callback.onResponse(obj);
                }
            });
        }
    }
}
