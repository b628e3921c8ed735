/*
 * Checks PlaybackUtils on fixed numbers. It covers whether moving between two positions passes a
 * time marker, including across a loop's end, a frame marker with repeats, and an angle marker on
 * a circle.
 */
package playback;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlaybackUtilsTest {
    @Test
    public void timeMarkersAreCrossedBetweenPositionsInEitherDirection() {
        assertTrue(PlaybackUtils.crossesTime(2000, 2500, 1500, 10000, 0));
        // When the first argument equals the second, the marker still counts as crossed. When it
        // equals the third, as in the next call, it does not.
        assertTrue(PlaybackUtils.crossesTime(2000, 2000, 1500, 10000, 0));
        assertFalse(PlaybackUtils.crossesTime(1500, 2500, 1500, 10000, 0));
        assertFalse(PlaybackUtils.crossesTime(2000, 2000, 2000, 10000, 0));
        // Seeking back crosses the markers in between, also when looping if that is the shorter way.
        assertTrue(PlaybackUtils.crossesTime(2000, 1000, 8000, 10000, 0));
        assertTrue(PlaybackUtils.crossesTime(2000, 1000, 3000, 10000, -1));
    }

    @Test
    public void loopingWrapsFromTheEndBackToTheStart() {
        assertTrue(PlaybackUtils.crossesTime(9950, 100, 9900, 10000, -1));
        assertTrue(PlaybackUtils.crossesTime(50, 100, 9900, 10000, -1));
        assertFalse(PlaybackUtils.crossesTime(5000, 100, 9900, 10000, -1));
        // Frames: from the last index 9 to 0 with repeats crosses frame 0.
        assertTrue(PlaybackUtils.isMarkerDue(0, 0, 9, 9, 2));
    }

    @Test
    public void anglesAreCrossedTheShortWayRound() {
        float pi = (float) Math.PI;
        // 6.2 and 0.1 lie near opposite ends of 0 to 2π. So 0.05 lies on the short way between
        // them, through the wrap, and counts, while π lies only on the long way and does not.
        assertTrue(PlaybackUtils.crossesAngle(0.05f, 0.1f, 6.2f, 0f, 2 * pi));
        assertFalse(PlaybackUtils.crossesAngle(pi, 0.1f, 6.2f, 0f, 2 * pi));
        assertTrue(PlaybackUtils.crossesAngle(pi - 0.05f, -pi + 0.1f, pi - 0.1f, -pi, pi));
    }
}
