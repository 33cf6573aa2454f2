/*
 * Covers the screens reached from UserCenterActivity. FavActivity lists, removes and refreshes
 * favorites. ConcatActivity sends feedback only when it is long enough. SafeActivity clears the
 * cache and logs out through row 3 or row 1, and row 1 also removes the server account. The grid
 * helpers later, loadMore and item come from WorksTest. Each test logs in on the controller's
 * unstarted activity before setup, so onCreate already sees the uid.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.*;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.ServerTest;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import app.api.ApiRequest;
import app.api.UserApi;
import in.srain.cube.views.ptr.PtrFrameLayout;
import app.util.AppUtils;
import model.*;

import static android.os.Looper.getMainLooper;
import static com.hx.faceai.activitys.WorksTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class SettingsTest extends ServerTest {

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void favoritesPageRemoveAndRefreshOnReturn() throws Exception {
        ActivityController<UserCenterActivity> c = buildActivity(UserCenterActivity.class);
        // Two favorites of kind 1 are added on the server before setup, so the first page load
        // already holds them.
        int uid = login(c.get(), "t6f" + System.nanoTime()).getUserId();
        for (int v : new int[]{1, 2}) call(cb -> new UserApi(c.get()).addFavorite(v, 1, cb));
        UserCenterActivity uc = c.setup().get();
        uc.findViewById(R.id.uc_fav).performClick();
        FavActivity f = buildActivity(FavActivity.class, shadowOf(uc).getNextStartedActivity()).setup().get();
        GridView g = f.findViewById(R.id.fav_gridview);
        later(() -> g.getCount() == 2);
        // The load-more finds nothing more, so the count stays 2.
        loadMore(g);
        assertEquals(2, g.getCount());
        // Newest first: video 2 is item 0.
        item(g, 0).findViewById(R.id.item_del).performClick();
        waitFor(() -> g.getCount() == 1);
        assertEquals("[1]", server.favorites(uid).toString());
        // A click opens the video for result with request code 1, carrying video 1, the only one
        // left.
        g.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult open = shadowOf(f).getNextStartedActivityForResult();
        assertEquals(1, open.requestCode);
        assertEquals(1, ((Video) open.intent.getSerializableExtra("video")).getId());
        // Unfavorited there (the last).
        call(cb -> new UserApi(f).deleteFavorite(1, 1, cb));
        // The result mimics ShowVideoActivity's back result (code 1, "like" false, as WatchTest
        // shows). The server already lacks the favorite, so the reload must come back empty.
        shadowOf(f).receiveResult(open.intent, 1, new Intent().putExtra("like", false));
        // Its empty reply (page back to 0) is in before the next favorite is added.
        later(() -> g.getCount() == 0 && (int) getField(f, "page") == 0);
        // A refresh empties the grid with the list, before its reply (held here) comes.
        call(cb -> new UserApi(f).addFavorite(2, 1, cb));
        PtrFrameLayout pull = f.findViewById(R.id.ptrFrameLayout);
        // A pull refresh picks up the favorite just added on the server.
        pull.autoRefresh();
        later(() -> g.getCount() == 1);
        // The socket is bound but never accepted, so the request waits without a reply. One second
        // of looper time shows that the grid was cleared before any reply.
        try (ServerSocket silent = new ServerSocket(0)) {
            ApiRequest.BASE = "http://127.0.0.1:" + silent.getLocalPort() + "/";
            pull.autoRefresh();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0, g.getCount());
        }
        // Closing the socket at the end of the try makes the pending request fail, and the page
        // counter then goes back to 0.
        waitFor(() -> (int) getField(f, "page") == 0);
    }

    @Test
    public void feedbackTooShortThenSent() {
        ActivityController<ConcatActivity> c = buildActivity(ConcatActivity.class);
        login(c.get(), "t6q" + System.nanoTime());
        ConcatActivity q = c.setup().get();
        ListView list = q.findViewById(R.id.cc_listview);
        EditText et = q.findViewById(R.id.cc_et);
        // The first text is rejected with a toast and nothing is sent. The second is sent, and its
        // success toast arrives only later with the background reply.
        for (String s : new String[]{"声音没有了", "合成后的视频没有声音怎么办"}) {
            et.setText(s);
            q.findViewById(R.id.cc_sbt).performClick();
        }
        assertEquals("描述内容不够详细", lastToast());
        waitFor(() -> list.getCount() == 1);
        assertEquals("问题反馈成功!", lastToast());
        // On success the input is cleared, and the row shows the text with a "yyyy-MM-dd HH:mm"
        // date.
        assertEquals("", et.getText().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("合成后的视频没有声音怎么办", text(row, R.id.item_txt));
        assertTrue(text(row, R.id.item_date).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
    }

    /** Logs in, holds a head, opens the settings from the user center. */
    static SafeActivity safe(String account) {
        // The "head" pref and one extra Avatar in MApplication.items give logout something to
        // clear. The loop below asserts that both are gone.
        ActivityController<UserCenterActivity> c = buildActivity(UserCenterActivity.class);
        login(c.get(), account);
        AppUtils.putPref(c.get(), "head", "h1");
        MApplication.getInstance().items.add(new Avatar());
        c.setup().get().findViewById(R.id.uc_safe).performClick();
        return buildActivity(SafeActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup().get();
    }

    /**
     * A row click opens a confirmation dialog. Its OK button does the action, and idle runs what
     * that action posted.
     */
    static void tap(SafeActivity s, int row) {
        shadowOf((ListView) s.findViewById(R.id.safe_listview)).performItemClick(row);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_ok_tv).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void settingsClearCacheLogoutAndDeleteAccount() throws Exception {
        String account = "t6s" + System.nanoTime();
        // One file of 2048 bytes is written to external storage's "bitmap" folder. Row 0 reports
        // the folder size as 2048 / 1024 = "2.00K".
        File bitmap = new File(Environment.getExternalStorageDirectory(), "bitmap");
        bitmap.mkdirs();
        Files.write(new File(bitmap, "a.jpg").toPath(), new byte[2048]);
        SafeActivity s = safe(account);
        ListView list = s.findViewById(R.id.safe_listview);
        assertEquals("2.00K", text(list.getChildAt(0), R.id.item_value));
        tap(s, 0);
        assertEquals(0, bitmap.list().length);
        assertEquals("暂无", text(list.getChildAt(0), R.id.item_value));
        // Row 3 runs on the screen already open. Row 1 runs on a fresh screen after logging the
        // same account in again. Only row 3 leaves the server account in place. Both clear the
        // prefs and items, finish the screen and start MainActivity.
        for (int row : new int[]{3, 1}) {
            SafeActivity a = row == 3 ? s : safe(account);
            tap(a, row);
            waitFor(a::isFinishing);
            assertEquals(row == 3, server.uid(account) != -1);
            // Both prefs read empty, so their concatenation is "".
            assertEquals("", AppUtils.getPrefString(a, "uid") + AppUtils.getPrefString(a, "head"));
            assertNull(AppUtils.getPrefObject(a, "user"));
            assertTrue(MApplication.getInstance().items.isEmpty());
            assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
