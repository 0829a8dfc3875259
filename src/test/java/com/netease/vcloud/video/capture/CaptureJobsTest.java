/*
 * Drives camera capture end to end through VideoCapturerFactory on Robolectric, and
 * CameraOpenShadow fails opens on demand. Every callback of the capturer, its observer and the
 * switch handler becomes an Object[] whose first element names the event, and it is queued in
 * events. next takes the events strictly in order, so each test asserts the exact sequence the
 * capturer reports. Frames are pushed into the shadow on the capturer's own camera thread, whose
 * looper is caught when onCameraOpening fires, so start must run before post or frame. @After
 * stops and disposes the capturer and resets the logger and the open-failure count, so no test
 * carries state into the next.
 */
package com.netease.vcloud.video.capture;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.camera.Camera1Capturer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The capture jobs through VideoCapturerFactory, with Robolectric's camera shadow as the device. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {
    /**
     * Events in arrival order. The callbacks fire on the camera thread, so a blocking queue hands
     * them to the test thread.
     */
    private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
    /**
     * Set from onCameraOpening on the camera thread and read by post on the test thread, hence
     * volatile. Each opening overwrites it, including the one after a switch.
     */
    private volatile Looper cameraLooper;
    private CameraVideoCapturer capturer;

    private final CameraVideoCapturer.CameraEventsHandler handler = new CameraVideoCapturer.CameraEventsHandler() {
        public void onCameraError(String e) { add("error", e); }
        public void onCameraFreezed(String e) { }
        public void onCameraOpening(int id) { cameraLooper = Looper.myLooper(); add("opening", id); }
        public void onFirstFrameAvailable() { add("first"); }
        public void onCameraClosed() { add("closed"); }
    };
    private final CapturerObserver observer = new CapturerObserver() {
        public void onCapturerStarted(boolean ok) { add("started", ok); }
        public void onCapturerStopped() { add("stopped"); }
        public void onByteBufferFrameCaptured(int id, byte[] data, CaptureConfig c, int rotation, int display, boolean front, long t) {
            // Both the array handed over and a copy taken now are recorded. The first shows which
            // buffer the capturer passed, and the copy shows its content at callback time, before
            // the camera can reuse the buffer.
            add("bytes", data, data.clone(), c.toString(), rotation, display, front);
        }
        public void onTextureFrameCaptured(int id, SurfaceTexture st, int w, int h, int rotation, int display, boolean front, long t) {
            add("texture", id, st, w, h, rotation, display, front);
        }
        public void onOutputFormatRequest(int w, int h, int fps) { }
    };
    private final CameraVideoCapturer.CameraSwitchHandler switchHandler = new CameraVideoCapturer.CameraSwitchHandler() {
        public void onCameraSwitchDone(boolean front) { add("switched", front); }
        public void onCameraSwitchError(String e) { add("switchError", e); }
    };

    private void add(Object... event) { events.add(event); }

    /**
     * Waits up to five seconds for the next event and fails unless its name matches. A timeout
     * shows up as the expected name against null rather than as a NullPointerException.
     */
    private Object[] next(String name) throws InterruptedException {
        Object[] e = events.poll(5, TimeUnit.SECONDS);
        assertEquals(name, e == null ? null : e[0]);
        return e;
    }

    /**
     * Registers a camera with the given facing and sensor orientation in ShadowCamera, so the
     * capturer finds it when it enumerates cameras.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Before
    public void twoCameras() {
        // The back camera is id 0 at 90 degrees and the front camera is id 1 at 270 degrees. frame
        // and the texture test expect these orientations as the frame rotation.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void release() throws Exception {
        // A null logger stops the capture classes from logging to any proxy installed by a test,
        // as logsGoToTheLoggerGivenToInit shows.
        AbstractLog.init(null);
        CameraOpenShadow.failures = 0;
        if (capturer != null) {
            capturer.stopCapture();
            capturer.dispose();
        }
    }

    /**
     * Creates, initialises and starts a capturer, then checks that the camera id matching front (1
     * or 0) was opened and that the start succeeded, before returning the opened Camera.
     */
    private Camera start(boolean front, boolean texture, int w, int h, int fps) throws Exception {
        capturer = (CameraVideoCapturer) VideoCapturerFactory.createCameraCapturer(front, handler, texture);
        capturer.initialize(RuntimeEnvironment.getApplication(), observer, null);
        capturer.startCapture(w, h, fps);
        assertEquals(front ? 1 : 0, next("opening")[1]);
        assertEquals(true, next("started")[1]);
        return camera();
    }

    /** The capturer's camera, whose shadow delivers frames and focus as the device would. */
    private Camera camera() throws Exception {
        // The Camera sits in a private field of Camera1Capturer, and reflection reaches it so that
        // its shadow can be driven.
        Field field = Camera1Capturer.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(capturer);
    }

    private void post(Runnable task) {
        // A new Handler on the caught looper queues the task behind whatever the camera thread
        // already has pending, which keeps frames and capturer work in order.
        new Handler(cameraLooper).post(task);
    }

    /** Delivers NV21 bytes in the buffer on the camera thread, as a device does, and checks what arrives. */
    private void frame(Camera camera, byte[] buffer, boolean first, String config, int display, boolean front) throws Exception {
        // Fills the buffer with the pattern i * 31 + 7, truncated to a byte, so that a copied or
        // zeroed array would not match sent.
        for (int i = 0; i < buffer.length; i++) buffer[i] = (byte) (i * 31 + 7);
        byte[] sent = buffer.clone();
        post(() -> shadowOf(camera).invokePreviewCallback(buffer));
        if (first) next("first");
        Object[] e = next("bytes");
        // The observer must get the very array the camera filled: the capturer passes the camera's
        // buffer through without copying it.
        assertSame(buffer, e[1]);
        assertArrayEquals(sent, (byte[]) e[2]);
        // Elements 3 to 6 are the CaptureConfig text, the rotation, the display rotation and the
        // facing. The rotation is the sensor orientation set in twoCameras.
        assertArrayEquals(new Object[]{config, front ? 270 : 90, display, front}, Arrays.copyOfRange(e, 3, 7));
        CountDownLatch returned = new CountDownLatch(1); // the camera thread has finished the frame
        // Posting after the frame and waiting for that post proves the camera thread has finished
        // the callback, including handing the buffer back, before the test goes on.
        post(returned::countDown);
        assertTrue(returned.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void logsGoToTheLoggerGivenToInit() {
        List<String> lines = new ArrayList<>();
        // The proxy records every log call as the method name, the tag and the message, for
        // example an "i" line tagged Camera1Capturer.
        AbstractLog.init((AbstractLog.VcloudLog) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AbstractLog.VcloudLog.class}, (p, m, a) -> lines.add(m.getName() + " " + a[0] + ": " + a[1])));
        VideoCapturerFactory.createCameraCapturer(true, null, true);
        assertTrue(lines.contains("i Camera1Capturer: Camera1Capturer isCapturingToTexture : true"));
        int count = lines.size();
        // After init(null), creating a capturer adds no lines, so the earlier logger is no longer
        // called.
        AbstractLog.init(null);
        VideoCapturerFactory.createCameraCapturer(true, null, true);
        assertEquals(count, lines.size());
    }

    @Test
    public void capturesByteFramesInTheChosenFormat() throws Exception {
        Camera camera = start(false, false, 640, 480, 15);
        Camera.Parameters p = camera.getParameters();
        // For 640x480 at 15 fps the camera gets preview-size 640x480, a fixed range of 15000,15000
        // in thousandths of a frame per second, and the NV21 preview format.
        assertEquals("640x480 15000,15000 " + ImageFormat.NV21, p.get("preview-size") + " " + p.get("preview-fps-range") + " " + p.getPreviewFormat());
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The capturer queues three callback buffers up front.
        assertEquals(3, buffers.size());
        byte[] buffer = buffers.get(0);
        // NV21 takes 12 bits a pixel: 640 * 480 * 3 / 2 = 460800 bytes.
        assertEquals(640 * 480 * 3 / 2, buffer.length);

        frame(camera, buffer, true, "640x480@[15.0:15.0]", 90, false);
        // The shadow records every addCallbackBuffer call, so a returned buffer shows up again as
        // a fourth entry.
        assertSame(buffer, buffers.get(3)); // back to the camera, for the next frame
        frame(camera, buffer, false, "640x480@[15.0:15.0]", 90, false);

        // Stopping reports the camera closed before the observer hears it stopped, and it releases
        // the Camera.
        capturer.stopCapture();
        next("closed");
        next("stopped");
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void opensTheCameraAgainAfterAFailedOpen() throws Exception {
        // One open fails, so a second opening event can only come from the capturer's retry.
        CameraOpenShadow.failures = 1;
        capturer = (CameraVideoCapturer) VideoCapturerFactory.createCameraCapturer(false, handler, false);
        capturer.initialize(RuntimeEnvironment.getApplication(), observer, null);
        capturer.startCapture(640, 480, 15);
        next("opening");
        Object[] e = null;
        // Robolectric's clock only moves when advanced, so each round advances it 100 ms to let
        // the delayed retry come due and then polls briefly, for at most 100 rounds.
        for (int i = 0; i < 100 && e == null; i++) {
            ShadowSystemClock.advanceBy(100, TimeUnit.MILLISECONDS); // the retry waits 500 ms
            e = events.poll(50, TimeUnit.MILLISECONDS);
        }
        assertEquals("opening", e == null ? null : e[0]);
        assertEquals(true, next("started")[1]);
    }

    @Test
    public void capturesToTheSurfaceTexture() throws Exception {
        Camera camera = start(true, true, 640, 480, 15);
        // In texture mode no callback buffers are queued, because frames come through the
        // SurfaceTexture.
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().isEmpty());
        SurfaceTexture texture = capturer.getCameraTexture();
        ((SurfaceTexture.OnFrameAvailableListener) capturer).onFrameAvailable(texture);
        // The test calls onFrameAvailable itself, as the SurfaceTexture would, and the first frame
        // still brings onFirstFrameAvailable.
        next("first");
        // Besides the texture and the 640x480 size, the event carries the front camera's 270
        // sensor rotation and front = true.
        assertArrayEquals(new Object[]{"texture", 10, texture, 640, 480, 270, 90, true}, next("texture"));
    }

    @Test
    public void changesFormatWhileCapturing() throws Exception {
        // The requested 600x400 at 30 fps becomes 640x480 with a 10 to 30 fps range, as the config
        // string shows.
        Camera camera = start(false, false, 600, 400, 30);
        byte[] old = shadowOf(camera).getAddedCallbackBuffers().get(0);
        frame(camera, old, true, "640x480@[10.0:30.0]", 90, false);

        // The format change is applied on the camera thread. Posting an idle marker and waiting
        // for it ensures that the change has been applied before the test checks it.
        capturer.changeCaptureFormat(320, 240, 15);
        post(() -> add("idle"));
        next("idle");
        List<byte[]> buffers = shadowOf(camera).getAddedCallbackBuffers();
        // The newest queued buffer has the new size: 320 * 240 * 3 / 2 = 115200 bytes.
        byte[] buffer = buffers.get(buffers.size() - 1);
        assertEquals(320 * 240 * 3 / 2, buffer.length);
        assertEquals(320, camera.getParameters().getPreviewSize().width);
        // No bytes event is queued for the old buffer, so the next event that frame reads belongs
        // to the new buffer.
        post(() -> shadowOf(camera).invokePreviewCallback(old)); // dropped: not a buffer of this format
        frame(camera, buffer, false, "320x240@[15.0:15.0]", 90, false);
    }

    @Test
    public void switchesToTheOtherCamera() throws Exception {
        Camera back = start(false, false, 640, 480, 15);
        // A switch closes the back camera, opens id 1, reports started again, and then reports the
        // switch with front = true.
        capturer.switchCamera(switchHandler);
        next("closed");
        assertEquals(1, next("opening")[1]);
        assertEquals(true, next("started")[1]);
        assertEquals(true, next("switched")[1]);
        assertTrue(shadowOf(back).isReleased());
        Camera front = camera();
        // The front camera's frames carry rotation 270 and front = true, while the display
        // rotation stays 90.
        frame(front, shadowOf(front).getAddedCallbackBuffers().get(0), true, "640x480@[15.0:15.0]", 90, true);
    }

    @Test
    public void switchFailsWithOneCameraOrWhenStopped() throws Exception {
        capturer = (CameraVideoCapturer) VideoCapturerFactory.createCameraCapturer(false, handler, false);
        capturer.initialize(RuntimeEnvironment.getApplication(), observer, null);
        // Before startCapture there is no camera, so the switch is refused with an error.
        capturer.switchCamera(switchHandler);
        assertEquals("Camera is stopped.", next("switchError")[1]);
        capturer.startCapture(640, 480, 15);
        next("opening");
        next("started");
        capturer.switchCamera(switchHandler); // the refused switch left none pending
        next("closed");
        next("opening");
        next("started");
        assertEquals(true, next("switched")[1]);
        // With only the back camera left registered, a further switch has nothing to switch to.
        ShadowCamera.clearCameraInfo();
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        capturer.switchCamera(switchHandler);
        assertEquals("No camera to switch to.", next("switchError")[1]);
    }

    @Test
    public void controlsZoomFlashExposureAndOrientation() throws Exception {
        Camera camera = start(false, false, 640, 480, 15);
        // The maximum zoom reads 0, yet getCurrentZoom reports the value that was set.
        assertEquals(0, capturer.getMaxZoom());
        capturer.setZoom(3);
        assertEquals(3, capturer.getCurrentZoom());

        assertEquals(2, capturer.setFlash(true)); // no torch
        // Once the parameters list torch, setFlash returns 0 and the flash mode moves between
        // torch and off.
        camera.getParameters().set("flash-mode-values", "torch,off");
        assertEquals(0, capturer.setFlash(true));
        assertEquals("torch", camera.getParameters().getFlashMode());
        assertEquals(0, capturer.setFlash(false));
        assertEquals("off", camera.getParameters().getFlashMode());

        // The capturer reports a range of -6 to 6 for this camera and keeps a value set within it.
        assertEquals(-6, capturer.getMinExposureCompensation());
        assertEquals(6, capturer.getMaxExposureCompensation());
        capturer.setExposureCompensation(4);
        assertEquals(4, capturer.getExposureCompensation());

        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        // Rotating the display to 90 degrees and notifying the capturer changes the display value
        // that frames carry from 90 to 0.
        shadowOf(wm.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        capturer.onConfigurationChanged();
        frame(camera, shadowOf(camera).getAddedCallbackBuffers().get(0), true, "640x480@[15.0:15.0]", 0, false);

        capturer.stopCapture(); // no camera: flash and exposure report 0
        assertEquals(0, capturer.setFlash(true));
        assertEquals(0, capturer.getMaxExposureCompensation());
    }

    @Test
    public void focusesOnAnAreaAndReportsIt() throws Exception {
        Camera camera = start(false, false, 640, 480, 15);
        // The arguments are a point (100, 200) and a size of 100. The camera is switched to auto
        // focus with one area 100 wide.
        capturer.setFocusArea(100, 200, 100);
        capturer.setFocusAreaCallback(rect -> add("focus", rect));
        Camera.Parameters p = camera.getParameters();
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, p.getFocusMode());
        assertEquals(1, p.getFocusAreas().size());
        assertEquals(100, p.getFocusAreas().get(0).rect.width());
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // The callback reports the area centred on the point: 100 ± 50 by 200 ± 50 gives (50, 150,
        // 150, 250).
        assertEquals(new Rect(50, 150, 150, 250), next("focus")[1]);

        capturer.setFocusArea(100, 200, 100);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);
        // A failed focus reports null instead of a rect.
        assertNull(next("focus")[1]);
    }
}
