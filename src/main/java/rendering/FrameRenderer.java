package rendering;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;

import com.facebook.common.references.CloseableReference;

import animated.AnimatedImage;

import javax.annotation.Nullable;

/**
 * Renders frame N from the nearest cached frame at or before it and the image's later frames.
 */
public class FrameRenderer {

    public interface FrameRenderListener {

        @Nullable
        CloseableReference<Bitmap> getCachedBitmap(int frameNumber);

        void onIntermediateResult(int frameNumber, Bitmap bitmap);
    }

    private final AnimatedImage image;
    private final FrameRenderListener listener;

    public FrameRenderer(AnimatedImage image, FrameRenderListener listener) {
        this.image = image;
        this.listener = listener;
    }

    /**
     * @throws IllegalStateException when the bitmap cannot be drawn on (e.g. it is immutable)
     */
    public void renderFrame(int frameNumber, Bitmap bitmap) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int start = frameNumber;
        for (; start >= 0; start--) {
            CloseableReference<Bitmap> cached = listener.getCachedBitmap(start);
            if (cached != null) {
                try {
                    canvas.drawBitmap(cached.get(), 0, 0, null);
                } finally {
                    cached.close();
                }
                break;
            }
        }
        // no cached frame: start = -1, so every frame from 0 is drawn
        for (int i = start + 1; i <= frameNumber; i++) {
            image.renderFrame(i, canvas);
            if (i < frameNumber) {
                listener.onIntermediateResult(i, bitmap);
            }
        }
    }
}
