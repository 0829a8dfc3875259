package com.netease.vcloud.video.capture;

import android.graphics.SurfaceTexture;

/**
 * 相机采集回调接口
 */
public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    /**
     * data holds one raw frame; formatSize describes it, and its frameSize gives the byte count.
     */
    void onByteBufferFrameCaptured(int inputWidth, byte[] data, CaptureConfig formatSize, int width, int height, boolean isFrontCamera, long timestamp);

    void onTextureFrameCaptured(int inputId, SurfaceTexture surfaceTexture, int width, int height, int rotation, int timestamp, boolean isFrontCamera, long timeNs);

    void onOutputFormatRequest(int width, int height, int fps);
}
