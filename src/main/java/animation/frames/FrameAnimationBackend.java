/*
 * Draws frames of an animated image into caller-supplied bitmaps by handing them to an
 * AnimatedImageCompositor. The compositor asks frameRenderListener for already cached frames,
 * which come from the BitmapFrameCache. Frame and loop counts are read straight from the current
 * image. setBounds may replace both the image and the compositor, so later renders use the new
 * pair.
 */
package animation.frames;

import android.graphics.Bitmap;
import android.graphics.Rect;

import backend.AnimationBackend;
import com.facebook.common.logging.FLog;
import com.facebook.common.references.CloseableReference;
import com.facebook.fresco.animation.bitmap.BitmapFrameCache;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;
import com.facebook.imagepipeline.animated.impl.AnimatedImageCompositor;

import javax.annotation.Nullable;

/**
 * Animation backend using frames.
 */
public class FrameAnimationBackend implements AnimationBackend {

    private static final Class<?> TAG = FrameAnimationBackend.class;

    private final BitmapFrameCache frameCache;
    private AnimatedDrawableBackend image;
    private AnimatedImageCompositor renderer;

    /**
     * Gives the compositor its cached frames: getCachedBitmap looks up the frame in frameCache and
     * may return null when nothing is cached.
     */
    private final AnimatedImageCompositor.Callback frameRenderListener =
        new AnimatedImageCompositor.Callback() {
        @Nullable
        @Override
        public CloseableReference<Bitmap> getCachedBitmap(int frameNumber) {
            return frameCache.getCachedFrame(frameNumber);
        }

        @Override
        public void onIntermediateResult(int frameNumber, Bitmap bitmap) {
        }
    };

    /**
     * The compositor is built from the same image and listener that setBounds uses when it swaps
     * in a new image.
     */
    public FrameAnimationBackend(
        BitmapFrameCache frameCache,
        AnimatedDrawableBackend image) {
        this.frameCache = frameCache;
        this.image = image;
        this.renderer = new AnimatedImageCompositor(image, this.frameRenderListener);
    }

    @Override
    public int getFrameCount() {
        return this.image.getFrameCount();
    }

    @Override
    public int getLoopCount() {
        return this.image.getLoopCount();
    }

    /**
     * Returns true once the compositor has drawn into the bitmap. An IllegalStateException from
     * the compositor is logged with the frame number and turned into false. Any other exception
     * still propagates to the caller.
     */
    @Override
    public boolean renderFrame(int frameNumber, Bitmap bitmap) {
        try {
            this.renderer.renderFrame(frameNumber, bitmap);
            return true;
        } catch (IllegalStateException ise) {
            FLog.w(
                TAG,
                ise,
                "Rendering of frame unsuccessful. Frame number: %d",
                frameNumber);
            return false;
        }
    }

    @Override
    public void setBounds(@Nullable Rect bounds) {
        // The renderer is rebuilt only when forNewBounds returns a different instance, compared by
        // identity; returning the same object keeps the current renderer.
        AnimatedDrawableBackend newImage = image.forNewBounds(bounds);
        if (newImage != image) {
            image = newImage;
            renderer = new AnimatedImageCompositor(image, frameRenderListener);
        }
    }

}
