/*
 * Unit checks of AppUtils, CacheUtils and PermissionUtils on a plain Robolectric activity. They
 * cover hashing, time formatting, dp conversion, the fast-click guard, the saved prefs and user,
 * cache sizes and clearing, and the permission request.
 */
package app.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.util.TimeZone;

import model.UserInfo;

import static android.Manifest.permission.*;
import static app.util.AppUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.*;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void md5TimeDpAndFastClick() throws Exception {
        // These are the known MD5 digests of the empty string and of abc, in lower-case hex.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", md5("abc"));
        // The timestamp is in whole seconds, within one of the clock.
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(getTimestamp()), 1);
        TimeZone tz = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+8"));
        String f = formatTimestamp("1700000000");
        // The default zone is restored before the assertion, so a failure cannot leave GMT+8 set
        // for other tests.
        TimeZone.setDefault(tz);
        assertEquals("2023-11-15 06:13", f);
        // At density 1, 1.6 rounds to 2 and 1.4 to 1, giving 2 x 10 + 1 = 21.
        assertEquals(21, dp2px(act, 1.6f) * 10 + dp2px(act, 1.4f)); // density 1: 2, 1
        setStaticField(AppUtils.class, "lastClickTime", 0L);
        // With the last click at 0, the first call passes and records the current time, so an
        // immediate second call is too fast.
        assertFalse(isFastClick());
        assertTrue(isFastClick());
        long t = System.currentTimeMillis() - 900;
        setStaticField(AppUtils.class, "lastClickTime", t);
        // 900 ms ago still counts as fast; 1001 ms ago (t - 101) does not.
        assertTrue(isFastClick());
        assertEquals(t, (long) getStaticField(AppUtils.class, "lastClickTime")); // a rejected click keeps it
        setStaticField(AppUtils.class, "lastClickTime", t - 101);
        assertFalse(isFastClick());
    }

    @Test
    public void aLocalVideoThumbLoadsAsAFile() {
        SimpleDraweeView v = new SimpleDraweeView(act);
        loadVideoThumb("/storage/emulated/0/DCIM/a.jpg", v);
        assertTrue(v.getController().toString().contains("file:///storage/emulated/0/DCIM/a.jpg"));
    }

    @Test
    public void prefsAndSavedUser() {
        assertFalse(isLoggedIn(act));
        putPref(act, "uid", 42);
        // Prefs are stored as strings in the faceai file, so the int 42 reads back as "42".
        assertEquals("42", act.getSharedPreferences("faceai", 0).getString("uid", null));
        assertTrue(getUid(act) == 42 && isLoggedIn(act));

        assertFalse(isVipUser(act) || hasUserBalance(act));
        UserInfo u = new UserInfo();
        u.setVip(true);
        u.setCoins(3);
        saveObject(act, u, "user");
        // Both checks read the saved user object: vip with 3 coins passes both, and non-vip with 0
        // coins fails both.
        assertTrue(isVipUser(act) && hasUserBalance(act));
        u.setVip(false);
        u.setCoins(0);
        saveObject(act, u, "user");
        assertFalse(isVipUser(act) || hasUserBalance(act));
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(act);
        // A value that is not a saved object makes getPrefObject return null; saving null removes
        // the key.
        p.edit().putString("user", "bm90IGFuIG9iamVjdA==").commit();
        assertNull(getPrefObject(act, "user"));
        saveObject(act, null, "user");
        assertFalse(p.contains("user"));
    }

    /**
     * Writes size zero bytes, creating parent folders, and returns the file's folder.
     */
    static File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        new FileOutputStream(f).write(new byte[size]);
        return f.getParentFile();
    }

    @Test
    public void cacheSizeAndClear() throws Exception {
        String s = "";
        for (double v : new double[]{128, 1536, 3 << 20, 3L << 29, 2.0 * (1L << 40)}) s += CacheUtils.formatSize(v) + " ";
        // Units step by 1024 with two decimals, and sizes under 1K still show in K, so 128 bytes
        // is 0.13K.
        assertEquals("0.13K 1.50K 3.00M 1.50G 2.00T ", s);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        file(act.getCacheDir(), "a", 100);
        file(act.getCacheDir(), "d/b", 200);
        file(act.getExternalCacheDir(), "c", 300);
        File bitmap = file(Environment.getExternalStorageDirectory(), "bitmap/e", 424);
        // Subfolders are counted: 100 + 200.
        assertEquals(300, CacheUtils.getFolderSize(act.getCacheDir()));
        // The total adds the cache dir, the external cache dir and the bitmap folder: 100 + 200 +
        // 300 + 424 = 1024 bytes, shown as 1.00K.
        assertEquals("1.00K", CacheUtils.getTotalCacheSize(act));
        CacheUtils.clearCache(act);
        assertEquals("0.00K", CacheUtils.getTotalCacheSize(act));
        // Clearing empties the bitmap folder but keeps the folder itself.
        assertTrue(bitmap.isDirectory());
    }

    @Test
    public void permissionsRequestedUnlessGranted() {
        assertFalse(PermissionUtils.checkAndRequestPermissions(act));
        // Permissions are not yet granted, so the check returns false and makes a request with
        // code 5.
        assertEquals(5, shadowOf(act).getLastRequestedPermission().requestCode);
        shadowOf(act.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        assertTrue(PermissionUtils.checkAndRequestPermissions(act));
    }
}
