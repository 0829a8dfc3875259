/*
 * Exercises the two IRender implementations directly, with no view around them. TextureRenderer
 * and GL14Render are each created on a surface, fed paced frames through NeteaseViewTest's
 * helpers, and destroyed. The checks cover the frame rate, whether destroy releases the surface, a
 * mirror request made before the render thread has started, and rejection of a surface of the
 * wrong type. Render-thread errors go to the shared list, which must stay empty.
 */
package com.netease.vcloud.video.render;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.render.texture.TextureRenderer;
import com.netease.vcloud.video.render.yuv.GL14Render;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.nio.FloatBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.netease.vcloud.video.render.NeteaseViewTest.errors;
import static com.netease.vcloud.video.render.NeteaseViewTest.holdAt;
import static com.netease.vcloud.video.render.NeteaseViewTest.paced;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class RendererTest {

    @Before
    public void catchRenderThreadErrors() {
        errors.clear();
        // Records exceptions from render threads, which would otherwise not fail the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
    }

    @Test
    public void textureRendererDrawsOntoASurfaceTexture() throws Exception {
        // The current EGL context is passed to the constructor.
        IRender render = new TextureRenderer(EGL14.eglGetCurrentContext());
        render.create(new SurfaceTexture(2), 640, 480, 640, 480);
        // Path followed from the renderer itself: its renderThread, then fpsCounter.frameTimes.
        String[] path = {"renderThread", "fpsCounter", "frameTimes"};
        Thread thread = paced(() -> render.rendering(4, new float[16], 640, 480), render, path);
        // After the 2 s jump, four frames 100 ms apart still read as 10 frames per second.
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        for (int i = 0; i < 4; i++) {
            paced(() -> render.rendering(4, new float[16], 640, 480), render, path);
        }
        assertEquals(10, render.getFps(), 0);
        render.destroy(false);
        assertFalse(thread.isAlive());
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void gl14RenderReleasesTheSurfaceOnlyWhenAsked() throws Exception {
        // For each value of the flag, the surface is still valid after destroy exactly when
        // release is false. The test releases it either way.
        for (boolean release : new boolean[]{true, false}) {
            Surface surface = new Surface(new SurfaceTexture(2));
            IRender render = new GL14Render();
            render.create(surface, 320, 240, 320, 240);
            Thread thread = paced(() -> render.rendering(new byte[320 * 240 * 3 / 2], 320, 240), render,
                    "renderThread", "fpsCounter", "frameTimes");
            render.destroy(release);
            assertFalse(thread.isAlive());
            assertEquals(!release, surface.isValid());
            surface.release();
        }
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void gl14RenderMirrorsWhenAskedBeforeItsThreadIsReady() throws Exception {
        CountDownLatch starting = new CountDownLatch(1), release = new CountDownLatch(1);
        // Holds the render thread at its "initGLES" log line, so setMirror arrives before the
        // thread is ready.
        holdAt("initGLES", starting, release);
        SurfaceTexture surface = new SurfaceTexture(2);
        IRender render = new GL14Render();
        render.create(surface, 320, 240, 320, 240);
        starting.await();
        render.setMirror(true);
        release.countDown();
        Thread thread = paced(() -> render.rendering(new byte[320 * 240 * 3 / 2], 320, 240), render,
                "renderThread", "fpsCounter", "frameTimes");
        AbstractLog.init(null);
        // Read after a frame has been presented, so it shows whether the mirror set during startup
        // took effect.
        FloatBuffer coords = ReflectionHelpers.getField(thread, "texCoordBuffer");
        assertEquals(1, coords.get(0), 0); // the first corner samples the right edge
        render.destroy(true);
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void renderersRejectOtherSurfacesBeforeStartingAThread() {
        // The null context is never used, because create fails first.
        for (IRender render : new IRender[]{new GL14Render(), new TextureRenderer(null)}) {
            try {
                // A String is no supported surface type. create must throw, and renderThread must
                // still be null, so no thread was started.
                render.create("surface", 320, 240, 320, 240);
                fail();
            } catch (RuntimeException expected) {
                assertNull(ReflectionHelpers.getField(render, "renderThread"));
            }
        }
    }
}
