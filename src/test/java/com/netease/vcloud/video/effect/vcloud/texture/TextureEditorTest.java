/*
 * Tests drive a CloudVideoEffect through camera-texture conversion and then three overlay passes
 * on Robolectric's GL, checking each result's size, texture id and frame buffer. When a YUV
 * readback comes back, the tests also check that it holds uniform black. Each test calls init
 * first. Slot zero of a dealInTexture result then feeds effectWater, whose output feeds
 * effectDynamicWater and then effectGraffiti. assertTexture is the single shared check: it
 * compares dimensions, requires a nonzero texture id, and either expects no bytes or walks every
 * byte of the I420 buffer.
 */
package com.netease.vcloud.video.effect.vcloud.texture;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffect.TextureData;
import com.netease.vcloud.video.effect.vcloud.CloudVideoEffect;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * VideoEffect.dealInTexture and the texture overlays through TextureEditor. The GPU is
 * Robolectric's and draws nothing, so a frame buffer reads back as transparent black, which the
 * native conversion turns into I420 black: Y 16, U and V 128.
 */
@RunWith(RobolectricTestRunner.class)
public class TextureEditorTest {

    /**
     * GL's external-OES target constant, given as the first argument of every dealInTexture call.
     */
    private static final int OES = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
    /**
     * JUnit makes a new test instance per method, so each test gets its own effect, which init
     * then sets up with the application context.
     */
    private final VideoEffect effect = new CloudVideoEffect();

    @Before
    public void init() {
        effect.init(RuntimeEnvironment.getApplication(), false, false);
    }

    @Test
    public void dealInTextureRotatesResizesMirrorsAndReadsYuv() {
        // A 64x48 input with a 32x24 target comes back 24x32, its sides swapped. With both
        // trailing flags true, both slots carry YUV bytes.
        TextureData[] out = effect.dealInTexture(OES, 3, 64, 48, 270, 90, 32, 24, true, true);
        // 270 of the camera, then the target turned with the picture.
        assertTexture(out[0], 24, 32, true);
        assertTexture(out[1], 24, 32, true);
        // Each slot must be drawn into its own frame buffer.
        assertNotEquals(out[0].frameBuffer, out[1].frameBuffer);

        effect.unInit();
        // Once unInit has run, the call returns null instead of an array, even for a pass with no
        // rotation and no resize.
        assertNull(effect.dealInTexture(OES, 3, 64, 48, 0, 0, 64, 48, true, true));
    }

    @Test
    public void unchangedTextureLeavesSlotZeroAndReadsTheMirrorItself() {
        // With angles 90 and 0 and a target equal to the 64x48 input, no slot-zero texture is
        // produced, yet slot one still comes back at 64x48 with YUV bytes.
        TextureData[] out = effect.dealInTexture(OES, 3, 64, 48, 90, 0, 64, 48, true, true);
        assertNull(out[0]);
        assertTexture(out[1], 64, 48, true);
    }

    @Test
    public void overlaysDrawIntoTexturesOtherThanTheirInput() {
        // Both flags false: slot zero is a 64x48 texture with no readback, and it becomes the
        // input of the overlay chain.
        TextureData in = effect.dealInTexture(OES, 3, 64, 48, 0, 180, 64, 48, false, false)[0];
        assertTexture(in, 64, 48, false);
        // One blank 8x8 ARGB bitmap serves as the static mark, as both frames of the dynamic mark,
        // and as the graffiti.
        Bitmap mark = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        effect.addWaterMark(mark, VideoEffect.Rect.rightBottom, 4, 4);
        effect.addDynamicWaterMark(new Bitmap[]{mark, mark}, VideoEffect.Rect.leftTop, 0, 0, 1, 1, true);
        effect.addGraffiti(mark, 10, 10);

        TextureData water = effect.effectWater(in, true);
        // Called with true then false, the dynamic pass returns no YUV bytes, while the other two
        // passes return them.
        TextureData dynamic = effect.effectDynamicWater(water, true, false);
        TextureData graffiti = effect.effectGraffiti(dynamic, true);
        // Each pair is one pass's input and output; differing ids show that no pass draws into the
        // texture or frame buffer it reads.
        for (TextureData[] step : new TextureData[][]{{in, water}, {water, dynamic}, {dynamic, graffiti}}) {
            assertNotEquals(step[0].textureId, step[1].textureId);
            assertNotEquals(step[0].frameBuffer, step[1].frameBuffer);
        }
        assertTexture(water, 64, 48, true);
        assertTexture(dynamic, 64, 48, false);
        assertTexture(graffiti, 64, 48, true);

        effect.addWaterMark(null, 0, 0);
        // Once the mark is cleared with null, effectWater hands back the very same input object.
        assertSame(in, effect.effectWater(in, true));
    }

    /**
     * Fails unless data has the given size and a nonzero texture. If yuv is false there must be no
     * bytes; otherwise there must be a full I420 frame of black.
     */
    private static void assertTexture(TextureData data, int width, int height, boolean yuv) {
        assertEquals(width, data.width);
        assertEquals(height, data.height);
        assertNotEquals(0, data.textureId);
        if (!yuv) {
            assertNull(data.data);
            return;
        }
        // I420 is a full-size Y plane plus two quarter-size chroma planes: 64x48 gives 3072 + 1536
        // = 4608 bytes.
        assertEquals(width * height * 3 / 2, data.data.length);
        for (int i = 0; i < data.data.length; i++) {
            // Bytes before width*height belong to the Y plane and must be 16; all later ones must
            // be 128. The mask lifts the signed byte into 0..255, since 128 is stored as -128.
            assertEquals("byte " + i, i < width * height ? 16 : 128, data.data[i] & 0xff);
        }
    }
}
