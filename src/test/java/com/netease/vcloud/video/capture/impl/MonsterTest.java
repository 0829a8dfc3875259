/*
 * Checks the per-device preview-format overrides held by Monster. On an unlisted device,
 * activation changes nothing and CaptureConfig stays NV21. onDevice sets the manufacturer and
 * board through ShadowBuild, then runs Presets in a new class loader that defines the capture
 * package's classes again, so each device gets freshly loaded classes. The results come back as a
 * plain Object[] whose element types are shared with the parent loader.
 */
package com.netease.vcloud.video.capture.impl;

import android.graphics.ImageFormat;

import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.camera.CodecSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class MonsterTest {

    /**
     * Activation is static state, so each test switches it off again.
     */
    @After
    public void deactivate() {
        Monster.activated(false);
    }

    @Test
    public void unlistedDeviceKeepsNv21() {
        Monster.activated(true);
        assertFalse(Monster.isMonster());
        assertFalse(Monster.isHijack(Monster.VIDEO_PREVIEW_FORMAT));
        CaptureConfig config = new CaptureConfig(640, 480, 15000, 30000);
        assertEquals(ImageFormat.NV21, config.imageFormat());
        // 640 * 480 * 3 / 2 = 460800 bytes for NV21.
        assertEquals(460800, config.frameSize());
    }

    /** What a listed device gets, before and after activation (run in a fresh copy of the capture classes). */
    public static class Presets implements Callable<Object[]> {
        public Object[] call() {
            // The format is read once before activation and once after, in the same freshly loaded
            // classes.
            int before = new CaptureConfig(640, 480, 15000, 15000).imageFormat();
            Monster.activated(true);
            return new Object[]{before, Monster.isHijack(Monster.VIDEO_PREVIEW_FORMAT),
                    new CaptureConfig(640, 480, 15000, 15000).imageFormat(), Monster.videoHwEncoder(),
                    CodecSupport.isSupported(Monster.VIDEO_PREVIEW_FORMAT)};
        }
    }

    /** Monster reads the device once, when it loads: each device gets its own copy of the classes. */
    @SuppressWarnings("unchecked")
    private static Object[] onDevice(String manufacturer, String board) throws Exception {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setBoard(board);
        final ClassLoader parent = MonsterTest.class.getClassLoader();
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Classes outside the capture package come from the parent as usual, so only the
                // capture code is loaded again.
                if (!name.startsWith("com.netease.vcloud.video.capture.")) return super.loadClass(name, resolve);
                // The lock and findLoadedClass keep each name defined once per loader, because a
                // second defineClass for the same name would throw.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> c = findLoadedClass(name);
                    if (c != null) return c;
                    try {
                        // The class bytes are read from the parent's resources and defined here,
                        // so the static initialisers run again with the ShadowBuild values just
                        // set.
                        byte[] b = parent.getResourceAsStream(name.replace('.', '/') + ".class").readAllBytes();
                        return defineClass(name, b, 0, b.length);
                    } catch (java.io.IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
        // The result is cast to Callable, which both loaders share, because Presets from the fresh
        // loader is a different class from the one this test references.
        return ((Callable<Object[]>) fresh.loadClass(Presets.class.getName()).getDeclaredConstructor().newInstance()).call();
    }

    @Test
    public void listedDeviceGetsItsPreviewFormatOnceActivated() throws Exception {
        // The first listed device keeps NV21 until activation and then gets YUY2 and its own
        // encoder name. The second device's preview format is not taken over, so it stays NV21.
        // CodecSupport reports the preview format as unsupported on both.
        assertArrayEquals(new Object[]{ImageFormat.NV21, true, ImageFormat.YUY2, "OMX.MS.AVC.Encoder", false},
                onDevice("ZTE Corporation", "9280MC"));
        assertArrayEquals(new Object[]{ImageFormat.NV21, false, ImageFormat.NV21, "OMX.hisi.video.encoder", false},
                onDevice("Hisilicon", "bigfish"));
    }
}
