/*
 * Payment calls built on ApiRequest. Each method stores its listener as resultListener, sets path,
 * and writes the stored uid pref and its arguments into the shared params map. It then either
 * posts the form or, for the two H5 variants, only builds a signed URL. The wrapper callbacks turn
 * the reply's data into what the caller reads, or into false when parsing throws. context is cast
 * to Activity to read the uid, so the instance must be built with an Activity.
 */
package app.api;

import android.app.Activity;
import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PayApi extends ApiRequest {

    public PayApi(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Makes no request. listener receives the signed pay/wx_h5 URL string produced by buildUrl.
     */
    private void payWxH5(int money, int type, final Callback listener) {
        this.resultListener = listener;
        this.path = "pay/wx_h5";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("money", money + "");
        this.params.put("type", type + "");
        buildUrl(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    listener.onResult(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * Works like payWxH5 but builds the URL for path pay/ali_h5.
     */
    private void payAliH5(int money, int type, final Callback listener) {
        this.resultListener = listener;
        this.path = "pay/ali_h5";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("money", money + "");
        this.params.put("type", type + "");
        buildUrl(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    listener.onResult(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * Any data reply is reported as true without being read. A reply without data reaches the same
     * listener as true through onResponse, and errors arrive as false or as the error map.
     */
    public void getPayResult(final Callback listener) {
        this.resultListener = listener;
        this.path = "pay/rs";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    listener.onResult(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    public void pay(int money, int type, int pay_type, final Callback listener) {
        // pay_type 1 selects payAliH5. Every other value, including 0 and negatives, selects
        // payWxH5.
        if (pay_type == 1) {
            payAliH5(money, type, listener);
        } else {
            payWxH5(money, type, listener);
        }
    }


    /**
     * Turns the pay/info reply into one map that the caller reads by key. Any missing or mistyped
     * field makes the whole result false.
     */
    public void getPayInfo(int pay_type, final Callback listener) {
        this.resultListener = listener;
        this.path = "pay/info";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("type", pay_type + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;
                    HashMap<String, Object> result = new HashMap<>();
                    JSONObject cfg = json.getJSONObject("cfg");

                    ArrayList<Integer> money = new ArrayList<>();
                    ArrayList<Integer> days = new ArrayList<>();
                    HashMap<String, String> nameMap = new HashMap<>();
                    HashMap<String, String> zsMap = new HashMap<>();
                    ArrayList<ArrayList<String>> buys = new ArrayList<>();


                    // Each cfg entry maps an integer key to an integer value. With cfg {"30":300},
                    // money gets 30, days gets 300 and names maps "30" to "300币". Both lists are
                    // filled in the same pass, so money.get(i) pairs with days.get(i). A
                    // non-numeric key makes parseInt throw, and the call reports false.
                    Iterator<String> iterator = cfg.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        days.add(cfg.getInt(key));
                        nameMap.put(key, cfg.getInt(key) + "币");
                        money.add(Integer.parseInt(key));
                    }
                    JSONArray buyJSONarray = json.getJSONArray("buys");

                    // Each buys entry must be an array. Only its first two elements are kept, as
                    // strings, so an entry with fewer than two elements throws and fails the call.
                    for (int i = 0; i < buyJSONarray.length(); i++) {
                        JSONArray buy = buyJSONarray.getJSONArray(i);
                        ArrayList<String> buyA = new ArrayList<>();
                        buyA.add(buy.getString(0));
                        buyA.add(buy.getString(1));
                        buys.add(buyA);
                    }

                    // zs and tips are copied as strings. An empty object or array gives an empty
                    // map or list, not a failure.
                    JSONObject zs_json = json.getJSONObject("zs");
                    iterator = zs_json.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        zsMap.put(key, zs_json.getString(key));
                    }

                    ArrayList<String> tips = new ArrayList<>();
                    JSONArray tipsJSONarray = json.getJSONArray("tips");
                    for (int i = 0; i < tipsJSONarray.length(); i++) {
                        tips.add(tipsJSONarray.getString(i));
                    }
                    result.put("money", money);
                    result.put("days", days);
                    result.put("sec_coin", json.getString("sec_coin"));
                    result.put("pic_coin", json.getString("pic_coin"));

                    result.put("names", nameMap);
                    result.put("buys", buys);
                    result.put("tips", tips);
                    result.put("zs", zsMap);
                    result.put("coin", json.getInt("coin"));
                    // The reply's vip field is exposed under the key epday.
                    result.put("epday", json.getString("vip"));
                    result.put("tj", json.getInt("tj"));

                    listener.onResult(result);

                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


    /**
     * Unlike the H5 variants, this one posts and passes on a PayReq from the WeChat open SDK. Each
     * field is copied from a string in the reply, and a missing field gives false.
     */
    public void payWxApp(int money, int type, final Callback listener) {
        this.resultListener = listener;
        this.path = "pay/wx_app";
        this.params.put("uid", AppUtils.getPrefString((Activity) context, "uid"));
        this.params.put("money", money + "");
        this.params.put("type", type + "");
        post(new Callback() {
            @Override
            public void onResult(Object obj) {
                try {
                    JSONObject json = (JSONObject) obj;

                    PayReq req = new PayReq();
                    req.appId = json.getString("appid");
                    req.partnerId = json.getString("partnerid");
                    req.packageValue = json.getString("package");
                    req.nonceStr = json.getString("noncestr");
                    req.timeStamp = json.getString("timestamp");
                    req.sign = json.getString("sign");
                    req.signType = json.getString("signType");
                    req.prepayId = json.getString("prepayid");

                    listener.onResult(req);
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onResult(false);
                }
            }
        });
    }


}
