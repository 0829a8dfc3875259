/*
 * Checks FormatSelector's choices from plain lists. For sizes, a size of the requested aspect
 * comes first and otherwise the smallest size covering the request is taken. For frame ranges, the
 * closest range in total distance wins, and the earlier one wins a tie.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.CaptureConfig.FrameRate;
import com.netease.vcloud.video.capture.camera.Resolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FormatSelectorTest {

    private static String size(Resolution r) {
        return r.getWidth() + "x" + r.getHeight();
    }

    @Test
    public void sizeOfTheRequestedShapeFirstThenTheSmallestThatCovers() {
        List<Resolution> sizes = new ArrayList<>(Arrays.asList(new Resolution(1280, 720),
                new Resolution(320, 240), new Resolution(800, 600), new Resolution(640, 480)));
        // 640x360 has the shape of 1280x720, which beats the smaller 640x480. 600x400 matches no
        // listed shape, so the smallest size covering it, 640x480, is chosen.
        assertEquals("1280x720", size(FormatSelector.chooseSmallestLargerSize(sizes, 640, 360)));
        assertEquals("640x480", size(FormatSelector.chooseSmallestLargerSize(sizes, 600, 400)));
        assertEquals("1280x720", size(FormatSelector.chooseSmallestLargerSize(sizes, 1920, 1080)));
        // chooseSupportedSize picks the covering 640x480 for 640x360 instead of the 16:9 size, and
        // for 1920x1080, which nothing covers, it falls to 1280x720.
        assertEquals("640x480", size(FormatSelector.chooseSupportedSize(sizes, 640, 360)));
        assertEquals("1280x720", size(FormatSelector.chooseSupportedSize(sizes, 1920, 1080)));
    }

    @Test
    public void frameRateClosestInTotalDistanceEarlierOnTies() {
        FrameRate wide = new FrameRate(15000, 30000), fixed = new FrameRate(30000, 30000);
        FrameRate low = new FrameRate(15000, 25000), high = new FrameRate(20000, 30000);
        // Distance adds the gaps of both ends from target * 1000. For 30 fps, 15000..30000 is
        // 15000 away and 30000..30000 is 0 away.
        assertSame(fixed, FormatSelector.chooseClosestFrameRate(Arrays.asList(wide, fixed), 30));
        // At 20 fps both ranges are 10000 away (5000 + 5000 against 0 + 10000), so whichever is
        // listed first wins.
        assertSame(low, FormatSelector.chooseClosestFrameRate(Arrays.asList(low, high), 20));
        assertSame(high, FormatSelector.chooseClosestFrameRate(Arrays.asList(high, low), 20));
        assertNull(FormatSelector.chooseClosestFrameRate(Collections.<FrameRate>emptyList(), 30));
    }
}
