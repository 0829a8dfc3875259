/*
 * Drives one capture session end to end, with Robolectric standing in for the device. It registers
 * a camera, sets up the effect with a watermark and the view on a proxied surface holder, then
 * starts the capturer. Frames arrive only when the test fills the capturer's callback buffers and
 * fires the preview callback on the capturer's camera thread. The observer converts each frame to
 * I420, draws it and counts it. Two latches set the order: frames are pushed after the capturer
 * reports its start, and results are printed after both frames are counted or five seconds pass.
 */
package com.netease.vcloud.video.example;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.capture.VideoCapturer;
import com.netease.vcloud.video.capture.VideoCapturerFactory;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.vcloud.VCloudVideoEffect;
import com.netease.vcloud.video.render.NeteaseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library's example, run under Robolectric by `mvn -q test -Dtest=Example`: the host's part
 * (a back camera in Robolectric's camera shadow, a surface for the view, two NV21 frames pushed as
 * the device would) around capture, YUV processing with a watermark and the preview view.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Camera id 0 is registered in Robolectric's camera shadow as back-facing with orientation
        // 90, so the capturer finds a camera to open without a device.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Context context = RuntimeEnvironment.getApplication();

        final VCloudVideoEffect effect = new VCloudVideoEffect();
        effect.init(context, false, false);
        Bitmap mark = Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888);
        mark.eraseColor(Color.WHITE);
        effect.addWaterMark(mark, VideoEffect.Rect.leftTop, 8, 8);

        final NeteaseView view = new NeteaseView(context);
        view.init(640, 480);
        final Surface surface = new Surface(new SurfaceTexture(1));
        // The holder is a dynamic proxy: getSurface returns the test's surface and every other
        // method returns null, so the view gets a surface without a real window.
        view.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) -> method.getName().equals("getSurface") ? surface : null));

        // started opens once onCapturerStarted runs; delivered needs two frames, one countDown
        // each in onByteBufferFrameCaptured.
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch delivered = new CountDownLatch(2);
        // One-element arrays let the anonymous observer, which can capture only effectively final
        // locals, hand the last frame's format and I420 result back to this method.
        final VideoEffect.YUVData[] i420 = new VideoEffect.YUVData[1];
        final CaptureConfig[] chosen = new CaptureConfig[1];
        VideoCapturer capturer = VideoCapturerFactory.createCameraCapturer(false, new CameraVideoCapturer.CameraEventsHandler() {
            public void onCameraError(String errorDescription) { System.out.println("camera error: " + errorDescription); }
            public void onCameraFreezed(String errorDescription) { }
            public void onCameraOpening(int id) { }
            public void onFirstFrameAvailable() { System.out.println("first frame available"); }
            public void onCameraClosed() { }
        }, false);
        capturer.initialize(context, new CapturerObserver() {
            public void onCapturerStarted(boolean success) { System.out.println("capturer started: " + success); started.countDown(); }
            public void onCapturerStopped() { System.out.println("capturer stopped"); }
            public void onByteBufferFrameCaptured(int textureId, byte[] data, CaptureConfig format, int cameraOrientation, int displayOrientation, boolean isFrontCamera, long timestamp) {
                chosen[0] = format;
                // Only the first element of the result is kept; its data, width and height feed
                // both the view and the final printout.
                i420[0] = effect.TOYUV420(data, VideoEffect.DataFormat.NV21, format.width, format.height, 90, 90, format.width, format.height, false, true)[0];
                view.draw(i420[0].data, i420[0].width, i420[0].height);
                delivered.countDown();
            }
            public void onTextureFrameCaptured(int textureId, SurfaceTexture surfaceTexture, int width, int height, int cameraOrientation, int displayOrientation, boolean isFrontCamera, long timestamp) { }
            public void onOutputFormatRequest(int width, int height, int fps) { }
        }, null);
        capturer.startCapture(640, 480, 15);
        // The result of await is ignored, so if the capturer never reports a start, the test
        // carries on after five seconds.
        started.await(5, TimeUnit.SECONDS);

        // The device's part: fill the capturer's callback buffers with NV21 frames (grey Y, neutral
        // chroma) and deliver them on the camera thread, as a camera does.
        Field field = capturer.getClass().getDeclaredField("camera");
        // Lets get read the capturer's camera field whatever its declared access.
        field.setAccessible(true);
        // The shadow holds the buffers the capturer queued and can fire the camera's preview
        // callback, which is how the test plays the device.
        final ShadowCamera camera = shadowOf((Camera) field.get(capturer));
        Handler cameraThread = null;
        // The camera thread is found by name among all live threads; if none matches, cameraThread
        // stays null and the post below throws a NullPointerException.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("Camera1CaptureThread")) {
                cameraThread = new Handler(((HandlerThread) thread).getLooper());
            }
        }
        for (int i = 0; i < 2; i++) {
            SystemClock.sleep(66); // Robolectric's clock: one frame every 66 ms, as at 15 fps
            // Buffer i of those the capturer added, so at least two must have been added by the
            // second pass.
            final byte[] frame = camera.getAddedCallbackBuffers().get(i);
            // 60 for the first frame, 120 for the second.
            final int luma = 60 + 60 * i;
            cameraThread.post(() -> {
                // The first 640 * 480 = 307200 bytes are the Y plane; the next line gives the rest
                // of the buffer, NV21's interleaved chroma, the neutral value 128.
                Arrays.fill(frame, 0, 640 * 480, (byte) luma);
                Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
                // Posted to the camera thread, so the capturer receives the frame on that thread,
                // as it would from a camera.
                camera.invokePreviewCallback(frame);
            });
            Thread.sleep(300); // time for the render thread to draw it
        }
        // Returns at once if both frames were counted, otherwise after at most five seconds.
        delivered.await(5, TimeUnit.SECONDS);
        capturer.stopCapture();
        capturer.dispose();

        System.out.println("capture size: " + chosen[0]);
        // The latch falls by one per frame, so 2 minus what is left is the number of frames the
        // observer handled, e.g. 2 - 0 = 2.
        System.out.println("frames delivered: " + (2 - delivered.getCount()));
        // i420[0] is still null if no frame arrived, and then this line throws.
        System.out.println("I420: " + i420[0].width + "x" + i420[0].height + ", " + i420[0].data.length + " bytes");
        // The Y plane is stored row by row, so pixel (x, y) sits at y * width + x: (10,10) is at
        // 10 * width + 10 and (200,300) at 300 * width + 200. The & 0xff turns each signed byte
        // into 0 to 255.
        System.out.println("I420 Y at (0,0), inside the watermark (10,10), and (200,300): " + (i420[0].data[0] & 0xff) + " "
                + (i420[0].data[10 * i420[0].width + 10] & 0xff) + " " + (i420[0].data[300 * i420[0].width + 200] & 0xff));
        System.out.println("render fps: " + view.getRenderFps());
        // The view is told its surface is gone before the next line releases that surface.
        view.surfaceDestroyed(null);
        surface.release(); // the host's part: its window surface goes once the view is done with it
        effect.unInit();
    }
}
