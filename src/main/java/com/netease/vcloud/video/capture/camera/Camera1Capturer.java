/*
 * Runs a camera through the legacy Android Camera API on a private HandlerThread and hands each
 * frame to a CapturerObserver. Frames arrive either as preview byte buffers through onPreviewFrame
 * or as SurfaceTexture frames through onFrameAvailable, depending on captureToTexture. initialize
 * must come first, because it creates the SurfaceTexture and the handler thread. startCapture then
 * posts the open, and startPreviewOnCameraThread picks the fps range and size, applies the
 * parameters and allocates the callback buffers. Every posted task is gated on the capturing flag
 * and carries this object as its token, so stopping can clear it and drop pending work. dispose
 * quits the thread.
 */
package com.netease.vcloud.video.capture.camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.capture.CameraVideoCapturer;
import com.netease.vcloud.video.capture.CaptureConfig;
import com.netease.vcloud.video.capture.CapturerObserver;
import com.netease.vcloud.video.capture.FormatSelector;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera capturer implementation using Android Camera API.
 */
public class Camera1Capturer implements SurfaceTexture.OnFrameAvailableListener, Camera.PreviewCallback, CameraVideoCapturer {

    /**
     * When true, frames are taken from the SurfaceTexture, and both the preview format and the
     * callback buffers are skipped. When false, frames come as byte arrays through onPreviewFrame.
     */
    private final boolean captureToTexture;
    /**
     * Guards cameraId and the open sequence, which the start path and the switch path both touch.
     */
    private final Object cameraLock = new Object();

    private Camera camera;
    /** Whether capture is running. */
    private final AtomicBoolean capturing = new AtomicBoolean();
    /**
     * Created in initialize. startCapture refuses to run while it is null, even when a SurfaceView
     * preview is used instead.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * use setPreviewDisplay() is priority over {@link Camera#setPreviewTexture(SurfaceTexture)}
     */
    private SurfaceView previewDisplay;

    private Context context;
    private final CameraEventsHandler eventsHandler;
    /**
     * format after setParameter
     */
    private CaptureConfig captureConfig;
    /**
     * Index passed to Camera.open. A switch advances it modulo the number of cameras.
     */
    private int cameraId;
    private Camera.CameraInfo cameraInfo;
    private int previewWidth;
    private int previewHeight;
    private int previewFps;
    private int displayOrientation;
    /**
     * Reset to 0 for each startCapture, which allows exactly one delayed retry after a failed
     * open.
     */
    private int openRetries;
    private CapturerObserver observer;
    /**
     * Passed to the SurfaceTexture constructor and reported with every frame delivered to the
     * observer.
     */
    private int textureId = 10;
    /**
     * Number of preview callback buffers allocated on each reconfiguration. A change takes effect
     * at the next configuration.
     */
    private int bufferCount = 3;
    private boolean cameraFlag = false;
    /**
     * When true, the result of chooseSupportedSize replaces the smallest-larger preview size.
     */
    private boolean supportedSizeRatio = false;

    private final Object switchLock = new Object();
    /**
     * Written under switchLock so that only one switch is in flight at a time. It is cleared on
     * the camera thread once the switch finishes.
     */
    private volatile boolean switchPending;

    /**
     * Volatile because it is read from the caller's thread and from SurfaceTexture callback
     * threads.
     */
    private volatile Handler cameraHandler;
    /**
     * Created lazily by setFocusArea and re-pointed at each newly opened camera. It is released
     * and set to null on every stop.
     */
    private FocusController focusController;
    /**
     * Reset on every open, so onFirstFrameAvailable fires once per start or switch.
     */
    private boolean firstFrameReported;
    // Preview callback buffers keyed by their backing array.

    private final Map<byte[], ByteBuffer> queuedBuffers = new HashMap<>();

    private Camera.AutoFocusCallback autoFocusCallback;

    /**
     * Holds the last requested zoom. It is clamped to the range 0 to maxZoom only while a camera
     * is open and supports zoom.
     */
    private int currentZoom = 0;
    private int maxZoom = 0;

