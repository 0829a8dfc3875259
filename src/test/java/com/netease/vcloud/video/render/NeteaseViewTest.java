/*
 * Tests NeteaseView in two ways: how it measures itself under each scale type, and its rendering
 * life cycle. That cycle covers building a YUV or texture renderer on draw once a surface exists,
 * pacing frames to read the frame rate, and ending the render thread on surfaceDestroyed. The
 * static helpers paced and holdAt, and the errors list, are shared with RendererTest. paced steps
 * the Robolectric clock and polls through reflection until the render thread has logged the frame.
 * holdAt parks a thread at a chosen log line so a race can be forced in a set order. Uncaught
 * exceptions from render threads land in errors, which the render tests require to be empty at the
 * end.
 */
package com.netease.vcloud.video.render;

import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View.MeasureSpec;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.effect.vcloud.core.RecordingGLShadow;
import com.netease.vcloud.video.render.texture.TextureRender;
import com.netease.vcloud.video.render.yuv.GL14Render;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NeteaseViewTest {
    /**
     * Render threads add to this list from their own threads while the test thread reads it, hence
     * the copy-on-write list. It is static so RendererTest can share it.
     */
    static final List<Throwable> errors = new CopyOnWriteArrayList<>();
    /**
     * A real Surface on its own SurfaceTexture, handed out by the holder below and released after
     * each test.
     */
    private final Surface surface = new Surface(new SurfaceTexture(1));
    /**
     * The proxy answers only getSurface; any other method call returns null.
     */
    private final SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
            new Class<?>[]{SurfaceHolder.class}, (p, m, a) -> m.getName().equals("getSurface") ? surface : null);
    private final NeteaseView view = new NeteaseView(RuntimeEnvironment.getApplication());

    @Before
    public void catchRenderThreadErrors() {
        // The list is static and shared across tests, so entries left from an earlier test must
        // go.
        errors.clear();
        // Without this handler, an exception on a render thread would not fail the test; here it
        // is recorded and checked at the end.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
    }

    @After
    public void releaseTheHostsSurface() {
        // The view does not release this surface on surfaceDestroyed (a test asserts it stays
        // valid), so the test releases it here.
        surface.release();
    }

    /**
     * Advances the clock 100 ms, runs draw, and waits until the render thread (reached from owner
     * through all but the last two fields) has counted a frame at that time in its meter's
     * times (the last two fields) and sleeps again. Returns the render thread.
     */
    static Thread paced(Runnable draw, Object owner, String... path) throws InterruptedException {
        // One step of 100 ms per frame gives a steady rate of 10 frames per second.
        ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS);
        // Read after the step, so now equals the time the render thread should record for this
        // frame.
        long now = SystemClock.elapsedRealtime();
        draw.run();
        // Up to 5000 tries with a 1 ms sleep each, about five seconds, before giving up.
        for (int i = 0; i < 5000; i++) {
            Object o = owner;
            Thread thread = null;
            // The path is walked again on each try, since any field along it may still be null.
            // The last Thread met on the way is kept as the render thread.
            for (String name : path) {
                o = o == null ? null : ReflectionHelpers.getField(o, name);
                thread = o instanceof Thread ? (Thread) o : thread;
            }
            // Index 0 of the times array must equal now, and the thread must be WAITING, that is,
            // idle after presenting.
            if (o != null && ((long[]) o)[0] == now && thread.getState() == Thread.State.WAITING) {
                Thread.sleep(10);
                return thread;
            }
            Thread.sleep(1);
        }
        throw new AssertionError("frame not presented");
    }

    /**
     * Sends the library's log to a logger that holds the thread logging a line that starts with
     * line until release counts down, and counts down reached first.
     */
    static void holdAt(String line, CountDownLatch reached, CountDownLatch release) {
        // Replaces the library's global logger. Tests undo this with AbstractLog.init(null) once
        // released.
        AbstractLog.init((AbstractLog.VcloudLog) Proxy.newProxyInstance(AbstractLog.class.getClassLoader(),
                new Class<?>[]{AbstractLog.VcloudLog.class}, (p, m, a) -> {
                    // The second argument of the log call is the message text.
                    if (((String) a[1]).startsWith(line)) {
                        reached.countDown();
                        // Blocks whichever thread is logging, such as the draw or render thread,
                        // until the test releases it.
                        release.await();
                    }
                    return null;
                }));
    }

    private void assertMeasured(int width, int height, int mode, int expectedWidth, int expectedHeight) {
        // Both dimensions use the same mode. The result is compared as one "WxH" string, so a
        // failure shows both sides.
        view.measure(MeasureSpec.makeMeasureSpec(width, mode), MeasureSpec.makeMeasureSpec(height, mode));
        assertEquals(expectedWidth + "x" + expectedHeight, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    @Test
    public void sizesItselfByScaleTypeOnThePortraitScreen() {
        // The default screen is 320x470: a 640x480 preview covers it, fits its width, or fits
        // its width at 4:3 when centred inside.
        view.init(640, 480);
        // 352 is 470 * 480 / 640 truncated: the height is filled and the preview's sides are
        // swapped.
        assertMeasured(320, 470, MeasureSpec.EXACTLY, 352, 470);
        // An AT_MOST bound of 1000 still yields 352x470, not a size taken from the spec.
        assertMeasured(1000, 1000, MeasureSpec.AT_MOST, 352, 470);
        view.asAspect();
        view.init(640, 480);
        // 426 is 320 * 640 / 480 truncated: the width is filled.
        assertMeasured(320, 470, MeasureSpec.EXACTLY, 320, 426);
        view.asCenterInside();
        view.init(640, 480);
        // 240 is 320 * 3 / 4.
        assertMeasured(320, 470, MeasureSpec.EXACTLY, 320, 240);
    }

    @Test
    public void drawsI420FramesThroughGL14RenderWhileTheSurfaceLives() throws Exception {
        // I420 buffers: 640*480*3/2 = 460800 bytes and 320*240*3/2 = 115200 bytes.
        byte[] vga = new byte[640 * 480 * 3 / 2];
        byte[] qvga = new byte[320 * 240 * 3 / 2];
        // Clears the live set so the final empty check sees only textures this test made.
        RecordingGLShadow.live.clear();
        view.init(640, 480);
        // A draw before the surface exists waits for surfaceCreated.
        Thread early = new Thread(() -> view.draw(qvga, 320, 240));
        early.start();
        // Spins until the early draw thread is parked, which proves draw blocks while no surface
        // exists.
        while (early.getState() != Thread.State.WAITING) {
            Thread.sleep(1);
        }
        assertNull(ReflectionHelpers.getField(view, "mRender"));
        view.surfaceCreated(holder);
        early.join();
        // surfaceCreated lets the parked draw finish, and that draw has created a GL14Render.
        assertEquals(GL14Render.class, ReflectionHelpers.getField(view, "mRender").getClass());

        // The view's mRender.renderThread is the thread; fpsCounter.frameTimes holds the frame
        // times.
        String[] path = {"mRender", "renderThread", "fpsCounter", "frameTimes"};
        Thread thread = paced(() -> view.draw(qvga, 320, 240), view, path);
        // The 2 s jump puts the first frame far behind the ten that follow, and the rate then
        // reads 10, one frame each 100 ms.
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        for (int i = 0; i < 10; i++) {
            // Halfway through, mirroring turns on, the surface shrinks to 320x240, and the input
            // grows from 320x240 to 640x480. The renderer must handle both sizes without breaking
            // the pacing.
            if (i == 5) {
                view.setMirror(true);
                view.surfaceChanged(holder, 0, 320, 240);
            }
            boolean small = i < 5;
            paced(() -> view.draw(small ? qvga : vga, small ? 320 : 640, small ? 240 : 480), view, path);
        }
        assertEquals(10, view.getRenderFps(), 0);

        view.surfaceDestroyed(holder);
        // surfaceDestroyed ends the render thread but leaves the host's surface valid.
        assertFalse(thread.isAlive());
        assertTrue(surface.isValid());
        // Unlike the draw before the first surfaceCreated, this one returns on the test thread,
        // and the rate drops to 0.
        view.draw(vga, 640, 480);
        assertEquals(0, view.getRenderFps(), 0);
        view.surfaceCreated(holder);
        Thread again = paced(() -> view.draw(vga, 640, 480), view, path);
        // A new surfaceCreated brings up a fresh render thread, not the old one.
        assertNotSame(thread, again);
        view.surfaceDestroyed(holder);
        assertFalse(again.isAlive());
        assertEquals(Collections.emptySet(), RecordingGLShadow.live); // the textures of each size
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void surfaceDestroyedWaitsForTheDrawThatMakesTheRenderer() throws Exception {
        // creating counts down once the draw thread reaches renderer creation; release lets it go
        // on.
        CountDownLatch creating = new CountDownLatch(1), release = new CountDownLatch(1);
        // Parks the draw thread at this log line, partway through making the renderer.
        holdAt("NeteaseView created GLRender", creating, release);
        view.init(320, 240);
        view.surfaceCreated(holder);
        Thread draw = new Thread(() -> view.draw(new byte[320 * 240 * 3 / 2], 320, 240));
        draw.start();
        creating.await();
        Thread destroy = new Thread(() -> view.surfaceDestroyed(holder));
        destroy.start();
        // Waits until destroy is blocked behind the held draw, or has already ended.
        while (destroy.isAlive() && destroy.getState() != Thread.State.BLOCKED) {
            Thread.sleep(1);
        }
        release.countDown();
        draw.join();
        destroy.join();
        AbstractLog.init(null);
        // Destroy ran after the renderer was made and cleared it, so mRender ends null rather than
        // holding a live renderer.
        assertNull(ReflectionHelpers.getField(view, "mRender"));
        assertTrue(errors.toString(), errors.isEmpty());
    }

    @Test
    public void drawsTexturesThroughTextureRender() throws Exception {
        float[] mtx = new float[16];
        Matrix.setIdentityM(mtx, 0);
        // Chosen before init; the view then builds a TextureRender instead of GL14Render.
        view.setUseTexture();
        view.init(640, 480);
        view.surfaceCreated(holder);
        // The texture renderer keeps its thread and meter under different field names.
        String[] path = {"mRender", "mRenderThread", "fpsMeter", "mIncomingFrameTimes"};
        Thread thread = paced(() -> view.draw(3, mtx, 640, 480), view, path);
        assertEquals(TextureRender.class, ReflectionHelpers.getField(view, "mRender").getClass());
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        for (int i = 0; i < 10; i++) {
            if (i == 5) {
                // Resizing halfway through must not disturb pacing; the rate still reads 10.
                view.surfaceChanged(holder, 0, 320, 240);
            }
            paced(() -> view.draw(3, mtx, 640, 480), view, path);
        }
        assertEquals(10, view.getRenderFps(), 0);
        view.surfaceDestroyed(holder);
        assertFalse(thread.isAlive());
        assertTrue(errors.toString(), errors.isEmpty());
    }
}
