/*
 * Checks MainActivity's tab row in two cases. With StubServer answering, there is one tab per
 * server category, in server order. With nothing listening at the base, there is a single fallback
 * tab and the title shows the app name.
 */
package com.hx.faceai;

import android.support.design.widget.TabLayout;

import com.hx.faceai.activitys.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import app.api.ApiRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends ServerTest {

    /**
     * Appends each tab text plus a space, then trims the last space, so three tabs give "A B C".
     */
    private static String tabs(TabLayout tabLayout) {
        String names = "";
        for (int i = 0; i < tabLayout.getTabCount(); i++) names += tabLayout.getTabAt(i).getText() + " ";
        return names.trim();
    }

    @Test
    public void startsWithOneTabPerServerCategory() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        waitFor(() -> tabLayout.getTabCount() == 3);
        assertEquals("热门 搞笑 古风", tabs(tabLayout));
        // The singleton must be the very application object Robolectric attached to the activity.
        assertTrue(MApplication.getInstance() == activity.getApplication());
    }

    @Test
    public void startsWithTheFallbackTabWhenNoServerAnswers() {
        // Nothing listens on loopback port 1, so the category request fails. The assignment
        // overrides @Before for this test only, because the next test's @Before resets BASE.
        ApiRequest.BASE = "http://127.0.0.1:1/";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabLayout tabLayout = activity.findViewById(R.id.tabs);
        waitFor(() -> tabLayout.getTabCount() > 0);
        assertEquals(activity.getString(R.string.app_name), activity.titleTv.getText().toString());
        assertEquals("热门", tabs(tabLayout));
    }
}
