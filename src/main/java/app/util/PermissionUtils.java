/*
 * Checks that camera and external storage read and write permissions are all granted and, if any
 * is missing, requests all three at once with request code 5, whose outcome arrives in the
 * activity's onRequestPermissionsResult.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionUtils {

    private static final String[] REQUIRED_PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };


    // 请求打开摄像头等权限
    public static boolean checkAndRequestPermissions(Activity context) {
        if (hasPermissions(context)) {
            return true;
        } else {
            // Returns false while the request is pending; the caller continues from the result
            // callback with code 5.
            ActivityCompat.requestPermissions(context, REQUIRED_PERMISSIONS, 5);
            return false;
        }
    }

    // 检查权限
    public static boolean hasPermissions(Activity context) {
        // Runtime grants exist only from API 23; older versions grant at install, so true is
        // returned.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            String[] permissions=REQUIRED_PERMISSIONS;
            int count=permissions.length;
            for (int i=0;i<count;i++){
                String permission=permissions[i];
                if (ContextCompat.checkSelfPermission(context,permission) !=PackageManager.PERMISSION_GRANTED){
                    return false;
                }
            }
            return true;
        }

        return true;
    }

}
