/*
 * Tests UserCenterActivity and ShowVideoActivity against StubServer. The user center shows the
 * account and coins, opens one screen per row, shows the VIP purchase dialog and refreshes coins
 * after a payment result. open builds ShowVideoActivity from a Video carrying only an id and waits
 * for the coin label, which appears once the details are reloaded from the server.
 * progressEndsWithTheScreen is shared with WorksTest to check that progress threads stop when the
 * screen is destroyed.
 */
package com.hx.faceai.activitys;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.TextView;
import android.widget.VideoView;

import com.hx.faceai.R;
import com.hx.faceai.ServerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils;
import model.UserInfo;
import model.Video;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class WatchTest extends ServerTest {

    @Test
    public void userCenterShowsCoinsAndOpensItsRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserInfo user = login(main, "t4uc" + System.nanoTime());
        // Now logged in, so setButton starts UserCenterActivity rather than showing the login
        // dialog.
        main.setButton.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class, intent).setup().get();
        TextView coins = uc.findViewById(R.id.uc_coins);
        waitFor(() -> coins.length() > 0);
        assertEquals(user.getAccount(), ((TextView) uc.findViewById(R.id.uc_account)).getText().toString());
        assertEquals("金币：0", coins.getText().toString());
        // The rows and screens arrays are parallel. Each click is checked by popping the next
        // started activity.
        int[] rows = {R.id.uc_works, R.id.uc_fav, R.id.uc_feedback, R.id.uc_safe};
        Class<?>[] screens = {OutpsActivity.class, FavActivity.class, ConcatActivity.class, SafeActivity.class};
        for (int i = 0; i < rows.length; i++) {
            uc.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(uc).getNextStartedActivity().getComponent().getClassName());
        }
        uc.findViewById(R.id.uc_vip).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.buy_gridview));
        // StubServer is told the user paid for 60 coins. onPaymentResult(true) then makes the
        // center refetch until the label reads 60.
        server.markPaid(user.getUserId(), 60, false);
        uc.onPaymentResult(true);
        waitFor(() -> coins.getText().toString().equals("金币：60"));
    }

    private static ShowVideoActivity open(int id) {
        Video video = new Video();
        video.setId(id);
        // The empty title and cover leave only the server reload to fill the screen.
        video.setTitle("");
        video.setCover("");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowVideoActivity.class).putExtra("video", video);
        ShowVideoActivity activity = Robolectric.buildActivity(ShowVideoActivity.class, intent).setup().get();
        TextView coin = activity.findViewById(R.id.asv_coin_tv);
        waitFor(() -> coin.length() > 0);
        return activity;
    }

    @Test
    public void videoIsReloadedShownAndPlayed() throws Exception {
        ShowVideoActivity activity = open(3);
        assertEquals("15币", ((TextView) activity.findViewById(R.id.asv_coin_tv)).getText().toString());
        VideoView player = activity.findViewById(R.id.play_videoplayer);
        assertEquals(server.base() + "media/v3.mp4", shadowOf(player).getVideoPath());
        // The starting play state is read, not assumed. The two taps must invert it and then
        // restore it.
        boolean playing = player.isPlaying();
        tap(player);
        assertEquals(!playing, player.isPlaying());
        tap(player);
        assertEquals(playing, player.isPlaying());
        // A second screen is built from the same intent, so the progress check runs on a screen
        // that playback taps have not touched.
        progressEndsWithTheScreen(Robolectric.buildActivity(ShowVideoActivity.class, activity.getIntent()).setup());
    }

    /** Prepared twice (as when its surface comes back), then closed: each progress thread ends. */
    static void progressEndsWithTheScreen(ActivityController<? extends Activity> c) throws Exception {
        VideoView player = c.get().findViewById(R.id.play_videoplayer);
        // The prepared listener is set only after the video is loaded, so the wait keeps
        // onPrepared from being called too early.
        waitFor(() -> shadowOf(player).getOnPreparedListener() != null);
        shadowOf(player).setDuration(1000);
        // Giving every source an empty MediaInfo lets prepare succeed under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(shadowOf(player).getVideoPath());
        mp.prepare();
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            shadowOf(player).getOnPreparedListener().onPrepared(mp);
            // Each onPrepared call replaces progressThread, so reading the field after each call
            // collects both threads.
            threads.add(ReflectionHelpers.getField(c.get(), "progressThread"));
        }
        // Every collected thread must have ended within 5 s of destroy, including the one started
        // first.
        c.pause().stop().destroy();
        for (Thread t : threads) {
            t.join(5000);
            assertFalse(t.isAlive());
        }
    }

    private static int icon(ShowVideoActivity activity) {
        // Index 2 of getCompoundDrawables is the right-hand drawable. Its resource id shows the
        // favorite state.
        return shadowOf(activity.setTv.getCompoundDrawables()[2]).getCreatedFromResId();
    }

    @Test
    public void favoriteTogglesOnServerAndIsReturned() {
        ShowVideoActivity activity = open(2);
        // While logged out, the favorite tap shows the login dialog instead of calling the server.
        AppUtils.putPref(activity, "uid", "");
        tap(activity.setTv);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.login_wx));
        int uid = login(activity, "t4fav" + System.nanoTime()).getUserId();
        tap(activity.setTv);
        waitFor(() -> icon(activity) == R.drawable.favri_sel);
        assertEquals("已收藏", lastToast());
        assertEquals("[2]", server.favorites(uid).toString());
        activity.findViewById(R.id.title_back).performClick();
        // Back returns result code 1 with "like" true. FavActivity reacts to this result (see
        // SettingsTest).
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("like", false));
        tap(activity.setTv);
        waitFor(() -> icon(activity) == R.drawable.favri);
        assertEquals("取消收藏", lastToast());
        assertTrue(server.favorites(uid).isEmpty());
    }
}
