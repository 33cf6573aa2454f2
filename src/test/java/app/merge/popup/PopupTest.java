package app.merge.popup;

import android.app.*;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.*;
import android.widget.TextView;

import com.hx.faceai.R;
import com.hx.faceai.ServerTest;
import com.hx.faceai.activitys.ShowVideoActivity;

import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.*;
import java.util.HashMap;

import app.api.*;
import app.util.AppUtils;
import model.Video;

import static android.Manifest.permission.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** ShowVideoActivity on video 1 for a new logged-in user with permissions, and its popups. */
public abstract class PopupTest extends ServerTest {
    ShowVideoActivity a;
    Dialog popup;
    int uid;

    void open() {
        MergePopup.reset();
        PictureMergePopup.release();
        ReflectionHelpers.setStaticField(MergePopup.class, "loaded", false);
        ReflectionHelpers.setStaticField(PictureMergePopup.class, "headsLoaded", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        Video v = new Video();
        v.setId(1);
        v.setCover("");
        a = Robolectric.buildActivity(ShowVideoActivity.class, new Intent().putExtra("video", v)).setup().get();
        uid = login(a, "t5p" + System.nanoTime()).getUserId();
        waitFor(() -> a.video.getVideoPath() != null);
        ReflectionHelpers.setField(a, "isPlayerReady", true);
    }

    /** The host's media retriever gets a frame of the video at us microseconds. */
    void frame(long us) {
        ShadowMediaMetadataRetriever.addFrame(a.video.getVideoPath(), new HashMap<>(), us, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
    }

    /** Opens a popup with the activity's button and waits for its head row. */
    void show(int button) {
        tap(a.findViewById(button));
        popup = ShadowDialog.getLatestDialog();
        waitFor(() -> p(R.id.pp_processbar).getVisibility() != View.VISIBLE);
    }

    View p(int id) {
        return popup.findViewById(id);
    }

    ViewGroup row() {
        return (ViewGroup) p(R.id.pop_head_scrollview);
    }

    View head(int i) {
        return ((ViewGroup) row().getChildAt(i)).getChildAt(0);
    }

    static View d(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    static String msg() {
        return ((TextView) d(R.id.dialog_txt)).getText().toString();
    }


    /** The test's own payment on the server, then the saved user refreshed. */
    void pay(int coins) {
        server.markPaid(uid, coins, false);
        call(c -> new UserApi(a).getUserInfo(c));
    }

    /** + in the popup, answered with a small PNG: it comes first in the row and is selected. */
    void upload() throws Exception {
        int n = row().getChildCount();
        tap(p(R.id.pp_add_imv));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        File f = File.createTempFile("head", ".png");
        f.deleteOnExit();
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        waitFor(() -> row().getChildCount() == n + 1);
        assertEquals(AppUtils.getPrefString(a, "head_id"), "" + head(0).getId());
    }
}
