/*
 * Every call returns a new Camera1Capturer, built from the front-camera flag, the events handler
 * and the texture flag.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.camera.Camera1Capturer;

public class VideoCapturerFactory {

    public static VideoCapturer createCameraCapturer(boolean isFront, CameraVideoCapturer.CameraEventsHandler eventsHandler, boolean texture) {
        return new Camera1Capturer(isFront, eventsHandler, texture);
    }
}
