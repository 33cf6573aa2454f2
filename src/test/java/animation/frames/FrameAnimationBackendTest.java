/*
 * Robolectric tests for FrameAnimationBackend, driven by Image and by a cache that holds only
 * frame 1, painted solid blue. Image is a fake 4x1 backend whose frame n paints the red pixel (n,
 * 0), blended over earlier frames, and records every frame it draws. The first test checks that
 * rendering frame 3 starts from the cached frame, draws only the later frames and matches
 * AnimatedImageCompositor. The second checks that a bitmap that cannot be drawn into gives false
 * plus a warning. The third checks that setBounds switches renderers only when forNewBounds
 * returns another backend.
 */
package animation.frames;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

import com.facebook.common.references.CloseableReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.facebook.fresco.animation.bitmap.BitmapFrameCache;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.BlendOperation;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableFrameInfo.DisposalMethod;
import com.facebook.imagepipeline.animated.base.AnimatedImageResult;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

@RunWith(RobolectricTestRunner.class)
public class FrameAnimationBackendTest {

    /** Frame i paints pixel (i, 0) red, blended over the frames before it; records what it drew. */
    public static class Image implements AnimatedDrawableBackend {
        /**
         * Frame durations in ms; their count is the frame count.
         */
        final int[] durations;
        final int loops;
        /**
         * forNewBounds returns this field, so a test can make a bounds change yield a different
         * backend by reassigning it.
         */
        AnimatedDrawableBackend next = this;
        /**
         * Frame numbers passed to renderFrame, in call order; the tests compare it to see which
         * frames were actually composed.
         */
        final List<Integer> drawn = new ArrayList<>();

        public Image(int loops, int... durations) {
            this.loops = loops;
            this.durations = durations;
        }

        public int getWidth() { return 4; }
        public int getHeight() { return 1; }
        public int getRenderedWidth() { return 4; }
        public int getRenderedHeight() { return 1; }
        public int getFrameCount() { return durations.length; }
        public int getLoopCount() { return loops; }
        public int getDurationMsForFrame(int n) { return durations[n]; }
        public AnimatedDrawableBackend forNewBounds(Rect bounds) { return next; }

        public AnimatedDrawableFrameInfo getFrameInfo(int n) {
            // Frame n sits at x = n, y = 0, is 1x1, blends with the previous frame and is never
            // disposed, so composing frame k needs the frames before it back to a usable start.
            return new AnimatedDrawableFrameInfo(
                n, n, 0, 1, 1, BlendOperation.BLEND_WITH_PREVIOUS, DisposalMethod.DISPOSE_DO_NOT);
        }

        // not used by the backend, the compositor or the adapter
        public AnimatedImageResult getAnimatedImageResult() { return null; }
        public int getDurationMs() { return 0; }
        public int getFrameForTimestampMs(int t) { return 0; }
        public int getTimestampMsForFrame(int n) { return 0; }
        public int getFrameForPreview() { return 0; }
        public int getMemoryUsage() { return 0; }
        public CloseableReference<Bitmap> getPreDecodedFrame(int n) { return null; }
        public boolean hasPreDecodedFrame(int n) { return false; }
        public void dropCaches() { }

        public void renderFrame(int n, Canvas canvas) {
            drawn.add(n);
            Paint p = new Paint();
            p.setColor(Color.RED);
            canvas.drawRect(n, 0, n + 1, 1, p);
        }
    }

    /**
     * Loop count 0 and four frames of 10 ms each.
     */
    private final Image image = new Image(0, 10, 10, 10, 10);
    private final BitmapFrameCache cache = new BitmapFrameCache() {
        public CloseableReference<Bitmap> getCachedFrame(int n) {
            // Only frame 1 is cached, so for frames 2 and 3 the compositor can begin from it
            // instead of drawing from frame 0.
            if (n != 1) return null;
            Bitmap b = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
            // Solid blue marks pixels that came from the cache rather than from a draw call.
            b.eraseColor(Color.BLUE);
            // The bitmap is recycled when the reference is closed.
            return CloseableReference.of(b, Bitmap::recycle);
        }

        // not used by the backend
        public CloseableReference<Bitmap> getFallbackFrame(int n) { return null; }
        public CloseableReference<Bitmap> getBitmapToReuseForFrame(int n, int w, int h) { return null; }
        // Agrees with getCachedFrame: only frame 1 is present.
        public boolean contains(int n) { return n == 1; }
        public int getSizeInBytes() { return 0; }
        public void clear() { }
        public void onFrameRendered(int n, CloseableReference<Bitmap> b, int type) { }
        public void onFramePrepared(int n, CloseableReference<Bitmap> b, int type) { }
        public void setFrameCacheListener(FrameCacheListener l) { }
    };
    private final FrameAnimationBackend backend = new FrameAnimationBackend(cache, image);

    @Test
    public void rendersFromCachedFrameAndLaterFrames() {
        Bitmap out = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        // Tracing frame 3: the cached frame 1 supplies blue pixels 0 and 1, then frames 2 and 3
        // are drawn, turning pixels 2 and 3 red.
        assertTrue(backend.renderFrame(3, out));
        assertEquals(Arrays.asList(2, 3), image.drawn);
        assertEquals(Color.BLUE, out.getPixel(0, 0));
        assertEquals(Color.RED, out.getPixel(2, 0));
        assertEquals(Color.RED, out.getPixel(3, 0));

        // Runs the compositor directly on the same image and cache; its only intermediate result
        // is frame 2, the frame drawn before the target, which matches the backend's path.
        final List<Integer> intermediate = new ArrayList<>();
        new AnimatedImageCompositor(image, new AnimatedImageCompositor.Callback() {
            public CloseableReference<Bitmap> getCachedBitmap(int n) { return cache.getCachedFrame(n); }
            public void onIntermediateResult(int n, Bitmap b) { intermediate.add(n); }
        }).renderFrame(3, out);
        assertEquals(Arrays.asList(2), intermediate);
    }

    @Test
    public void immutableBitmapGivesFalseAndLogs() {
        // copy with isMutable false gives an immutable bitmap, which a Canvas cannot draw into, so
        // rendering must fail.
        Bitmap immutable = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
        assertFalse(backend.renderFrame(0, immutable));
        boolean logged = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Scans every captured log for a warning whose text starts with the failure message
            // for frame 0.
            logged |= item.type == Log.WARN && item.msg.startsWith("Rendering of frame unsuccessful. Frame number: 0");
        }
        assertTrue(logged);
    }

    @Test
    public void setBoundsRebuildsRendererOnlyForAnotherImage() {
        Bitmap out = Bitmap.createBitmap(4, 1, Bitmap.Config.ARGB_8888);
        // At this point next is still the image itself, so the renderer stays and frame 0 is drawn
        // once by image.
        backend.setBounds(new Rect(0, 0, 4, 1));
        backend.renderFrame(0, out);
        assertEquals(Arrays.asList(0), image.drawn);

        // Two frames and loop count 2, so the frame and loop counts show which backend is in use.
        Image other = new Image(2, 10, 10);
        image.next = other;
        // forNewBounds now returns other, so the backend switches: only other draws frame 0, and
        // image.drawn stays [0].
        backend.setBounds(new Rect(0, 0, 2, 1));
        backend.renderFrame(0, out);
        assertEquals(Arrays.asList(0), image.drawn);
        assertEquals(Arrays.asList(0), other.drawn);
        // The counts come from the new backend: 2 frames and 2 loops in place of 4 and 0.
        assertEquals(2, backend.getFrameCount());
        assertEquals(2, backend.getLoopCount());
    }
}
