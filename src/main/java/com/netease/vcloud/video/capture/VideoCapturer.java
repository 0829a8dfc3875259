/*
 * Declares a video capture source: set up with a context, an observer and a preview surface;
 * start, reformat and stop capture at a width, height and frame rate; then dispose of it.
 */
package com.netease.vcloud.video.capture;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.SurfaceView;

/**
 * 视频采集接口
 */
public interface VideoCapturer {

    void initialize(Context context, CapturerObserver observer, SurfaceView surfaceView);

    void setCallbackBufferNum(int num);

    void setSupportedSizeRatio(boolean flag);

    SurfaceTexture getCameraTexture();

    void startCapture(int width, int height, int fps);

    void stopCapture() throws InterruptedException;

    void changeCaptureFormat(int width, int height, int fps);

    void dispose();
}
