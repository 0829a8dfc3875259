/*
 * Drives both VideoEffect front ends, CloudVideoEffect and VCloudVideoEffect, through init, byte,
 * texture and bitmap frames, size changes, a camera switch and unInit, and checks output lengths
 * and corner pixels. Each test swaps in a default uncaught-exception handler that collects errors
 * from any thread into threadErrors. A failure in the background work that follows a size change
 * therefore shows up as a non-empty list when the test ends. Sleeps of 400 ms give that delayed
 * work time to finish. RecordingGLShadow is read directly to see which buffer glReadPixels was
 * given and which texture was bound as external OES.
 */
package com.netease.vcloud.video.effect.vcloud;

import android.graphics.Bitmap;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.VideoEffect.DataFormat;
import com.netease.vcloud.video.effect.vcloud.core.RecordingGLShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Both effect front ends run frames of every kind through their GL cores. The GPU is Robolectric's
 * and draws nothing, so the RGBA of a byte frame is the native conversion alone.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudVideoEffectTest {

    /**
     * Filled by the handler on whatever thread fails while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<Throwable> threadErrors = new CopyOnWriteArrayList<>();
    /**
     * The default handler found before the test, put back in restore so later tests do not report
     * into this list.
     */
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void catchThreadErrors() {
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler is process-wide and sees uncaught exceptions from every thread that
        // has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> threadErrors.add(e));
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    @Test
    public void cloudEffectRunsEveryKindOfFrame() throws Exception {
        runPipeline(new CloudVideoEffect());
    }

    @Test
    public void vcloudEffectRunsEveryKindOfFrame() throws Exception {
        runPipeline(new VCloudVideoEffect());
    }

    @Test
    public void textureReadBackFillsTheReturnedArrayAfterASizeChange() {
        for (VideoEffect effect : new VideoEffect[]{new CloudVideoEffect(), new VCloudVideoEffect()}) {
            effect.init(RuntimeEnvironment.getApplication(), true, true);
            // the first read maps a pixel-pack buffer, which Robolectric refuses; later ones use glReadPixels
            effect.filterTextureToRGBA(5, 32, 24);
            // Repeats the same size so this read goes through glReadPixels. The next call changes
            // the size, so the assertion checks the buffer used after the change.
            effect.filterTextureToRGBA(5, 32, 24);
            byte[] rgba = effect.filterTextureToRGBA(5, 48, 36);
            // target is the Buffer handed to the last glReadPixels. The returned array must be
            // that ByteBuffer's backing array, so the read fills what the caller gets. array()
            // needs a heap buffer with an accessible array.
            assertSame(rgba, ((ByteBuffer) RecordingGLShadow.target).array());
            effect.unInit();
        }
    }

    @Test
    public void textureCallsTakeTheTextureAndSizeGiven() {
        for (VideoEffect effect : new VideoEffect[]{new CloudVideoEffect(), new VCloudVideoEffect()}) {
            effect.init(RuntimeEnvironment.getApplication(), true, true);
            // A 16x8 byte frame comes first, so the texture calls that follow run at a different
            // size than the core last saw.
            effect.filterBufferToRGBA(DataFormat.NV21, frame(16, 8), 16, 8);
            effect.filterTexture(5, 32, 24);
            // 32 * 24 * 4 = 3072 bytes, so the length follows the size passed here, not the
            // earlier 16x8.
            assertEquals(32 * 24 * 4, effect.filterTextureToRGBA(6, 32, 24).length);
            // Texture 6 from this call, not 5 from the call before, must be the one bound as
            // external OES.
            assertEquals(6, RecordingGLShadow.externalTexture);
            effect.unInit();
        }
    }

    @Test
    public void resizeAndInitBringBackOnlyTheFiltersTheUserKept() throws Exception {
        for (VideoEffect effect : new VideoEffect[]{new CloudVideoEffect(), new VCloudVideoEffect()}) {
            effect.init(RuntimeEnvironment.getApplication(), true, true);
            effect.setFilterType(VideoEffect.FilterType.nature);
            effect.setFilterType(VideoEffect.FilterType.none);
            effect.filterBufferToRGBA(DataFormat.NV21, frame(16, 8), 16, 8);
            Thread.sleep(400);
            // With none chosen after nature, nothing may be pending even after the delayed restore
            // has had time to run.
            assertNull(pendingFilter(effect));

            effect.setBrightness(0.5f);
            effect.filterBufferToRGBA(DataFormat.NV21, frame(32, 24), 32, 24);
            // The 32x24 frame changed the size, so a restore is due. unInit comes first, and the
            // sleep lets the restore fire on an effect that is no longer initialised.
            effect.unInit(); // before the restore runs
            Thread.sleep(400);
            effect.setContrast(0.8f); // taken quietly between unInit and init
            effect.init(RuntimeEnvironment.getApplication(), true, true);
            effect.setContrast(1.5f);
            // After init, a level set again must leave a chain waiting for the next frame.
            assertNotNull(pendingFilter(effect));
            effect.unInit();
        }
        // Passes only if nothing thrown on any thread during the unInit/init interleaving reached
        // the handler.
        assertEquals(Arrays.asList(), threadErrors);
    }

    /** The chain that the effect's GL core takes up at its next frame. */
    private static Object pendingFilter(VideoEffect effect) {
        // Reads private fields by name, so renaming renderer, mNewFilter, mFilter or videoFilter
        // breaks this at run time, not at compile time.
        return effect instanceof CloudVideoEffect
                ? ReflectionHelpers.getField(ReflectionHelpers.getField(effect, "renderer"), "mNewFilter")
                : ReflectionHelpers.getField(ReflectionHelpers.getField(effect, "mFilter"), "videoFilter");
    }

    /**
     * One sequence for both effects, so both front ends must behave the same on each step.
     */
    private void runPipeline(VideoEffect effect) throws Exception {
        // The last flag is the one the second half sets to false.
        effect.init(RuntimeEnvironment.getApplication(), true, true);
        effect.setFilterType(VideoEffect.FilterType.nature);
        effect.setBeautyLevel(3);
        // 64x48 NV21 is 4608 bytes: 3072 of Y and 1536 of interleaved chroma.
        assertRgba(effect.filterBufferToRGBA(DataFormat.NV21, frame(64, 48), 64, 48), 64, 48);
        // A new size drops the filters, which another thread brings back 150 ms later.
        assertRgba(effect.filterBufferToRGBA(DataFormat.YUV420, frame(32, 24), 32, 24), 32, 24);
        Thread.sleep(400);
        // The same corners come back once the filters are restored, since the shadow GPU draws
        // nothing on top of the conversion.
        assertRgba(effect.filterBufferToRGBA(DataFormat.YUV420, frame(32, 24), 32, 24), 32, 24);

        // 64 * 48 * 4 = 12288. The texture path uses the size it is given, not the 32x24 of the
        // last byte frame.
        assertEquals(64 * 48 * 4, effect.filterTextureToRGBA(5, 64, 48).length);
        effect.cameraSwitchDown();
        assertEquals(64 * 48 * 4, effect.filterTextureToRGBA(5, 64, 48).length);
        // A nonzero return is the texture holding the result.
        assertNotEquals(0, effect.filterTexture(5, 64, 48));
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        assertNotEquals(0, effect.filterBitmapToTexture(bitmap, 40, 30));
        // 40 * 30 * 4 = 4800 bytes, read from the bitmap's size, not from any earlier frame.
        assertEquals(40 * 30 * 4, effect.filterBitmapToRGBA(bitmap, 40, 30).length);
        effect.unInit();
        // Once uninitialised, the texture calls return null and 0 rather than throwing.
        assertNull(effect.filterTextureToRGBA(5, 64, 48));
        assertEquals(0, effect.filterTexture(5, 64, 48));

        // Without a GL context of the caller's to share.
        effect.init(RuntimeEnvironment.getApplication(), true, false);
        effect.setFilterType(VideoEffect.FilterType.whiten);
        assertRgba(effect.filterBufferToRGBA(DataFormat.NV21, frame(64, 48), 64, 48), 64, 48);
        // The 64x48 frame changed the size from the core's start, so a restore is pending and must
        // finish before unInit.
        Thread.sleep(400); // the restore after that size change
        effect.unInit();
        assertEquals(Arrays.asList(), threadErrors);
    }

    /**
     * White top half (Y 235), black bottom half (Y 16), neutral chroma; the I420 and NV21 layouts
     * differ only in the chroma, which is all 128 here.
     */
    private static byte[] frame(int width, int height) {
        // Y takes width*height bytes and chroma half as many again, so 16x8 gives 128 + 64 = 192
        // bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // The first half of the Y plane is the top half of the rows, e.g. rows 0 to 3 of a 16x8
        // frame.
        Arrays.fill(frame, 0, width * height / 2, (byte) 235);
        Arrays.fill(frame, width * height / 2, width * height, (byte) 16);
        // With all chroma at 128, the NV21 interleaving and the I420 planes hold the same bytes.
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }

    private static void assertRgba(byte[] rgba, int width, int height) {
        // In BT.601 video range, Y 235 with neutral chroma maps to white and Y 16 to black. The
        // first pixel must read 255,255,255,255 and the last 0,0,0,255. 255 is -1 as a signed Java
        // byte.
        assertEquals(width * height * 4, rgba.length);
        assertArrayEquals(new byte[]{-1, -1, -1, -1}, Arrays.copyOfRange(rgba, 0, 4));
        assertArrayEquals(new byte[]{0, 0, 0, -1}, Arrays.copyOfRange(rgba, rgba.length - 4, rgba.length));
    }
}
