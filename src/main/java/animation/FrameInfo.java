package animation;

/**
 * Size, frame count, loop count (0 = endless) and frame durations (ms) of a frame sequence.
 */
public interface FrameInfo {

    int getWidth();

    int getHeight();

    int getFrameCount();

    int getLoopCount();

    int getFrameDuration(int frameNumber);
}
