/*
 * Base class for the API calls. A subclass fills the inherited params map and path and chooses its
 * listeners. It then calls post or postFile, which send a signed form to BASE plus path, or
 * buildUrl, which only returns a signed GET URL. Replies come back through onResponse. It passes
 * the payload of a success to dataListener and every other outcome to resultListener.
 */
package app.api;

import android.content.Context;
import android.util.Log;

import app.util.AppUtils;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public class ApiRequest extends RequestSigner implements HttpCallback {

    // The server's base address, ending in "/".
    public static String BASE = System.getProperty("faceai.api", "https://api.videoapp.example/");

    public String path;
    public Context context;
    public Callback dataListener;
    public Callback resultListener;

    public ApiRequest(Context context) {
        this.context = context;
    }

    @Override
    public void onResponse(Object obj) {
        // When the client reports failure with a plain false, the call ends here with false. Any
        // other value that is not a JSONObject fails the cast below and also yields false.
        if (obj instanceof Boolean && !(Boolean) obj) {
            resultListener.onResult(false);
            return;
        }
        try {
            JSONObject info = (JSONObject) obj;
            Object result = info;
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("rs", 0);
            // rs 0 marks a server error. The message is shown as a toast, and resultListener gets
            // a map of rs, eid and msg instead of a Boolean.
            if (info.getInt("rs") == 0) {
                map.put("eid", info.getString("eid"));
                map.put("msg", info.getString("msg"));
                AppUtils.showToast(context, map.get("msg").toString());
                resultListener.onResult(map);
                return;
            }
            Log.i("__base___", info.toString());
            // data is read first as an object, then as an array. optJSONArray gives null when data
            // is absent or is neither, so such a reply ends in resultListener(true).
            try {
                result = info.getJSONObject("data");
            } catch (Exception e) {
                result = info.optJSONArray("data");
            }
            if (result == null) {
                resultListener.onResult(true);
            } else {
                dataListener.onResult(result);
            }
        } catch (Exception e) {
            resultListener.onResult(false);
        }
    }


    public void buildUrl(Callback listener) {
        HashMap<String, String> params = sign(this.params, path);
        String url = BASE + path + "?";
        for (String key : params.keySet()) {
            url += key + "=" + params.get(key) + "&";
        }

        // Drops the trailing "&", or the "?" when there are no params. For example, path a with
        // uid=7 gives BASE + "a?uid=7".
        listener.onResult(url.substring(0, url.length() - 1));
    }


    public void post(Callback listener) {
        HashMap<String, String> map = sign(this.params, path);
        HttpClient.postForm(BASE + path, map, this);
        // onResponse hands the payload to dataListener, which is assigned only after the client
        // call has returned.
        this.dataListener = listener;
    }

    public void postFile(File file, Callback listener) {
        HashMap<String, String> map = sign(this.params, path);
        HttpClient.uploadFile(BASE + path, map, file, this);
        this.dataListener = listener;
    }


}
