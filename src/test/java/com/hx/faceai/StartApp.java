/*
 * Launches MainActivity under Robolectric, waits until the server's categories have filled the tab
 * strip, prints every visible non-empty text in the window and renders the window into
 * target/screen.png. It uses the API base that ServerTest's @Before points at StubServer, unless
 * the faceai.api system property replaces it. The property is read inside the test, after @Before
 * has run and before the activity is built.
 */
package com.hx.faceai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.hx.faceai.activitys.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import app.api.ApiRequest;

/**
 * The README's start command: MainActivity launched against the stand-in server (or -Dfaceai.api),
 * its texts printed and its window written to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {

    @Test
    public void start() throws Exception {
        // This has to come before the activity is built, because setup starts the category request
        // against whatever BASE holds then.
        if (System.getProperty("faceai.api") != null) ApiRequest.BASE = System.getProperty("faceai.api");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup tabs = activity.findViewById(R.id.tabs);
        // Child 0 of the tabs view is the tab strip. StartTest shows a single fallback tab when no
        // server answers, so more than one child means real categories arrived.
        waitFor(() -> ((ViewGroup) tabs.getChildAt(0)).getChildCount() > 1);
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view. NATIVE graphics mode is what makes
        // draw produce real pixels here.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory, so it must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window written to target/screen.png");
    }

    /**
     * Depth-first walk in child order, so texts print top to bottom of the view tree.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
