package animated;

import android.graphics.Canvas;
import android.graphics.Rect;

import javax.annotation.Nullable;

/**
 * A decoded animated image; handed in by the library's caller.
 */
public interface AnimatedImage {

    int getWidth();

    int getHeight();

    int getFrameCount();

    /** 0 means endless. */
    int getLoopCount();

    int getFrameDuration(int frameNumber);

    /** The image to draw in the bounds: this one when it fits them, else another. */
    AnimatedImage forBounds(@Nullable Rect bounds);

    /** Draws the frame over what the canvas holds (frames may draw only the part that changes). */
    void renderFrame(int frameNumber, Canvas canvas);
}
