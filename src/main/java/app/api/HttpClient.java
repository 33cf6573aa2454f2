/*
 * Runs HttpURLConnection requests: request POSTs either a URL-encoded form or a multipart body
 * with one file and returns the reply parsed as a JSONObject, while download streams a GET into a
 * file with percent updates. Both move bytes through copy and post every callback through a
 * Handler.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Each call runs on its own thread; results reach the callbacks on the main looper.
 */
public class HttpClient {

    /**
     * Callbacks arrive on the main looper: rising percents below 100, then 100 and onComplete, or
     * onError instead.
     */
    public interface DownloadListener {
        void onProgress(int percent);

        void onError(Exception e);

        void onComplete(File file);
    }

    /**
     * Sends the params URL-encoded; the callback gets a JSONObject or false.
     */
    public static void postForm(String url, HashMap<String, String> params, HttpCallback callback) {
        request(url, params, null, callback);
    }

    /** Multipart POST: the params as form fields plus the file as part "file". */
    public static void uploadFile(String url, HashMap<String, String> params, File file, HttpCallback callback) {
        request(url, params, file, callback);
    }

    // The reply as a JSONObject, or Boolean false on any failure.
    private static void request(final String url, final HashMap<String, String> params, final File file, final HttpCallback callback) {
        // Bound to the main looper whatever thread calls, so the callback runs there.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    // The boundary is used only on the multipart path.
                    String boundary = "----faceai" + System.currentTimeMillis();
                    StringBuilder body = new StringBuilder();
                    // Fields go out in HashMap order; on the form path a null value makes
                    // URLEncoder throw, which ends as false.
                    for (String key : params.keySet()) {
                        if (file == null) {
                            // Each pair ends with &, so {a=1, b=2} becomes a=1&b=2& in some order.
                            body.append(URLEncoder.encode(key, "UTF-8")).append("=")
                                    .append(URLEncoder.encode(params.get(key), "UTF-8")).append("&");
                        } else {
                            // Multipart field values are written as they are, without escaping.
                            body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                                    .append(key).append("\"\r\n\r\n").append(params.get(key)).append("\r\n");
                        }
                    }
                    if (file == null) {
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.getOutputStream().write(body.toString().getBytes("UTF-8"));
                    } else {
                        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                        // The file part's headers are appended to the same builder, so fields and
                        // headers go out in one write before the raw file bytes.
                        body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"file\"; filename=\"")
                                .append(file.getName()).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                        OutputStream out = conn.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        InputStream in = new FileInputStream(file);
                        // Total 0 and no listener: no progress is reported for uploads.
                        copy(in, out, 0, null, null);
                        in.close();
                        // The closing boundary, ending in --, follows the file bytes.
                        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    // HttpURLConnection throws here for an error status such as 404, which ends as
                    // false.
                    InputStream in = conn.getInputStream();
                    copy(in, reply, 0, null, null);
                    in.close();
                    // A reply that is not a JSON object throws JSONException and also ends as
                    // false.
                    result = new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }
                // Copied into a final local so the posted Runnable can read it.
                final Object r = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResponse(r);
                    }
                });
            }
        }).start();
    }

    /**
     * Same as download.
     */
    public static void downloadFile(String url, String dir, String name, DownloadListener listener) {
        download(url, dir, name, listener);
    }

    /** GETs url into the file dir + name, reporting percent done, then the file or the error. */
    public static void download(final String url, final String dir, final String name, final DownloadListener listener) {
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    // dir and name are joined without a separator, so dir must end in one: "/a/b/"
                    // + "c.mp4".
                    final File file = new File(dir + name);
                    InputStream in = conn.getInputStream();
                    OutputStream out = new FileOutputStream(file);
                    // getContentLength is -1 when the server sends no length; copy then posts no
                    // progress, and only the final 100 arrives.
                    copy(in, out, conn.getContentLength(), handler, listener);
                    in.close();
                    out.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // 100 is always posted here, since copy never posts it.
                            listener.onProgress(100);
                            listener.onComplete(file);
                        }
                    });
                } catch (final Exception e) {
                    // Any failure, from connecting to writing the file, ends in onError alone.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(e);
                        }
                    });
                }
            }
        }).start();
    }

    // Copies in to out; with a listener and a known total, posts each new percent below 100.
    private static void copy(InputStream in, OutputStream out, long total, Handler handler, final DownloadListener listener) throws java.io.IOException {
        byte[] buf = new byte[8192];
        long done = 0;
        int last = 0;
        int n;
        // Stops at end of stream, where read returns -1.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
            done += n;
            // With total 20000: after 8192 bytes 40, after 16384 81, after 20000 100, which is not
            // posted.
            final int percent = total > 0 ? (int) (done * 100 / total) : 0;
            // percent > last posts each value once and in rising order; the < 100 bound leaves 100
            // to download.
            if (listener != null && percent > last && percent < 100) {
                last = percent;
                // handler must be non-null whenever listener is.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(percent);
                    }
                });
            }
        }
    }
}
