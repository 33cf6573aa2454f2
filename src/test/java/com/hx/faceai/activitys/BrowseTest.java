/*
 * Checks MainActivity's ViewPager of video grids loaded from StubServer, and that a grid click
 * opens ShowVideoActivity with the tapped Video. It also checks MApplication's head-first avatar
 * ordering and AppUtils.isLoggedIn. The page helper finds a pager fragment by its
 * "android:switcher:" tag and treats the fragment's root view as the GridView.
 */
package com.hx.faceai.activitys;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.hx.faceai.MApplication;
import com.hx.faceai.R;
import com.hx.faceai.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

import app.util.AppUtils;
import model.Avatar;
import model.UserInfo;
import model.Video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BrowseTest extends ServerTest {

    /**
     * The tag joins the pager id and the position. findFragmentByTag returns null for a page the
     * pager has not created yet.
     */
    private static GridView page(MainActivity a, int position) {
        return (GridView) a.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position).getView();
    }

    @Test
    public void tabPagesListTheirVideosAndOpenOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfo user = login(activity, "t4browse" + System.nanoTime());
        // The saved user is given 99 coins locally. The wait below passes only once the new
        // MainActivity has replaced it with the server's value, 0.
        user.setCoins(99);
        AppUtils.saveObject(activity, user, "user");
        // This second activity is built after login, so its startup sees the uid. The lambdas need
        // the effectively final copy a, because activity is reassigned.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity a = activity;
        waitFor(() -> ((UserInfo) AppUtils.getPrefObject(a, "user")).getCoins() == 0);
        // Only two fragments exist, the current page and its neighbour. Page 1's grid lists two
        // videos.
        waitFor(() -> a.getSupportFragmentManager().getFragments().size() == 2 && page(a, 1).getCount() == 2);
        assertEquals("鬼畜表情", ((Video) page(a, 1).getItemAtPosition(0)).getTitle());
        GridView grid = page(a, 0);
        // Waiting on child count, not item count, waits for the grid to lay out its rows, so
        // getChildAt can read them.
        waitFor(() -> grid.getChildCount() == 3);
        assertEquals("电影片段", ((TextView) grid.getChildAt(2).findViewById(R.id.item_title)).getText());
        // A click at position 1 must start ShowVideoActivity with that item's Video as the "video"
        // extra.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowVideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("明星同款", ((Video) started.getSerializableExtra("video")).getTitle());
    }

    @Test
    public void sortedItemsPutTheHeadFirstAndLoginFollowsUid() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        MApplication app = MApplication.getInstance();
        // getSortedItems reads the head_id pref through the context set here.
        app.setContext(activity);
        ArrayList<Avatar> items = new ArrayList<>();
        for (int id : new int[]{3, 7, 9}) {
            Avatar avatar = new Avatar();
            avatar.setId(id);
            items.add(avatar);
        }
        app.setItems(items);
        // With an empty head_id the order stays 3, 7, 9. With head_id "7", avatar 7 moves to the
        // front and the others keep their order: 7, 3, 9.
        AppUtils.putPref(activity, "head_id", "");
        assertEquals(9, app.getSortedItems().get(2).getId());
        AppUtils.putPref(activity, "head_id", "7");
        assertEquals(7, app.getSortedItems().get(0).getId());
        assertEquals(3, app.getSortedItems().get(1).getId());
        // After switching to the application context, getSortedItems returns an empty list.
        app.setContext(activity.getApplicationContext());
        assertTrue(app.getSortedItems().isEmpty());

        // Empty and "0" both count as logged out, while a positive id such as "12" counts as
        // logged in.
        AppUtils.putPref(activity, "uid", "");
        assertFalse(AppUtils.isLoggedIn(activity));
        AppUtils.putPref(activity, "uid", "0");
        assertFalse(AppUtils.isLoggedIn(activity));
        AppUtils.putPref(activity, "uid", "12");
        assertTrue(AppUtils.isLoggedIn(activity));
    }
}
