/*
 * Static helpers shared by the app's screens: MessageDialog prompts, a full-window loading popup
 * with window dimming, custom toasts, Fresco loading for avatars, local images and video previews,
 * media-scanner registration, and small conversions such as dp to pixels, MD5 hex and second-based
 * timestamps. Two preference stores are in use. putPref and getPrefString keep plain strings in
 * the "faceai" file. saveObject and getPrefObject keep Base64 Java-serialized objects in the
 * default preferences, and the user checks read the "user" object from there. showLoading and
 * dismissLoading share the static loadingPopup and work as a pair on the same activity.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.hx.faceai.MApplication;
import com.hx.faceai.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.api.Callback;
import app.merge.popup.DialogListener;
import app.merge.popup.MessageDialog;
import model.UserInfo;

import picker.ImagePicker;

public class AppUtils {

    /**
     * Holds the popup from the latest showLoading call; a second showLoading replaces the
     * reference, so only the newest popup can be dismissed by dismissLoading.
     */
    private static PopupWindow loadingPopup;
    /**
     * Millisecond time of the last click that isFastClick accepted; it is static, so one window is
     * shared by every caller and button.
     */
    private static long lastClickTime = 0L;

    /**
     * The callback receives true only on confirm and is skipped when null; cancel reports nothing
     * to the caller.
     */
    public static void showConfirmDialog(Context context, String title, String message, final Callback callback) {
        final MessageDialog dialog = new MessageDialog(context, true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        DialogListener listener = new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                if (callback != null) {
                    callback.onResult(true);
                }
            }

            @Override
            public void onCancel() {
            }
        };
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * Adding 0.5 before the truncating cast rounds non-negative results to nearest: 3 dp at
     * density 2.5 gives 7.5 + 0.5 = 8.0, so 8 pixels.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * Returns the digest as 32 lowercase hex characters; the input bytes come from getBytes() with
     * the platform default charset.
     */
    public static String md5(String string) throws NoSuchAlgorithmException {

        MessageDigest md5 = MessageDigest.getInstance("MD5");

        md5.update(string.getBytes());
        byte[] b = md5.digest();
        int i;
        StringBuffer buf = new StringBuffer("");
        for (int offset = 0; offset < b.length; offset++) {
            // Java bytes are signed, so adding 256 maps e.g. -1 to 255 and toHexString gives "ff"
            // rather than a sign-extended value.
            i = b[offset];
            if (i < 0) {
                i += 256;
            }
            // Values below 16 have one hex digit, so a leading zero keeps two characters per byte:
            // 10 becomes "0a".
            if (i < 16) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(i));
        }
        return buf.toString();
    }

    /**
     * A missing key yields an empty string, never null, which getUid relies on.
     */
    public static String getPrefString(Activity act, String key) {
        SharedPreferences share = act.getSharedPreferences("faceai", Activity.MODE_PRIVATE);
        return share.getString(key, "");
    }

    /**
     * Reverses saveObject from the default preferences, not the "faceai" file. An empty value, bad
     * Base64 or any deserialization error all give null, and callers cast the result themselves.
     */
    public static Object getPrefObject(Context context, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            String base64 = sharedPreferences.getString(key, "");
            if(base64==null || base64.equals("")){
                return null;
            }
            byte[] base64Bytes = Base64.decode(base64.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bais = new ByteArrayInputStream(base64Bytes);
            ObjectInputStream ois = new ObjectInputStream(bais);
            Object object = ois.readObject();
            bais.close();
            ois.close();
            return object;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps the first 10 digits of the millisecond count, i.e. whole seconds while that count has
     * 13 digits: 1234567890123 becomes "1234567890".
     */
    public static String getTimestamp() {
        String timestamp = System.currentTimeMillis() + "";
        timestamp = timestamp.substring(0, 10);
        return timestamp;
    }

    /**
     * An absent uid gives 0; a non-numeric stored value throws NumberFormatException to the
     * caller.
     */
    public static int getUid(Activity activity) {
        String uid = getPrefString(activity, "uid");
        if (uid.equals("")) {
            return 0;
        }
        return Integer.parseInt(uid);
    }

    /**
     * True only when a UserInfo saved under "user" has a positive balance; nothing stored or
     * another stored type (ClassCastException caught) gives false.
     */
    public static boolean hasUserBalance(Context context) {
        try {
            Object obj = AppUtils.getPrefObject(context, "user");
            if (obj == null) {
                return false;
            }
            UserInfo user = (UserInfo) obj;
            return user.getBalance() > 0 ? true : false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Since getUid returns 0 when no uid is stored, a missing uid counts as logged out.
     */
    public static boolean isLoggedIn(Activity activity) {
        return (getUid(activity) > 0);
    }


    /**
     * Returns true within 1000 ms of the last accepted click without moving the window, so rapid
     * taps stay rejected until a full second passes. Accepted at 0, a call at 600 ms is fast; one
     * at 1000 ms is accepted and becomes the new reference. A negative gap, from a clock set back,
     * counts as a new click.
     */
    public static boolean isFastClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 <= timeD && timeD < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * True at the first network in the CONNECTED state; no ConnectivityManager or an empty list
     * gives false. Each examined network's state and type are printed until a connected one is
     * found.
     */
    public static boolean isNetworkConnected(Activity act) {
        ConnectivityManager cm = (ConnectivityManager) act.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null && info.length > 0) {
                for (int i = 0; i < info.length; i++) {
                    System.out.println(i + "===状态===" + info[i].getState());
                    System.out.println(i + "===类型===" + info[i].getTypeName());
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * False when nothing is stored under "user" or the stored object is not a UserInfo.
     */
    public static boolean isVipUser(Context context) {
        try {
            Object obj = AppUtils.getPrefObject(context, "user");
            if (obj == null) {
                return false;
            }
            UserInfo user = (UserInfo) obj;
            return user.isVip();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Confirm reports true and cancel false, each after dismissing, so callback must not be null;
     * okLbl sets the confirm button text.
     */
    public static void showTwoButtonDialog(Context context, String title, String message, String okLbl, final Callback callback) {
        final MessageDialog dialog = new MessageDialog(context, false);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setOkText(okLbl);
        DialogListener listener = new DialogListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                callback.onResult(true);
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
                callback.onResult(false);
            }
        };
        dialog.setListener(listener);
        dialog.show();
    }

    /**
     * Registers one file with the media scanner as video/mp4; the completion result is ignored.
     */
    public static void scanVideoFile(final Context context, final String filePath) {
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, new String[]{"video/mp4"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    public static void scanImageFile(final Context context, final String filePath) {
        MediaScannerConnection.scanFile(context,
                new String[]{filePath}, new String[]{"image/jpeg", "image/png"},
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
    }

    /**
     * Stores val.toString(), so a null val throws; commit writes synchronously and its success
     * flag is dropped.
     */
    public static void putPref(Activity act, String key, Object val) {
        SharedPreferences share = act.getSharedPreferences("faceai", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = share.edit();
        editor.putString(key, val.toString());
        editor.commit();
    }

    /**
     * Stores object as Base64 text of its Java serialization, which getPrefObject reads back. A
     * null object removes the key; an object that cannot be serialized makes writeObject throw and
     * false is returned. Otherwise the commit outcome is returned.
     */
    public static boolean saveObject(Context context, Object object, String key) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (object == null) {
            return sharedPreferences.edit().remove(key).commit();
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        String base64 = new String(Base64.encode(baos.toByteArray(), Base64.DEFAULT));

        try {
            baos.close();
            oos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sharedPreferences.edit().putString(key, base64).commit();
    }


    public static void loadUserAvatar(String avatar, SimpleDraweeView simpleDraweeView) {
        String imageUrl = null;
        // avatar needs at least four characters or substring throws; "http" values are full URLs,
        // anything else is a file name under the current user's folder on the media host.
        if (avatar.substring(0, 4).equals("http")) {
            imageUrl = avatar;
        } else {
            // The view's context must be an Activity, because the uid is read through the
            // Activity-based getPrefString.
            Activity activity = (Activity) simpleDraweeView.getContext();
            String uid = AppUtils.getPrefString(activity, "uid");
            imageUrl = "https://media.sample.example/heads/u" + uid + "/" + avatar + ".jpg";
        }
        // Decoding is downsized to about 200 by 140 pixels, and tap-to-retry lets the user reload
        // after a failed download.
        ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl))
                .setResizeOptions(new ResizeOptions(200, 140))
                .build();
        PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
        controllerBuilder.setImageRequest(imageRequest);
        controllerBuilder.setAutoPlayAnimations(true);
        controllerBuilder.setTapToRetryEnabled(true);
        simpleDraweeView.setController(controllerBuilder.build());
    }

    /**
     * Shows the popup over the content view with txt as its label, then dims the window to 0.3
     * alpha; dismissLoading reverses both.
     */
    public static void showLoading(Activity activity, String txt) {
        LayoutInflater mLayoutInflater = activity.getLayoutInflater();
        View contentView = mLayoutInflater.inflate(R.layout.pop_loading_layout, null, false);
        TextView loadingTxtTv = contentView.findViewById(R.id.loading_txt_tv);
        loadingTxtTv.setText(txt);
        // The popup covers the whole window and takes every touch.
        loadingPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingPopup.setTouchable(true);
        loadingPopup.setOutsideTouchable(false);
        loadingPopup.setBackgroundDrawable(new BitmapDrawable());
        loadingPopup.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.START|Gravity.TOP, 0, 0);
        loadingPopup.update();

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 0.3f;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    /**
     * An empty path shows the sp_all drawable; anything else is loaded as a local file without
     * resizing.
     */
    public static void loadLocalImage(String filePath, SimpleDraweeView simpleDraweeView) {
        if (filePath.equals("")) {
            simpleDraweeView.setImageDrawable(MApplication.getAppInstance().getResources().getDrawable(R.drawable.sp_all));
        } else {
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.fromFile(new File(filePath)))
                    .build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            controllerBuilder.setAutoPlayAnimations(true);
            controllerBuilder.setTapToRetryEnabled(true);
            simpleDraweeView.setController(controllerBuilder.build());
        }
    }

    /**
     * An empty value shows sp_all; otherwise the URL is used as is, as a local file, or as a name
     * under the media host's videos folder, e.g. "clip.mp4" is appended to that folder. Values
     * shorter than four characters make substring throw.
     */
    public static void loadVideoThumb(String fileUrl, SimpleDraweeView simpleDraweeView) {
        if (fileUrl.equals("")) {
            simpleDraweeView.setImageDrawable(MApplication.getAppInstance().getResources().getDrawable(R.drawable.sp_all));
        } else {
            String origiUrl = "";
            if (!fileUrl.equals("")) {
                // http URLs pass through unchanged; paths containing "storage" are local files.
                if(fileUrl.substring(0, 4).equals("http")){
                    origiUrl = fileUrl;
                }else if(fileUrl.indexOf("storage")!=-1){
                    origiUrl = Uri.fromFile(new File(fileUrl)).toString();
                }else {
                    origiUrl = "https://media.sample.example/videos/" + fileUrl;
                }
            }
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(origiUrl))
                    .build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            controllerBuilder.setAutoPlayAnimations(true);
            controllerBuilder.setTapToRetryEnabled(true);
            simpleDraweeView.setController(controllerBuilder.build());
        }
    }

    /**
     * Unlike loadVideoThumb there is no local-file case, so a storage path is also sent to the
     * media host; decoding is downsized to 200 by 140.
     */
    public static void loadVideo(String fileUrl, SimpleDraweeView simpleDraweeView) {
        if (fileUrl.equals("")) {
            simpleDraweeView.setImageDrawable(MApplication.getAppInstance().getResources().getDrawable(R.drawable.sp_all));
        } else {
            String origiUrl = "";
            if (!fileUrl.equals("")) {
                if (fileUrl.substring(0, 4).equals("http")) {
                    origiUrl = fileUrl;
                } else {
                    origiUrl = "https://media.sample.example/videos/" + fileUrl;
                }
            }
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(origiUrl))
                    .setResizeOptions(new ResizeOptions(200, 140))
                    .build();
            PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
            controllerBuilder.setImageRequest(imageRequest);
            controllerBuilder.setAutoPlayAnimations(true);
            controllerBuilder.setTapToRetryEnabled(true);
            simpleDraweeView.setController(controllerBuilder.build());
        }
    }

    /**
     * Works even if showLoading never ran; window alpha and the dim flag are always restored, and
     * the static reference is kept.
     */
    public static void dismissLoading(Activity activity) {
        if (loadingPopup != null) {
            loadingPopup.dismiss();
        }
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = 1.0f;
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }


    /**
     * Formats a seconds string such as getTimestamp returns as "yyyy-MM-dd HH:mm" in the default
     * time zone; it is multiplied by 1000 because Date takes milliseconds, and non-numeric text
     * throws NumberFormatException.
     */
    public static String formatTimestamp(String timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Long timeNumber = new Long(timestamp);
        Date dt1 = new Date(timeNumber * 1000);
        return dateFormat.format(dt1);
    }

    // 显示自定义Toast
    public static void showToast(Context context, String strMsg) {
        // Toast and Handler need a Looper on the calling thread, so a background thread gets one
        // here; a thread that already has one would make prepare throw.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Looper.prepare();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        view.setAlpha(0.6f);
        TextView toastTv = view.findViewById(R.id.toast_tv);
        toastTv.setText(strMsg);
        Toast mToast = new Toast(context);
        mToast.setGravity(Gravity.CENTER, 0, -70);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setView(view);
        mToast.show();

        if (Looper.getMainLooper() != Looper.myLooper()) {
            // Looper.loop runs until this looper quits, which is posted for when the toast, 3.5 s
            // at the longest, is over; then the calling background thread goes on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Looper.myLooper().quit();
                }
            }, 3500);
            Looper.loop();
        }
    }


    /**
     * Allows one more picture while the app-wide sorted list has fewer than 10 items and none
     * after: 3 items give 10 - 3 = 7, reduced to 1; 10 give 0. The result returns to the activity
     * with request code 188. Any failure shows a retry toast.
     */
    public static void openImagePicker(Activity activity) {

        try {
            int selectNum;
            int picsize = 0;
            if (MApplication.getInstance().getSortedItems() != null) {
                picsize = MApplication.getInstance().getSortedItems().size();
            }
            // 未满10张时可再选一张，否则为0
            selectNum = 10 - picsize;
            if (selectNum > 0) {
                selectNum = 1;
            } else {
                selectNum = 0;
            }
            ImagePicker.create(activity)
                    .maxSelectNum(selectNum)
                    .forResult(188);
        } catch (Exception e) {
            e.printStackTrace();
            showToast(activity, "请稍候再试");
        }
    }
}
