/*
 * Checks the YUV conversion, scaling, rotation, mirroring and bitmap blending of VCloudVideoEffect
 * and of VideoEffect's static native calls on small synthetic frames. quadrant builds a frame in
 * any DataFormat with one colour in the top-left quarter and another elsewhere. pixel and
 * assertColor read an I420 result back and compare each component within 2, which allows for
 * rounding in the conversions.
 */
package com.netease.vcloud.video.effect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.vcloud.VCloudVideoEffect;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoEffectYuvTest {
    /** Y, U, V of opaque red and blue (BT.601, video range), as libyuv converts them. */
    static final int[] RED = {82, 90, 240}, BLUE = {41, 240, 110};

    final VCloudVideoEffect effect = new VCloudVideoEffect();

    @Before
    public void setUp() {
        effect.init(RuntimeEnvironment.getApplication(), false, false);
    }

    @After
    public void tearDown() {
        effect.unInit();
    }

    /** A w x h frame in the format: colour a in the top-left quadrant, b elsewhere. */
    static byte[] quadrant(DataFormat f, int w, int h, int[] a, int[] b) {
        // RGBA takes 4 bytes a pixel. The YUV formats take a full Y plane plus a quarter-size
        // share each for U and V, w * h * 3 / 2 bytes in all.
        byte[] d = new byte[f == DataFormat.RGBA ? w * h * 4 : w * h * 3 / 2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                boolean in = i < w / 2 && j < h / 2;
                int[] c = in ? a : b;
                // The RGBA branch ignores a and b: it always writes red in the quadrant and blue
                // elsewhere.
                if (f == DataFormat.RGBA) {
                    // opaque red or blue, R,G,B,A bytes
                    d[(j * w + i) * 4 + (in ? 0 : 2)] = (byte) 255;
                    d[(j * w + i) * 4 + 3] = (byte) 255;
                    continue;
                }
                d[j * w + i] = (byte) c[0];
                // Chroma is written once per 2x2 block, from the block's top-left pixel, so w and
                // h are expected to be even.
                if (i % 2 == 0 && j % 2 == 0) {
                    // k indexes a quarter-size planar U or V plane. o is the start of the
                    // interleaved pair, at row j / 2 of the UV plane and byte column i. For 16x8
                    // at pixel (4, 2), k = 1 * 8 + 2 = 10 and o = 128 + 16 + 4 = 148.
                    int k = j / 2 * (w / 2) + i / 2, o = w * h + j / 2 * w + i;
                    if (f == DataFormat.YUV420) {
                        // In I420 the U plane follows Y, and the V plane starts w * h / 4 bytes
                        // after U.
                        d[w * h + k] = (byte) c[1];
                        d[w * h * 5 / 4 + k] = (byte) c[2];
                    } else {
                        // NV12 stores U then V in each pair, and NV21 stores V then U.
                        d[o] = (byte) c[f == DataFormat.NV12 ? 1 : 2];
                        d[o + 1] = (byte) c[f == DataFormat.NV12 ? 2 : 1];
                    }
                }
            }
        }
        return d;
    }

    /** Y, U, V of pixel (x, y) of an I420 frame. */
    static int[] pixel(byte[] d, int w, int h, int x, int y) {
        int k = y / 2 * (w / 2) + x / 2;
        return new int[]{d[y * w + x] & 255, d[w * h + k] & 255, d[w * h * 5 / 4 + k] & 255};
    }

    static void assertColor(int[] expected, byte[] d, int w, int h, int x, int y) {
        int[] p = pixel(d, w, h, x, y);
        for (int i = 0; i < 3; i++) {
            assertTrue("(" + x + "," + y + ")[" + i + "] " + p[i] + " != " + expected[i], Math.abs(p[i] - expected[i]) <= 2);
        }
    }

    @Test
    public void toI420ReadsEachFormat() {
        for (DataFormat f : DataFormat.values()) {
            byte[] out = new byte[16 * 8 * 3 / 2];
            // Samples are taken well inside the quarters, so that no 2x2 chroma block straddles a
            // colour edge.
            effect.toI420(quadrant(f, 16, 8, RED, BLUE), f, 16, 8, out);
            assertColor(RED, out, 16, 8, 2, 2);
            assertColor(BLUE, out, 16, 8, 12, 2);
            assertColor(BLUE, out, 16, 8, 2, 6);
        }
    }

    @Test
    public void TOYUV420ScalesRotatesAndMirrors() {
        // {camera rotation, rotation, x and y of the red quadrant's centre in 0..3 (quarters of the output)}
        int[][] cases = {{90, 0, 1, 1}, {90, 90, 3, 1}, {270, 90, 1, 3}, {0, 180, 3, 3}, {0, 270, 1, 3}};
        byte[] in = quadrant(DataFormat.NV21, 16, 8, RED, BLUE);
        for (int[] c : cases) {
            VideoEffect.YUVData[] out = effect.TOYUV420(in, DataFormat.NV21, 16, 8, c[0], c[1], 32, 16, true, false);
            boolean turned = c[1] == 90 || c[1] == 270;
            // A quarter turn swaps the sides, so the 32x16 target comes out as 16x32.
            int w = turned ? 16 : 32, h = turned ? 32 : 16;
            assertEquals(w, out[0].width);
            assertEquals(h, out[0].height);
            assertEquals(w * h * 3 / 2, out[1].data.length);
            // Red's centre sits at quarter (c[2], c[3]) of the output and blue is on the other
            // side of the same row. The mirrored out[1] swaps the two.
            assertColor(RED, out[0].data, w, h, c[2] * w / 4, c[3] * h / 4);
            assertColor(BLUE, out[0].data, w, h, (4 - c[2]) * w / 4, c[3] * h / 4);
            assertColor(RED, out[1].data, w, h, (4 - c[2]) * w / 4, c[3] * h / 4);
            assertColor(BLUE, out[1].data, w, h, c[2] * w / 4, c[3] * h / 4);
        }
    }

    @Test
    public void YUVScaleResizesI420() {
        byte[] out = new byte[8 * 4 * 3 / 2];
        // Halving 16x8 to 8x4 keeps the quadrants: red at (1, 1) and blue to the right and below.
        // A return of 0 marks success.
        assertEquals(0, VideoEffect.YUVScale(quadrant(DataFormat.YUV420, 16, 8, RED, BLUE), 16, 8, out, 8, 4));
        assertColor(RED, out, 8, 4, 1, 1);
        assertColor(BLUE, out, 8, 4, 5, 1);
        assertColor(BLUE, out, 8, 4, 1, 3);
    }

    @Test
    public void nativeCallsRefuseArraysShorterThanAnOddFrame() {
        // 15x9 I420 takes 15 * 9 + 2 * 8 * 5 = 215 bytes; the library's own buffers hold 202
        byte[] frame = new byte[215], shortArray = new byte[15 * 9 * 12 / 8];
        java.util.Arrays.fill(frame, (byte) 200);
        // Each call gets one array shorter than it needs: 202 bytes where 215 are needed, or 539
        // RGBA bytes where 540 are. Each call returns -1.
        assertEquals(-1, VideoEffect.TOYUV(frame, DataFormat.YUV420.ordinal(), 15, 9, 0, shortArray, 15, 9));
        assertEquals(-1, VideoEffect.YUVScale(frame, 15, 9, shortArray, 15, 9));
        assertEquals(-1, VideoEffect.YUVMirror(shortArray, 15, 9, frame));
        assertEquals(-1, VideoEffect.TOARGB(frame, DataFormat.YUV420.ordinal(), 15, 9, new byte[15 * 9 * 4 - 1]));
        // Nothing was written: the short array is still all zeros and the input keeps its fill.
        assertArrayEquals(new byte[202], shortArray);
        assertEquals(200, frame[0] & 255);
    }

    @Test
    public void TOARGBGivesRgbaBytes() {
        for (DataFormat f : DataFormat.values()) {
            byte[] out = new byte[16 * 8 * 4];
            // the callers pass the format second
            VideoEffect.TOARGB(quadrant(f, 16, 8, RED, BLUE), f.ordinal(), 16, 8, out);
            // Opaque red and blue as R,G,B,A, each byte within 3, read at pixels (2, 2) and (12,
            // 6).
            int[][] expected = {{255, 0, 0, 255}, {0, 0, 255, 255}};
            int[] at = {2 * 16 + 2, 6 * 16 + 12};
            for (int p = 0; p < 2; p++) {
                for (int i = 0; i < 4; i++) {
                    assertEquals(f + " " + p + "[" + i + "]", expected[p][i], out[at[p] * 4 + i] & 255, 3);
                }
            }
        }
    }

    @Test
    public void addBitmapToI420BlendsByAlphaAtTheClampedAnchor() {
        // 4x2 R,G,B,A bytes, alpha premultiplied as Android's Bitmap keeps it: two opaque white
        // columns, then two of white at half alpha
        byte[] bitmap = new byte[4 * 2 * 4];
        for (int k = 0; k < 8; k++) {
            java.util.Arrays.fill(bitmap, k * 4, k * 4 + 4, (byte) (k % 4 < 2 ? 255 : 128));
        }
        byte[] frame = quadrant(DataFormat.YUV420, 16, 8, BLUE, BLUE);
        // rightBottom with zero offsets puts the 4x2 bitmap in columns 12 to 15 and rows 6 to 7.
        assertTrue(effect.addBitmapToI420(frame, 16, 8, bitmap, 4, 2, VideoEffect.Rect.rightBottom, 0, 0));
        int[] white = {235, 128, 128};
        assertColor(white, frame, 16, 8, 12, 6);
        assertColor(white, frame, 16, 8, 13, 7);
        // half white over blue: 126 + (41 - 16) / 2, and chroma halfway to 128
        assertColor(new int[]{138, 184, 119}, frame, 16, 8, 14, 6);
        // Just left of the mark and just above it, the frame stays blue.
        assertColor(BLUE, frame, 16, 8, 11, 6);
        assertColor(BLUE, frame, 16, 8, 12, 5);

        // past the right edge and above the top: pulled back inside, at (12, 0)
        byte[] other = quadrant(DataFormat.YUV420, 16, 8, BLUE, BLUE);
        // An offset of 100 right and 5 above the top-left corner is clamped to x = 16 - 4 = 12 and
        // y = 0.
        assertTrue(effect.addBitmapToI420(other, 16, 8, bitmap, 4, 2, VideoEffect.Rect.leftTop, 100, -5));
        assertColor(white, other, 16, 8, 12, 0);
        assertColor(BLUE, other, 16, 8, 11, 0);
        assertColor(BLUE, other, 16, 8, 12, 2);

        // A null frame or a null bitmap is refused with false.
        assertFalse(effect.addBitmapToI420(null, 16, 8, bitmap, 4, 2, VideoEffect.Rect.leftTop, 0, 0));
        assertFalse(effect.addBitmapToI420(other, 16, 8, null, 4, 2, VideoEffect.Rect.leftTop, 0, 0));
    }
}