    public Camera1Capturer(
        boolean cameraFront, CameraEventsHandler eventsHandler, boolean captureToTexture) {
        // Fails early when the device reports no cameras.
        if (CameraUtils.getCameraCount() == 0) {
            throw new RuntimeException("No cameras available");
        }
        // Selects index 1 when cameraFront is set and index 0 otherwise. The facing direction is
        // read later from CameraInfo.
        if (cameraFront) {
            cameraId = 1;
        } else {
            cameraId = 0;
        }
        this.eventsHandler = eventsHandler;
        this.captureToTexture = captureToTexture;
        AbstractLog.i("Camera1Capturer", "Camera1Capturer isCapturingToTexture : " + this.captureToTexture);
    }

    @Override
    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        // Make sure camera configuration is done on the same thread as all other Camera operations.
        postToCameraThread(new Runnable() {
            @Override public void run() {
                startPreviewOnCameraThread(width, height, framerate);
            }
        });
    }

    @Override
    public void setFocus() {
    }

    @Override
    public void setFocusArea(float x, float y, int areaSize) {
        // Needs initialize to have run and a camera to be open, which happens only after the
        // posted start task succeeds.
        if (!isInitialized() || this.camera == null) {
            AbstractLog.w("Camera1Capturer", "setFocusArea failed because camera not initialized or mCamera == null");
        } else {
            if (focusController == null) {
                focusController = new FocusController(context);
                focusController.setCamera(camera);
            }
            focusController.focusArea(x, y, areaSize);
        }
    }

    @Override
    public void setFocusAreaCallback(AreaFocusCallback focusCallBack) {
        // A callback set before the first setFocusArea creates the controller is not stored
        // anywhere.
        if (focusController != null) {
            this.focusController.setAreaFocusCallback(focusCallBack);
        }
    }

    @Override
    public void setAutoFocus(boolean autoFocus) {
    }

    private void resetFocus() {
    }

    private void onPreviewStarted() {
    }

    @Override
    public void setZoom(int zoom) {
        // Example: with maxZoom 30, a request of 45 becomes 30 and a request of -5 becomes 0. With
        // no camera open, the raw value is kept unclamped.
        currentZoom = zoom;
        try {
            if (this.camera != null) {
                Camera.Parameters para = camera.getParameters();
                if (para.isZoomSupported()) {
                    // maxZoom is refreshed here so getMaxZoom can return the cached value later.
                    maxZoom = para.getMaxZoom();
                    if (currentZoom > maxZoom) {
                        currentZoom = maxZoom;
                    } else if (currentZoom < 0) {
                        currentZoom = 0;
                    }
                    para.setZoom(currentZoom);
                    try {
                        this.camera.setParameters(para);
                    } catch (Exception e) {
                        AbstractLog.w("Camera1Capturer", "Camera setParameters Fail", e);
                    }
                }
            }
        } catch (Exception e) {
            AbstractLog.w("Camera1Capturer", "et camera zoom para fail", e);
            e.printStackTrace();
        }
    }

    @Override
    public int getCurrentZoom() {
        return currentZoom;
    }

    @Override
    public int getMaxZoom() {
        // Both branches read the same value. With no camera, or no zoom support, the cached
        // maxZoom is returned, which is 0 until a camera has reported zoom support.
        try {
            if (this.camera != null) {
                Camera.Parameters para = camera.getParameters();
                if (para.isZoomSupported() && para.isSmoothZoomSupported()) {
                    maxZoom = para.getMaxZoom();
                } else if (para.isZoomSupported()) {
                    maxZoom = para.getMaxZoom();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return maxZoom;
    }

    @Override
    public int setFlash(boolean bEnable) {
        try {
            // 0: success, 2: torch not supported, 1: error
            int flashCode = 0;
            // With no camera open, the method falls through and returns 0.
            if (this.camera != null) {
                Camera.Parameters p = this.camera.getParameters();
                List<String> supportedFlashModes = p.getSupportedFlashModes();
                if (supportedFlashModes != null) {
                    if (supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(bEnable ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                        try {
                            this.camera.setParameters(p);
                        } catch (Exception e) {
                            AbstractLog.w("Camera1Capturer", "Camera setParameters setFlash failed", e);
                            flashCode = 1;
                        }
                    } else {
                        flashCode = 2;
                        AbstractLog.i("Camera1Capturer", "not supported torchflash");
                    }
                } else {
                    // A null flash-mode list is treated as no torch support.
                    return 2;
                }
            }
            return flashCode;
        } catch (Exception e) {
            AbstractLog.e("Camera1Capturer", "set camera flash para Fail", e);
            return 1;
        }
    }

    @Override
    public void switchCamera(final CameraSwitchHandler handler) {
        // Checked before taking the lock, so a single-camera device fails immediately without
        // touching switchPending.
        if (CameraUtils.getCameraCount() < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to.");
            }
            return;
        }
        synchronized (switchLock) {
            if (switchPending) {
                AbstractLog.e("Camera1Capturer", "Ignoring camera switch request.");
                if (handler != null) {
                    handler.onCameraSwitchError("Pending camera switch already in progress.");
                }
                return;
            }
            switchPending = true;
        }

        final boolean didPost = postToCameraThread(new Runnable() {
            @Override
            public void run() {
                // Runs the handler callbacks on the camera thread, after the new camera has
                // started or failed to start.
                switchCameraOnCameraThread();

                setFocus();

                synchronized (switchLock) {
                    // Cleared before the handler is notified, so the handler may request another
                    // switch straight away.
                    switchPending = false;
                }
                if (handler != null) {
                    handler.onCameraSwitchDone(CameraUtils.isFrontFacing(cameraInfo));
                }
            }
        });
        // Posting fails when capture is stopped or the handler is absent, so the pending flag must
        // be undone here.
        if (!didPost) {
            synchronized (switchLock) {
                switchPending = false;
            }
            if (handler != null) {
                handler.onCameraSwitchError("Camera is stopped.");
            }
        }
    }

    @Override
    public void onConfigurationChanged() {
        try {
            // Only updates the orientation reported with frames; the camera's display orientation
            // is not changed here. Before the first open cameraInfo is null, and the resulting
            // exception is caught and logged.
            final int deviceOrientation = getDeviceOrientation();
            displayOrientation = computeDisplayOrientation(deviceOrientation, cameraInfo);
            AbstractLog.i("Camera1Capturer","onConfigurationChanged Camera orientation: " + cameraInfo.orientation
                    + " .Device orientation: " + deviceOrientation + " setDisplayOrientation: " + displayOrientation);
        } catch (Exception e) {
            AbstractLog.w("Camera1Capturer", "onConfigurationChanged failed", e);
        }
    }

    @Override
    public int getExposureCompensation() {
        try {
            // Returns 0 both when no camera is open and when the query throws, so 0 cannot tell
            // failure apart from a real value.
            return this.camera == null ? 0 : this.camera.getParameters().getExposureCompensation();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public void setExposureCompensation(int value) {
        // A failure is only logged, and the camera keeps its previous compensation.
        if (this.camera != null) {
            try {
                Camera.Parameters para = camera.getParameters();
                para.setExposureCompensation(value);
                this.camera.setParameters(para);
            } catch (Exception e) {
                AbstractLog.w("Camera1Capturer", "Camera setParameters setFlash failed", e);
            }

        }
    }

    @Override
    public int getMaxExposureCompensation() {
        try {
            return this.camera == null ? 0 : this.camera.getParameters().getMaxExposureCompensation();
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public int getMinExposureCompensation() {
        try {
            return this.camera == null ? 0 : this.camera.getParameters().getMinExposureCompensation();
        } catch (Exception e) {
            return 0;
        }
    }

    private void switchCameraOnCameraThread() {
        checkCameraThread();
        // A switch that reaches the thread after a stop does nothing.
        if (!capturing.get()) {
            AbstractLog.e("Camera1Capturer", "switchCameraOnCameraThread: Camera is stopped");
            return;
        }
        AbstractLog.i("Camera1Capturer", "switchCameraOnCameraThread");
        // Passing false keeps capturing set and keeps queued tasks, so the restart below passes
        // its own capturing check.
        stopCaptureOnCameraThread(false /* stopHandler */);
        synchronized (cameraLock) {
            // Example: with two cameras, index 1 becomes (1+1)%2 = 0.
            cameraId = (cameraId + 1) % Camera.getNumberOfCameras();
        }
        // Reopens at the last requested preview size and rate. Any open failure is handled by
        // startCaptureOnCameraThread, including its teardown.
        startCaptureOnCameraThread(previewWidth, previewHeight, previewFps);
        AbstractLog.i("Camera1Capturer", "switchCameraOnCameraThread done");
    }

    @Override
    public void startCapture(
            final int width, final int height, final int framerate) {
        AbstractLog.i("Camera1Capturer", "startCapture requested: " + width + "x" + height + "@" + framerate);
        // Throws unless initialize has supplied a context and an observer.
        if (!isInitialized()) {
            throw new IllegalStateException("startCapture called in uninitialized state");
        }
        if (surfaceTexture == null) {
            observer.onCapturerStarted(false);
            if (eventsHandler != null) {
                eventsHandler.onCameraError("No SurfaceTexture created.");
            }
            return;
        }
        // getAndSet makes a second concurrent start return without posting anything.
        if (capturing.getAndSet(true)) {
            AbstractLog.e("Camera1Capturer", "Camera has already been started.");
            return;
        }
        // The retry counter is reset only here. The delayed retry re-enters
        // startCaptureOnCameraThread directly, so it keeps the count.
        final boolean didPost = postToCameraThread(new Runnable() {
            @Override
            public void run() {
                openRetries = 0;
                startCaptureOnCameraThread(width, height, framerate);
            }
        });

        // Undoes the flag set above so a later start can try again.
        if (!didPost) {
            observer.onCapturerStarted(false);
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Could not post task to camera thread.");
            }
            capturing.set(false);
        }
    }

    private void startCaptureOnCameraThread(
            final int width, final int height, final int framerate) {
        checkCameraThread();
        // A stop that arrived while this task was queued wins.
        if (!capturing.get()) {
            AbstractLog.e("Camera1Capturer", "startCaptureOnCameraThread: Camera is stopped");
            return;
        }
        // Opening twice would leak the first camera, so a second start is ignored.
        if (camera != null) {
            AbstractLog.e("Camera1Capturer", "startCaptureOnCameraThread: Camera has already been started.");
            return;
        }

        firstFrameReported = false;
        // Try to open the camera, starting from cameraId.
        try {
            try {
                synchronized (cameraLock) {
                    AbstractLog.i("Camera1Capturer", "Opening camera " + cameraId);
                    if (eventsHandler != null) {
                        eventsHandler.onCameraOpening(cameraId);
                    }
                    camera = Camera.open(cameraId);
                    // 设置相机
                    if (focusController != null)
                        focusController.setCamera(camera);

                    cameraInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(cameraId, cameraInfo);
                }
            } catch (RuntimeException e) {
                // The first failed open schedules one retry after 500 ms. A second failure is
                // rethrown into the outer catch, which tears down with stopHandler=true.
                openRetries++;
                if (openRetries <= 1) {
                    AbstractLog.e("Camera1Capturer", "Camera.open failed, retrying " + e.getMessage());
                    postToCameraThreadDelayed(500, new Runnable() {
                        @Override
                        public void run() {
                            startCaptureOnCameraThread(width, height, framerate);
                        }
                    });
                    return;
                }
                throw e;
            }
            // A SurfaceView preview takes priority. The SurfaceTexture is used only when no
            // display was given.
            if (previewDisplay != null) {
                camera.setPreviewDisplay(previewDisplay.getHolder());
                AbstractLog.i("Camera1Capturer", "use display preview");
            } else {
                camera.setPreviewTexture(surfaceTexture);
                AbstractLog.i("Camera1Capturer", "set surfaceTexture preview");
            }

            camera.setErrorCallback(errorCallback);
            // onCapturerStarted(true) is reached only if configuration succeeds. An exception from
            // setParameters or startPreview goes to the catch below.
            startPreviewOnCameraThread(width, height, framerate);
            observer.onCapturerStarted(true);
            // Registered again after opening, even though initialize already set the same
            // listener.
            if (captureToTexture) {
                surfaceTexture.setOnFrameAvailableListener(this);
            }
        } catch (IOException | RuntimeException e) {
            AbstractLog.e("Camera1Capturer", "startCapture failed " + e.getMessage());
            // Clears capturing, drops queued tasks and releases any camera that did open.
            stopCaptureOnCameraThread(true /* stopHandler */);
            observer.onCapturerStarted(false);
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Camera can not be started.");
            }
            return;
        }
    }

    /**
     * Picks an fps range and a preview size for the request and applies them. It also sets up the
     * frame callback path and starts the preview. Requests that resolve to the current config are
     * skipped.
     */
    private void startPreviewOnCameraThread(final int width, final int height, final int framerate) {
        checkCameraThread();
        if (!capturing.get() || camera == null) {
            AbstractLog.e("Camera1Capturer", "startPreviewOnCameraThread: Camera is stopped");
            return;
        }
        AbstractLog.i("Camera1Capturer", "startPreviewOnCameraThread requested: " + width + "x" + height + "@" + framerate);
        // The requested values, not the chosen ones, are stored, so a camera switch asks for the
        // same format again.
        this.previewWidth = width;
        this.previewHeight = height;
        this.previewFps = framerate;

        Camera.Parameters parameters = camera.getParameters();

        // Find closest supported fps range.
        final List<CaptureConfig.FrameRate> fpsRanges = CameraUtils.toFpsRanges(parameters.getSupportedPreviewFpsRange());
        AbstractLog.i("Camera1Capturer", "Supported fps ranges: " + fpsRanges);

        final List<CaptureConfig.FrameRate> elegibleFpsRanges = new ArrayList<>();
        for (int i = 0; i < fpsRanges.size(); i++) {
            // Supported ranges are scaled by 1000. Example: at 30 fps, ranges [15000,15000],
            // [15000,30000] and [30000,30000] leave the last two as eligible.
            if (fpsRanges.get(i).max >= framerate * 1000) {
                elegibleFpsRanges.add(fpsRanges.get(i));
            }
        }

        // Just in case we do not have any eligible range.
        if (elegibleFpsRanges.isEmpty()) {
            // If no range reaches the requested rate, all supported ranges become candidates
            // again.
            elegibleFpsRanges.addAll(fpsRanges);
        }

        AbstractLog.i("Camera1Capturer", "Available fps ranges: " + elegibleFpsRanges);

        final CaptureConfig.FrameRate frameRate = FormatSelector.chooseClosestFrameRate(elegibleFpsRanges, framerate);
        AbstractLog.i("Camera1Capturer", "choose fps ranges: " + frameRate);

        final List<Resolution> supportedPreviewSizes = CameraUtils.toResolutions(parameters.getSupportedPreviewSizes());
        Resolution resolution = FormatSelector.chooseSmallestLargerSize(supportedPreviewSizes, width, height);
        // The smallest-larger choice is always computed first and is replaced here when
        // supportedSizeRatio is set.
        if (supportedSizeRatio) {
            resolution = FormatSelector.chooseSupportedSize(supportedPreviewSizes, width, height);
        }
        final CaptureConfig newConfig = new CaptureConfig(resolution.getWidth(), resolution.getHeight(), frameRate);

        // Return if format not changed
        if (newConfig.equals(captureConfig)) {
            // Leaves the running preview untouched. The requested values stored above are still
            // updated.
            return;
        }

        applyDefaultParameters(parameters);
        // A chosen range with a non-positive max leaves the camera's current fps range in place.
        if (newConfig.framerate.max > 0) {
            parameters.setPreviewFpsRange(newConfig.framerate.min, newConfig.framerate.max);
        }
        parameters.setPreviewSize(resolution.getWidth(), resolution.getHeight());
        // The preview format matters only for the byte-buffer path. The texture path keeps the
        // camera default.
        if (!captureToTexture) {
            parameters.setPreviewFormat(newConfig.imageFormat());
        }

        // Picture size
        List<Resolution> supportedPictureSizes = CameraUtils.toResolutions(parameters.getSupportedPictureSizes());
        // The picture size is chosen by the same smallest-larger rule as the preview size.
        Resolution pictureSize = FormatSelector.chooseSmallestLargerSize(supportedPictureSizes, width, height);
        parameters.setPictureSize(pictureSize.getWidth(), pictureSize.getHeight());

        // Reconfiguring a running preview requires stopping it and detaching the buffered callback
        // before setParameters. On a first configuration captureConfig is null and this is
        // skipped.
        if (this.captureConfig != null) {
            this.camera.stopPreview();
            this.camera.setPreviewCallbackWithBuffer(null);
        }

        AbstractLog.i("Camera1Capturer", "Start capturing: " + newConfig);
        // Assigned before setParameters, so if that call throws, captureConfig already holds the
        // new config until the stop path clears it.
        this.captureConfig = newConfig;

        camera.setParameters(parameters);

        final int deviceOrientation = getDeviceOrientation();
        // Computed from the display rotation at this moment. Later rotations are picked up only
        // through onConfigurationChanged.
        displayOrientation = computeDisplayOrientation(deviceOrientation, cameraInfo);
        AbstractLog.i("Camera1Capturer", "Camera orientation: " + cameraInfo.orientation
                + " .Device orientation: " + deviceOrientation  + " setDisplayOrientation: " + displayOrientation);
        camera.setDisplayOrientation(displayOrientation);

        if (!captureToTexture) {
            // Old arrays are forgotten here, so a frame still in flight with an old buffer is
            // rejected in onPreviewFrame and never re-queued.
            queuedBuffers.clear();

            // Set the preview capture callback with data buffers.
            final int frameSize = captureConfig.frameSize();
            for (int i = 0; i < bufferCount; i++) {
                final ByteBuffer buffer = ByteBuffer.allocate(frameSize);
                // Keyed by the array itself. Java arrays use identity equality, so the lookup in
                // onPreviewFrame matches only these exact buffers.
                queuedBuffers.put(buffer.array(), buffer);
                camera.addCallbackBuffer(buffer.array());
            }
            camera.setPreviewCallbackWithBuffer(this);
        }

        camera.startPreview();
        onPreviewStarted();
        AbstractLog.i("Camera1Capturer", "Start capturing done");
    }

    /**
     * Each default is applied only when the supported list is non-null and contains the mode, so
     * unsupported settings are left alone.
     */
    private void applyDefaultParameters(Camera.Parameters parameters) {
        List<String> supportedFlashModes = parameters.getSupportedFlashModes();
        if (supportedFlashModes != null && supportedFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            AbstractLog.i("Camera1Capturer", "set flash mode off");
        }
        List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
        if (supportedWhiteBalance != null && supportedWhiteBalance.contains(Camera.Parameters.WHITE_BALANCE_AUTO)) {
            parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            AbstractLog.i("Camera1Capturer", "set white balance auto");
        }
        List<String> supportedFocusModes = parameters.getSupportedFocusModes();
        if (supportedFocusModes != null && supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            AbstractLog.i("Camera1Capturer", "set focus mode continuous-video");
        }
        List<String> supportedAntibanding = parameters.getSupportedAntibanding();
        if (supportedAntibanding != null && supportedAntibanding.contains(Camera.Parameters.ANTIBANDING_AUTO)) {
            parameters.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);
            AbstractLog.i("Camera1Capturer", "set anti banding auto");
        }
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
            AbstractLog.i("Camera1Capturer", "set video stabilization true");
        }
    }

    private int getTextureId() {
        return this.textureId;
    }

    @Override
    public void stopCapture() throws InterruptedException {
        AbstractLog.i("Camera1Capturer", "stopCapture");
        // Lets the caller block until teardown finishes on the camera thread.
        final CountDownLatch stopped = new CountDownLatch(1);
        final boolean didPost = postToCameraThread(new Runnable() {
            @Override
            public void run() {
                stopCaptureOnCameraThread(true /* stopHandler */);
                stopped.countDown();
            }
        });
        // The post fails when capturing is already false, and then onCapturerStopped is not sent.
        if (!didPost) {
            AbstractLog.e("Camera1Capturer", "Calling stopCapture() for already stopped camera.");
            return;
        }
        // After 3000 ms without completion, the method logs the camera thread's stack and reports
        // an error. It still tells the observer that capture stopped.
        if (!stopped.await(3000, TimeUnit.MILLISECONDS)) {
            AbstractLog.e("Camera1Capturer", "Camera stop timeout");
            dumpCameraThreadStack();
            if (eventsHandler != null) {
                eventsHandler.onCameraError("Camera stop timeout");
            }
        }
        observer.onCapturerStopped();
        AbstractLog.i("Camera1Capturer", "stopCapture done");
    }

    /**
     * Stops the preview, releases the camera and clears the preview config. With stopHandler
     * false, as during a switch, capturing stays set and queued tasks remain.
     */
    private void stopCaptureOnCameraThread(boolean stopHandler) {
        checkCameraThread();
        AbstractLog.i("Camera1Capturer", "stopCaptureOnCameraThread");
        if (stopHandler) {
            // Clear the capturing flag so no further callbacks run for this capturer.
            capturing.set(false);
            // Clear the cameraThread all pending callbacks.
            cameraHandler.removeCallbacksAndMessages(Camera1Capturer.this /* token */);
        }

        AbstractLog.i("Camera1Capturer", "Stop preview.");
        // Camera calls may throw if the device was disconnected. The release below still runs.
        if (camera != null) {
            try {
                this.resetFocus();
                camera.stopPreview();
                camera.setPreviewCallbackWithBuffer(null);
                camera.setPreviewTexture(null);
            } catch (Exception e) {
                // This can happen if camera is disconnected.
                AbstractLog.e("Camera1Capturer", "stopPreview failed " + e.getMessage());
            }
        }
        queuedBuffers.clear();
        // A null config makes the next startPreviewOnCameraThread treat its request as new and
        // skip stopping a preview.
        captureConfig = null;

        AbstractLog.i("Camera1Capturer", "Release camera.");
        if (focusController != null) {
            focusController.release();
            this.focusController = null;
        }
        if (camera != null) {
            camera.release();
            this.camera = null;
        }
        if (eventsHandler != null) {
            eventsHandler.onCameraClosed();
        }
        AbstractLog.i("Camera1Capturer", "stopCaptureOnCameraThread done");
    }

    @Override
    public void initialize(Context context, CapturerObserver capturerObserver, SurfaceView mPreviewDisplay) {
        AbstractLog.i("Camera1Capturer", "initialize");
        // Pass all the members
        if (context == null) {
            // Both arguments are required, because isInitialized treats a non-null context and
            // observer as the initialized state.
            throw new IllegalArgumentException("applicationContext not set.");
        }
        if (capturerObserver == null) {
            throw new IllegalArgumentException("frameObserver not set.");
        }
        if (isInitialized()) {
            throw new IllegalStateException("Already initialized");
        }
        this.context = context;
        this.observer = capturerObserver;
        // The texture exists before any camera opens, and startCapture depends on it.
        this.surfaceTexture = new SurfaceTexture(getTextureId());
        if (captureToTexture) {
            surfaceTexture.setOnFrameAvailableListener(this);
        }
        this.previewDisplay = mPreviewDisplay;
        // Create capture thread
        final HandlerThread captureThread = new HandlerThread("Camera1CaptureThread");
        captureThread.start();
        this.cameraHandler = new Handler(captureThread.getLooper());

        autoFocusCallback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                if (!success) {
                    AbstractLog.w("Camera1Capturer", "Camera focusCallBack success false");
                }
            }
        };
    }

    @Override
    public void setCallbackBufferNum(int bufferNum) {
        // Read only when buffers are allocated, so a running preview keeps its old count until it
        // is reconfigured.
        this.bufferCount = bufferNum;
    }

    @Override
    public void setSupportedSizeRatio(boolean supportedSizeRatio) {
        this.supportedSizeRatio = supportedSizeRatio;
    }

    @Override
    public SurfaceTexture getCameraTexture() {
        return this.surfaceTexture;
    }

    @Override
    public void dispose() {
        autoFocusCallback = null;
        // Needs initialize to have created cameraHandler. After the quit, posts fail and
        // onFrameAvailable sees a dead thread.
        cameraHandler.getLooper().quit();
        releaseSurfaceTexture();
        AbstractLog.i("Camera1Capturer", "dispose");
    }

    private void releaseSurfaceTexture() {
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
            AbstractLog.i("Camera1Capturer", "releaseSurfaceTexture done");
        }
    }

    private boolean isInitialized() {
        // Initialization is judged only by context and observer, not by the handler or the
        // texture.
        return context != null && observer != null;
    }

    private boolean postToCameraThread(Runnable runnable) {
        return postToCameraThreadDelayed(0, runnable);
    }

    private boolean postToCameraThreadDelayed(int delayMs, Runnable runnable) {
        // Posting succeeds only while capturing is set. The token lets stopCaptureOnCameraThread
        // remove these tasks, and postAtTime returns false once the looper has quit.
        return cameraHandler != null && capturing.get() && cameraHandler.postAtTime(runnable, Camera1Capturer.this, SystemClock.uptimeMillis() + delayMs);
    }

    private void checkCameraThread() {
        // Without a handler, the check only logs and lets the caller continue.
        if (cameraHandler == null) {
            AbstractLog.e("Camera1Capturer", "Camera is not initialized - can't check thread.");
        } else if (Thread.currentThread() != cameraHandler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Maps the display rotation constant to degrees, and unknown values fall back to 0.
     */
    private int getDeviceOrientation() {
        int orientation = 0;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        switch (wm.getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
            case Surface.ROTATION_0:
            default:
                orientation = 0;
                break;
        }
        return orientation;
    }
    /**
     * Example for a front camera at 270 with the device at 90: (270+90)%360 = 0, then (360-0)%360
     * = 0. For a back camera at 90: device 0 gives 90 and device 90 gives 0.
     */
    private int computeDisplayOrientation(int dOrientation, Camera.CameraInfo info) {

        int result;
        // compensate the mirror
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + dOrientation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - dOrientation + 360) % 360;
        }
        return result;
    }

    private void dumpCameraThreadStack() {
        // Used after a stop timeout to log where the camera thread is stuck.
        Thread thread = null;

        if (cameraHandler != null) {
            thread = cameraHandler.getLooper().getThread();
        }
        if (thread != null) {
            StackTraceElement[] stackTraces = thread.getStackTrace();
            if (stackTraces.length > 0) {
                AbstractLog.i("Camera1Capturer", "Camera1Capturer stacks trace:");
            }
            for (StackTraceElement stackTraceElement : stackTraces) {
                AbstractLog.i("Camera1Capturer", stackTraceElement.toString());
            }
        }
    }

    // Called when camera error is detected.
    private final Camera.ErrorCallback errorCallback = new Camera.ErrorCallback() {
        // A server-died error gets a fixed message and other errors include their code. The error
        // is only reported, and capture is not stopped here.
        @Override
        public void onError(int error, Camera camera) {
            String errorMessage;
            if (error == Camera.CAMERA_ERROR_SERVER_DIED) {
                errorMessage = "Camera server died!";
            } else {
                errorMessage = "Camera error: " + error;
            }
            AbstractLog.e("Camera1Capturer", errorMessage);
            if (eventsHandler != null) {
                eventsHandler.onCameraError(errorMessage);
            }
        }
    };

    @Override
    public void onPreviewFrame(byte[] data, Camera callbackCamera) {
        checkCameraThread();
        if (!capturing.get()) {
            AbstractLog.e("Camera1Capturer", "onPreviewFrame: Camera is stopped");
            return;
        }
        ByteBuffer byteBuffer = queuedBuffers.get(data);
        // Arrays from an earlier configuration are dropped here and not returned to the camera.
        if (byteBuffer == null) {
            AbstractLog.w("Camera1Capturer", "onPreviewFrame: data is not in queuedBuffer");
            return;
        }
        if (camera != callbackCamera) {
            throw new RuntimeException("Unexpected camera in callback!");
        }

        if (eventsHandler != null && !this.firstFrameReported) {
            eventsHandler.onFirstFrameAvailable();
            this.firstFrameReported = true;
        }

        // The data array is handed over without copying and is given back to the camera right
        // after this call returns.
        observer.onByteBufferFrameCaptured(textureId, data, captureConfig, cameraInfo.orientation, displayOrientation,
                CameraUtils.isFrontFacing(cameraInfo), SystemClock.elapsedRealtime());
        camera.addCallbackBuffer(data);
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture texture) {
        Handler textureHandler = cameraHandler;
        if (textureHandler != null && textureHandler.getLooper() != null
                && textureHandler.getLooper().getThread().isAlive()) {
            textureHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!capturing.get()) {
                        AbstractLog.e("Camera1Capturer", "onTextureFrameAvailable: Camera is stopped");
                        try {
                            // Consumes the pending frame even after a stop. Any failure is ignored
                            // because the texture may already be unusable.
                            texture.updateTexImage();
                        } catch (Exception e) {
                        }
                        return;
                    }

                    if (eventsHandler != null && !firstFrameReported) {
                        eventsHandler.onFirstFrameAvailable();
                        firstFrameReported = true;
                    }
                    // Reports the size from captureConfig, which is the chosen preview size and
                    // not the requested one.
                    observer.onTextureFrameCaptured(textureId, texture, captureConfig.width, captureConfig.height, cameraInfo.orientation, displayOrientation,
                            CameraUtils.isFrontFacing(cameraInfo), SystemClock.elapsedRealtime());
                }
            });
            return;
        }
        AbstractLog.w("Camera1Capturer", "onTextureFrameAvailable: Camera is stopped and mCameraThreadHandler exit");
    }
}
