package app.api;

/**
 * Receives an HTTP reply: a JSONObject, or Boolean false when the request failed.
 */
public interface HttpCallback {
    void onResponse(Object obj);
}
