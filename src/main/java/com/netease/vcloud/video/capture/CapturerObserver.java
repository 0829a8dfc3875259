package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

/**
 * 相机采集回调接口
 */
public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /**
     * data holds one raw frame; captureConfig describes it, and its frameSize gives the byte count.
     */
    void onByteBufferFrameCaptured(int textureId, byte[] data, CaptureConfig captureConfig, int cameraOrientation, int displayOrientation, boolean isFrontCamera, long timestamp);

    void onTextureFrameCaptured(int textureId, SurfaceTexture surfaceTexture, int width, int height, int cameraOrientation, int displayOrientation, boolean isFrontCamera, long timestamp);

    void onOutputFormatRequest(int width, int height, int fps);
}
