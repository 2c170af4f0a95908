/*
 * Checks Quality.getIdealSize on sample screens. The shorter side is brought to the quality's
 * target: 720 for High, 540 for Middle and 360 for Low. The longer side keeps the aspect ratio, a
 * size is never enlarged, and odd sides come out even.
 */
package com.bytedance.ttgame.record.video.codec;

import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualityTest {

    @Test
    public void idealSizeScalesTheShorterSideDownToTheQualityKeepingAspectAndEvenSides() {
        assertEquals(new Point(1280, 720), Quality.High.getIdealSize(2560, 1440));
        assertEquals(new Point(540, 1170), Quality.Middle.getIdealSize(1080, 2340));
        assertEquals(new Point(640, 360), Quality.Low.getIdealSize(1920, 1080));
        // Never enlarged; odd sides are made even for the encoder.
        assertEquals(new Point(1280, 720), Quality.High.getIdealSize(1280, 720));
        // The shorter side, 451, is already under 720, so the size is kept, and each odd side
        // drops by one to 800x450.
        assertEquals(new Point(800, 450), Quality.High.getIdealSize(801, 451));
        // At Low, 2331 * 360 / 1079 is about 777.7, which comes out as the even 778.
        assertEquals(new Point(360, 778), Quality.Low.getIdealSize(1079, 2331));
    }
}
