/*
 * Tests the works screens: MergingActivity plays and saves a finished video, OutPicsActivity shows
 * and saves a picture, and OutpsActivity lists works with paging, delete mode and video and
 * picture tabs. It also checks the permission result codes of the save action. works seeds
 * StubServer through the app's own APIs. later, item and loadMore drive the grids and are reused
 * by SettingsTest. save taps save, grants the permissions and returns the file the media scanner
 * saw. The titles field gathers every text shown on setTv during a download.
 */
package com.hx.faceai.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.*;
import android.view.*;
import android.widget.*;

import com.facebook.drawee.view.SimpleDraweeView;
import com.hx.faceai.R;
import com.hx.faceai.ServerTest;
import com.hx.faceai.base.BaseActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Callable;

import adapter.PictureAdapter;
import app.api.*;
import app.util.AppUtils;
import model.*;

import static android.Manifest.permission.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

public class WorksTest extends ServerTest {
    /**
     * These are the three permissions passed to onRequestPermissionsResult in
     * permissionResultCodes.
     */
    static final String[] PERMS = {CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    /** As waitFor, with the clock running on (screens load 1 s after a pull). */
    static void later(Callable<Boolean> cond) {
        waitFor(() -> {
            // Advancing the clock 100 ms per poll lets delayed posts run, such as the 1 s load
            // after a pull. A plain idle runs only tasks that are already due.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            return cond.call();
        });
    }

    /** The grid's item pos, scrolled into view. */
    static View item(GridView g, int pos) {
        g.setSelection(pos);
        shadowOf(getMainLooper()).idle();
        // setSelection scrolls, and idle lays out the rows. Child indexes count from the first
        // visible row, so position minus first visible gives the child.
        return g.getChildAt(pos - g.getFirstVisiblePosition());
    }

    /** Scrolls the grid to its end: a load-more starts (footer shown); waits till done. */
    static void loadMore(GridView g) {
        item(g, g.getCount() - 1);
        // The idle scroll state at the end is what triggers the load-more. The footer is the grid
        // parent's third child. It is visible while the load runs and becomes GONE once the reply
        // is handled, whether the load succeeded or failed.
        shadowOf(g).getOnScrollListener().onScrollStateChanged(g, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        View footer = ((ViewGroup) g.getParent()).getChildAt(2);
        assertEquals(View.VISIBLE, footer.getVisibility());
        later(() -> footer.getVisibility() == View.GONE);
    }

    /** Logs in a VIP (free merges) with a head, n video works and, if pic, a 40 kB picture (url returned). */
    static String works(Activity a, int n, boolean pic) throws Exception {
        // markPaid with 0 coins and true marks the user as VIP, so the merges cost nothing. A
        // 40000-byte file is uploaded as the head used by every merge.
        server.markPaid(login(a, "t6w" + System.nanoTime()).getUserId(), 0, true);
        File f = new File(a.getCacheDir(), "f.jpg");
        Files.write(f.toPath(), new byte[40000]);
        Avatar head = (Avatar) call(cb -> new UserApi(a).uploadAvatar(f.getPath(), cb));
        String[] pid = {null};
        // Only the last merge id is kept in pid, so only the newest work gets polled.
        for (int i = 0; i < n; i++) pid[0] = (String) call(cb -> new VideoApi(a).mergeVideo(1, head.getId(), cb));
        // 2 polls finish the newest (listed first).
        for (int i = 0; i < 2 && n > 0; i++) call(cb -> new VideoApi(a).getVideoResult(pid[0], cb));
        // The same 40000-byte file is merged as a picture, which is why saved pictures are 40000
        // bytes.
        return pic ? (String) call(cb -> new VideoApi(a).mergePicture(f, head.getId(), cb)) : null;
    }

    /**
     * JUnit creates a new instance for each test, so titles starts empty every time.
     */
    List<String> titles = new ArrayList<>();

    /** Taps save, grants the permissions asked (request 5); gives the file downloaded and scanned. */
    File save(BaseActivity a) {
        // The watcher records each text setTv shows, which is the download's percent progress.
        a.setTv.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int j, int k) {}

            public void onTextChanged(CharSequence s, int i, int j, int k) {
                titles.add(s.toString());
            }

            public void afterTextChanged(Editable s) {}
        });
        a.findViewById(R.id.asv_play_tv).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Save asks for permissions with request code 5. The grant results from new int[3] are all
        // 0, which means granted.
        assertEquals(5, asked.requestCode);
        shadowOf(a.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(5, asked.requestedPermissions, new int[3]);
        waitFor(() -> "作品下载成功！".equals(lastToast()));
        // The last recorded text is "100%", so the joined list ends with "100%,".
        assertTrue(String.join(",", titles).endsWith("100%,"));
        // ShadowMediaScannerConnection records the scanned paths. The only one is the downloaded
        // file, placed in external storage's DCIM folder.
        File f = new File(ShadowMediaScannerConnection.getSavedPaths().iterator().next());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "DCIM"), f.getParentFile());
        return f;
    }

    /**
     * The task points at StubServer's media files, so the screen plays a finished video without
     * polling.
     */
    static MergingActivity video() {
        MergeTaskInfo t = new MergeTaskInfo();
        t.setTitle("街头热舞");
        t.setUrl(server.base() + "media/v1.mp4");
        t.setCover(server.base() + "media/c1.png");
        return buildActivity(MergingActivity.class, new Intent().putExtra("video", t)).setup().get();
    }

    @Test
    public void finishedVideoPlaysOpensAndSaves() throws Exception {
        MergingActivity m = video();
        String url = server.base() + "media/v1.mp4";
        assertEquals(url, shadowOf((VideoView) m.findViewById(R.id.play_videoplayer)).getVideoPath());
        m.findViewById(R.id.asv_look_web).performClick();
        Intent web = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(url, web.getDataString());
        File f = save(m);
        assertEquals("街头热舞.mp4", f.getName());
        // The file is named after the task title, and its length is the 8-byte media served for
        // v1.mp4.
        assertEquals(8, f.length());
        WatchTest.progressEndsWithTheScreen(buildActivity(MergingActivity.class, m.getIntent()).setup());
    }

    @Test
    public void finishedPictureShowsOpensAndSaves() throws Exception {
        ActivityController<OutPicsActivity> c = buildActivity(OutPicsActivity.class);
        String url = works(c.get(), 0, true);
        // The url is passed without the server base. The cover controller must still hold the full
        // url, so the activity adds the base back.
        c.get().setIntent(new Intent().putExtra("url", url.substring(server.base().length())));
        OutPicsActivity p = c.setup().get();
        assertTrue(((SimpleDraweeView) p.findViewById(R.id.asv_cover_imv)).getController().toString().contains(url));
        p.findViewById(R.id.asv_look_web).performClick();
        assertEquals(url, shadowOf(p).getNextStartedActivity().getDataString());
        File f = save(p);
        // Progress starts at one or two digits, and the picture is saved under a 10-digit name
        // with .jpg.
        assertTrue(titles.get(0).matches("\\d\\d?%"));
        assertTrue(f.getName().matches("\\d{10}\\.jpg"));
        assertEquals(40000, f.length());
    }

    @Test
    public void worksTabsPageDeleteAndOpen() throws Exception {
        ActivityController<UserCenterActivity> c = buildActivity(UserCenterActivity.class);
        // Eleven video works fill a first page of 10, so one load-more brings the count to 11.
        // There is also one picture.
        String pic = works(c.get(), 11, true);
        UserCenterActivity uc = c.setup().get();
        uc.findViewById(R.id.uc_works).performClick();
        OutpsActivity w = buildActivity(OutpsActivity.class, shadowOf(uc).getNextStartedActivity()).setup().get();
        GridView g = w.findViewById(R.id.outs_gridview);
        later(() -> g.getCount() == 10);
        loadMore(g);
        assertEquals(11, g.getCount());
        // Item 0 is the newest work, the one polled to finish, so it opens MergingActivity with
        // v1.mp4 as its path.
        g.performItemClick(null, 0, 0);
        Intent open = shadowOf(w).getNextStartedActivity();
        assertEquals(MergingActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(server.base() + "media/v1.mp4", ((MergeTaskInfo) open.getSerializableExtra("video")).getPath());
        // setTv toggles delete mode. Deleting item 10 leaves 10 orders on the server.
        w.setTv.performClick();
        item(g, 10).findViewById(R.id.item_del).performClick();
        waitFor(() -> g.getCount() == 10);
        assertEquals(10, server.orders(AppUtils.getUid(w)).size());
        w.findViewById(R.id.outs_pic_tv).performClick();
        // The picture tab swaps the grid's adapter to PictureAdapter, listing the single picture.
        waitFor(() -> g.getAdapter() instanceof PictureAdapter && g.getCount() == 1);
        g.performItemClick(null, 0, 0);
        assertEquals(pic, shadowOf(w).getNextStartedActivity().getStringExtra("url"));
        w.setTv.performClick();
        item(g, 0).findViewById(R.id.item_del).performClick();
        waitFor(() -> g.getCount() == 0);
        // After the delete, page 1 of the server's pictures is empty.
        assertEquals(0, ((List<?>) call(cb -> new UserApi(w).getPictures(1, cb))).size());
    }

    @Test
    public void failedOrEmptyPageRollsBack() throws Exception {
        ActivityController<OutpsActivity> c = buildActivity(OutpsActivity.class);
        works(c.get(), 11, false);
        OutpsActivity w = c.setup().get();
        GridView g = w.findViewById(R.id.outs_gridview);
        later(() -> g.getCount() == 10);
        // Nothing listening: page 2 fails and is asked again.
        ApiRequest.BASE = "http://127.0.0.1:1/";
        loadMore(g);
        assertEquals(1, (int) getField(w, "page"));
        ApiRequest.BASE = server.base();
        loadMore(g);
        assertEquals(11, g.getCount());
        // Page 3 comes back empty, so the count stays 11 and page rolls back to 2.
        loadMore(g);
        assertEquals(11, g.getCount());
        assertEquals(2, (int) getField(w, "page"));
    }

    @Test
    public void onlyFinishedWorksOpen() throws Exception {
        ActivityController<OutpsActivity> c = buildActivity(OutpsActivity.class);
        works(c.get(), 2, false);
        OutpsActivity w = c.setup().get();
        GridView g = w.findViewById(R.id.outs_gridview);
        later(() -> g.getCount() == 2);
        // Item 1 is the older work, which was never polled to finish, so it only toasts.
        g.performItemClick(null, 1, 1);
        assertEquals("作品正在处理，暂时无法查看!", lastToast());
        // Delete mode opens nothing; a tab switch (empty tab shows none) ends it.
        w.setTv.performClick();
        g.performItemClick(null, 0, 0);
        assertNull(shadowOf(w).getNextStartedActivity());
        // The picture tab ends delete mode. Switching back and clicking item 0 then starts an
        // activity again.
        w.findViewById(R.id.outs_pic_tv).performClick();
        waitFor(() -> g.getCount() == 0);
        w.findViewById(R.id.outs_video_tv).performClick();
        waitFor(() -> g.getCount() == 2);
        g.performItemClick(null, 0, 0);
        assertNotNull(shadowOf(w).getNextStartedActivity());
    }

    @Test
    public void permissionResultCodes() throws Exception {
        for (Activity a : new Activity[]{video(), buildActivity(OutPicsActivity.class,
                new Intent().putExtra("url", server.base() + "media/c1.png")).setup().get()}) {
            shadowOf(a.getApplication()).denyPermissions(PERMS);
            // One -1 among the results is enough for the denial toast.
            a.onRequestPermissionsResult(5, PERMS, new int[]{0, -1, 0});
            assertEquals("没有授权，无法访问相册！", lastToast());
            shadowOf(a.getApplication()).grantPermissions(PERMS);
            // A result for request code 4 with every permission granted starts no save.
            a.onRequestPermissionsResult(4, PERMS, new int[3]);
        }
        // The sleep gives any background download time to start, and later runs what it posted.
        // The unchanged toast and the empty DCIM folder show that nothing was saved.
        Thread.sleep(500);
        later(() -> true);
        assertEquals("没有授权，无法访问相册！", lastToast());
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        assertTrue(!dcim.exists() || dcim.list().length == 0);
    }
}
