package backend;

import android.graphics.Bitmap;
import android.graphics.Rect;

import javax.annotation.Nullable;

public interface AnimationBackend {

    int getFrameCount();

    int getLoopCount();

    /** Draws the frame into the bitmap; false when it could not. */
    boolean renderFrame(int frameNumber, Bitmap bitmap);

    void setBounds(@Nullable Rect bounds);
}
