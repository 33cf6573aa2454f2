/*
 * Wraps an AnimatedDrawableBackend so its size, frame count, loop count and per-frame durations
 * can be read through the FrameInfo interface.
 */
package animation.frames;

import animation.FrameInfo;
import com.facebook.imagepipeline.animated.base.AnimatedDrawableBackend;

/**
 * Adapts AnimatedDrawableBackend to look like FrameInfo.
 */
public class AnimatedImageAdapter implements FrameInfo {
    private final AnimatedDrawableBackend source;

    public AnimatedImageAdapter(AnimatedDrawableBackend source) {
        this.source = source;
    }

    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public int getFrameCount() {
        return source.getFrameCount();
    }

    @Override
    public int getLoopCount() {
        return source.getLoopCount();
    }

    /**
     * Durations come from getDurationMsForFrame, so the value is in milliseconds for the given
     * frame index.
     */
    @Override
    public int getFrameDuration(int frameNumber) {
        return source.getDurationMsForFrame(frameNumber);
    }
}
