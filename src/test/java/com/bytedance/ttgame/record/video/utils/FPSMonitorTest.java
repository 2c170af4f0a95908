/*
 * Feeds FPSMonitor 60 frames spaced 16,666,667 ns apart on Robolectric's clock, one second of a 60
 * fps game, and counts the frames onFrameReceive accepts. Instrumenting the utils package makes
 * FPSMonitor's clock calls follow ShadowSystemClock.
 */
package com.bytedance.ttgame.record.video.utils;

import static org.junit.Assert.assertEquals;

import com.bytedance.ttgame.record.video.VFrameRate;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/** FPSMonitor picks the frames to capture for a set rate (its clock is Robolectric's here). */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.bytedance.ttgame.record.video.utils")
public class FPSMonitorTest {

    @Test
    public void takesFramesForTheSetRateOrEveryFrameAtTheGamesOwnRate() {
        // A game drawing at 60 fps for one second.
        assertEquals(30, capturedOf60Frames(new VFrameRate(30, 2f, 0)));
        // At 20 fps one frame in three is taken, and at 30 fps one in two; GAME_ORIGINAL takes all
        // 60.
        assertEquals(20, capturedOf60Frames(new VFrameRate(20, 2f, 0)));
        assertEquals(60, capturedOf60Frames(VFrameRate.GAME_ORIGINAL));
    }

    private static int capturedOf60Frames(VFrameRate rate) {
        FPSMonitor monitor = new FPSMonitor(rate);
        int captured = 0;
        for (int i = 0; i < 60; i++) {
            if (monitor.onFrameReceive()) {
                captured++;
            }
            // The clock moves after the check, so the first frame is seen at the starting time.
            ShadowSystemClock.advanceBy(Duration.ofNanos(16_666_667));
        }
        return captured;
    }
}
