package backend;

import android.graphics.Bitmap;

import com.facebook.common.references.CloseableReference;

import javax.annotation.Nullable;

/**
 * Frames already rendered; handed in by the library's caller.
 */
public interface BitmapFrameCache {

    /** The frame's bitmap (the caller closes it), or null when it is not cached. */
    @Nullable
    CloseableReference<Bitmap> getCachedFrame(int frameNumber);
}
