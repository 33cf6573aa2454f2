/*
 * Signs a parameter map for the API by stamping a timestamp and an MD5 signature into it.
 */
package app.api;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class RequestSigner {

    public HashMap<String, String> params = new HashMap<>();

    /**
     * Adds "ts" and "sign" = md5(path + the params' "k=v" sorted by key and joined by "&" + ts).
     * Returns the same map.
     */
    public HashMap<String, String> sign(HashMap<String, String> params, String path) {
        // Dropping an old sign first keeps it out of the signed text when a map is signed again.
        params.remove("sign");
        String ts = AppUtils.getTimestamp();
        params.put("ts", ts);
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        // ts is left out of the sorted pairs because it is appended last; with path /p, {b=2, a=1}
        // and ts T, the signed text is /pa=1&b=2T.
        keys.remove("ts");
        Collections.sort(keys);
        StringBuilder text = new StringBuilder(path);
        for (int i = 0; i < keys.size(); i++) {
            text.append(i == 0 ? "" : "&").append(keys.get(i)).append("=").append(params.get(keys.get(i)));
        }
        // If md5 fails, the map comes back with ts but no sign.
        try {
            params.put("sign", AppUtils.md5(text.append(ts).toString()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
