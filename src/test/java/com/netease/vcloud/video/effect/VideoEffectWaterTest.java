package com.netease.vcloud.video.effect;

import static com.netease.vcloud.video.effect.VideoEffectYuvTest.BLUE;
import static com.netease.vcloud.video.effect.VideoEffectYuvTest.quadrant;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.VideoEffect.Rect;
import com.netease.vcloud.video.effect.vcloud.VCloudVideoEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Overlays of opaque white (Y 235) on a blue 16x8 frame (Y 41). */
@RunWith(RobolectricTestRunner.class)
public class VideoEffectWaterTest {
    final VCloudVideoEffect effect = new VCloudVideoEffect();
    final byte[] blue = quadrant(DataFormat.NV21, 16, 8, BLUE, BLUE);

    @Before
    public void setUp() {
        effect.init(RuntimeEnvironment.getApplication(), false, false);
    }

    @After
    public void tearDown() {
        effect.unInit();
    }

    static Bitmap white(int w, int h) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        return bitmap;
    }

    /** The frame's Y rows as text: '#' for white, '.' for blue. */
    static String rows(byte[] d) {
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 16; i++) {
                int v = d[j * 16 + i] & 255;
                s.append(v == 235 ? '#' : v == 41 ? '.' : '?');
            }
            s.append('/');
        }
        return s.toString();
    }

    /** Whether the 4x2 box at (x, y), and nothing else, is white. */
    static void assertMark(byte[] d, int x, int y) {
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < 8; j++) {
            for (int i = 0; i < 16; i++) {
                s.append(i >= x && i < x + 4 && j >= y && j < y + 2 ? '#' : '.');
            }
            s.append('/');
        }
        assertEquals(s.toString(), rows(d));
    }

    VideoEffect.YUVData[] frame(boolean mirror) {
        return effect.TOYUV420(blue, DataFormat.NV21, 16, 8, 0, 0, 16, 8, mirror, true);
    }

    @Test
    public void waterMarkSitsAtItsAnchorOnBothBuffers() {
        // offsets (1, 1) from each corner of the 16x8 frame, and back from the centre
        Rect[] rects = {Rect.leftTop, Rect.rightTop, Rect.leftBottom, Rect.rightBottom, Rect.center};
        int[][] at = {{1, 1}, {11, 1}, {1, 5}, {11, 5}, {5, 2}};
        for (int i = 0; i < rects.length; i++) {
            effect.addWaterMark(null, rects[i], 0, 0);
            effect.addWaterMark(white(4, 2), rects[i], 1, 1);
            VideoEffect.YUVData[] out = frame(true);
            assertMark(out[0].data, at[i][0], at[i][1]);
            // the mirror keeps the mark unflipped
            assertMark(out[1].data, at[i][0], at[i][1]);
        }
        // a second mark is ignored until the first is cleared
        effect.addWaterMark(white(4, 2), Rect.leftTop, 0, 0);
        VideoEffect.YUVData data = effect.new YUVData();
        data.data = quadrant(DataFormat.YUV420, 16, 8, BLUE, BLUE);
        data.width = 16;
        data.height = 8;
        effect.effectWater(data);
        assertMark(data.data, 5, 2);
    }

    /** One letter a frame: '0' or '1' for the animation's bitmap drawn, '-' for none. */
    String animate(int frames) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < frames; i++) {
            long white = rows(frame(false)[0].data).chars().filter(c -> c == '#').count();
            s.append(white == 8 ? '0' : white == 4 ? '1' : white == 0 ? '-' : '?');
        }
        return s.toString();
    }

    @Test
    public void dynamicWaterMarkAnimatesLoopsAndCloses() {
        Bitmap[] bitmaps = {white(4, 2), white(2, 2)};
        // total / interval = 2 frames a bitmap, then a frame without, and again
        effect.addDynamicWaterMark(bitmaps, Rect.leftTop, 0, 0, 1, 2, true);
        assertEquals("0011-0", animate(6));
        effect.closeDynamicWaterMark(true);
        assertEquals("-", animate(1));
        effect.closeDynamicWaterMark(false);
        assertEquals("01", animate(2));

        // a new animation starts afresh; without loop it ends
        effect.addDynamicWaterMark(null, Rect.leftTop, 0, 0, 1, 1, false);
        effect.addDynamicWaterMark(bitmaps, Rect.leftTop, 0, 0, 1, 1, false);
        assertEquals("01--", animate(4));

        // the YUVData overload draws the current bitmap, here without moving on
        effect.addDynamicWaterMark(null, Rect.leftTop, 0, 0, 1, 1, false);
        effect.addDynamicWaterMark(bitmaps, Rect.rightBottom, 1, 1, 1, 1, false);
        VideoEffect.YUVData data = effect.new YUVData();
        data.data = quadrant(DataFormat.YUV420, 16, 8, BLUE, BLUE);
        data.width = 16;
        data.height = 8;
        effect.effectDynamicWater(data, false);
        assertMark(data.data, 11, 5);
        assertEquals("01-", animate(3));
    }

    @Test
    public void graffitiIsReplacedAndKeptInsideTheFrame() {
        effect.addGraffiti(white(4, 2), 15, 7);
        assertMark(frame(false)[0].data, 12, 6);
        effect.addGraffiti(white(4, 2), 3, 0);
        assertMark(frame(false)[0].data, 3, 0);

        VideoEffect.YUVData data = effect.new YUVData();
        data.data = quadrant(DataFormat.YUV420, 16, 8, BLUE, BLUE);
        data.width = 16;
        data.height = 8;
        effect.effectGraffiti(data);
        assertMark(data.data, 3, 0);
    }
}
