package animation.frames;

import animation.FrameInfo;
import animated.AnimatedImage;

/**
 * Adapts AnimatedImage to look like FrameInfo.
 */
public class AnimatedImageAdapter implements FrameInfo {
    private final AnimatedImage source;

    /**
     * Each getter forwards to the wrapped image on every call; nothing is cached in this adapter.
     */
    public AnimatedImageAdapter(AnimatedImage source) {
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

    @Override
    public int getFrameDuration(int frameNumber) {
        return source.getFrameDuration(frameNumber);
    }
}
