/*
 * Checks how SegmentSeeker maps a time to a frame index and to the next frame boundary across
 * loops. It covers finite, empty and endless frame sequences.
 */
package app.seek;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import animation.frames.AnimatedImageAdapter;
import animation.frames.FrameAnimationBackendTest.Image;

@RunWith(RobolectricTestRunner.class)
public class SegmentSeekerTest {

    /**
     * Builds a seeker over an image with the given loop count and frame durations.
     */
    private static SegmentSeeker seeker(int loops, int... durations) {
        return new SegmentSeeker(new AnimatedImageAdapter(new Image(loops, durations)));
    }

    @Test
    public void seeksFramesAndBoundariesOfFiniteSequence() {
        SegmentSeeker s = seeker(2, 100, 200, 300);
        assertEquals(0, s.indexAt(99, 0));
        assertEquals(1, s.indexAt(100, 0));    // a boundary belongs to the later frame
        assertEquals(2, s.indexAt(300, 0));
        assertEquals(0, s.indexAt(650, 0));    // second loop
        assertEquals(-1, s.indexAt(1200, 0));  // past the last loop
        // Frames span 0-100, 100-300 and 300-600. So 650 is 50 into the second loop with its next
        // boundary at 700, and 2 x 600 = 1200 ends both loops.
        assertEquals(100, s.nextBoundary(0));
        assertEquals(300, s.nextBoundary(100));
        assertEquals(700, s.nextBoundary(650));
        assertEquals(1200, s.nextBoundary(1199));
        assertEquals(-1, s.nextBoundary(1200));
    }

    @Test
    public void zeroLengthHasNoBoundaryAndLoopCountZeroNeverEnds() {
        assertEquals(-1, seeker(1).nextBoundary(0));
        assertEquals(-1, seeker(0, 0, 0).nextBoundary(5));
        SegmentSeeker endless = seeker(0, 100, 200);
        // 300000 is 1000 loops of 300, so 300150 is 150 in, inside frame 1 (100 to 300), which
        // ends at 300300.
        assertEquals(1, endless.indexAt(300000 + 150, 0));
        assertEquals(300000 + 300, endless.nextBoundary(300000 + 150));
    }
}
