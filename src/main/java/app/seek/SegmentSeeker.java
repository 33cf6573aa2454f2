/*
 * Maps a time position to a frame index and to the next frame boundary, using the per-frame
 * durations in a FrameInfo. The sequence repeats getLoopCount times, or without end when that
 * count is 0. The summed duration is computed once and then cached.
 */
package app.seek;

import animation.FrameInfo;

public class SegmentSeeker implements Seeker {

    private long cachedLength = -1;
    private final FrameInfo table;

    public SegmentSeeker(FrameInfo table) {
        this.table = table;
    }

    @Override
    public long nextBoundary(long requestedPosition) {
        long length = totalLength();
        if (length == 0) {
            return -1;
        }

        // a finite sequence has no boundary after its last loop
        if (!isEndless() && requestedPosition / totalLength() >= table.getLoopCount()) {
            return -1;
        }

        // Example with frame durations 100, 200 and 300 (total 600): a requested position of 850
        // gives position 250. sum reaches 300 before it exceeds 250, so the result is 850 + 50 =
        // 900.
        long position = requestedPosition % length;
        long sum = 0;
        for (int i = 0, count = table.getFrameCount(); i < count; ++i) {
            if (sum > position) {
                break;
            }
            sum += table.getFrameDuration(i);
        }

        return (requestedPosition + (sum - position));
    }

    @Override
    public int indexAt(long requestedPosition, long length) {
        if (!isEndless() && requestedPosition / totalLength() >= table.getLoopCount()) {
            return -1;
        }

        return findIndex(requestedPosition % totalLength());
    }

    /**
     * With the same durations, position 250 passes 100, stops at sum 300 and returns index 1. A
     * position exactly on a boundary, such as 100, belongs to the next frame.
     */
    int findIndex(long position) {
        int i = 0;  // reference to the current item
        long sum = 0;
        do {
            sum += table.getFrameDuration(i);
            i++;
        } while (position >= sum);

        return (i - 1);
    }


    public long totalLength() {
        if (cachedLength != -1) {
            return cachedLength;
        }
        cachedLength = 0;
        for (int i = 0, count = table.getFrameCount(); i < count; ++i) {
            cachedLength += table.getFrameDuration(i);
        }

        return cachedLength;
    }

    public boolean isEndless() {
        return table.getLoopCount() == 0;
    }

}
