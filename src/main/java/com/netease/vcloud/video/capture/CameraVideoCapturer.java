package com.netease.vcloud.video.capture;

import android.graphics.Rect;

/**
 * 相机采集接口
 */
public interface CameraVideoCapturer extends VideoCapturer {

    void setFocus();

    void setFocusArea(float x, float y, int focusRadius);

    void setFocusAreaCallback(AreaFocusCallback areaFocusCallback);

    void setAutoFocus(boolean enable);

    void setZoom(int zoom);

    int getCurrentZoom();

    int getMaxZoom();

    int setFlash(boolean flash);

    void switchCamera(CameraSwitchHandler handler);

    void onConfigurationChanged();

    /**
     * Values are expected to lie between getMinExposureCompensation and
     * getMaxExposureCompensation.
     */
    int getExposureCompensation();

    void setExposureCompensation(int compensation);

    int getMaxExposureCompensation();

    int getMinExposureCompensation();

    /**
     * Receives the focused screen rectangle, or null when the focus attempt failed.
     */
    interface AreaFocusCallback{
        void FocusArea(Rect rect);
    }

    /**
     * onCameraOpening receives the id of the camera being opened.
     */
    public interface CameraEventsHandler {
        // Camera error handler.
        void onCameraError(String errorDescription);

        // Callback invoked when camera freezes.
        void onCameraFreezed(String errorDescription);

        // Callback invoked when camera is opening.
        void onCameraOpening(int id);

        // Callback invoked when first camera frame is available after camera is started.
        void onFirstFrameAvailable();

        // Callback invoked when camera is closed.
        void onCameraClosed();

    }

    public interface CameraSwitchHandler {
        // Invoked on success.
        void onCameraSwitchDone(boolean isFrontCamera);

        // Invoked on failure.
        void onCameraSwitchError(String errorDescription);
    }
}
