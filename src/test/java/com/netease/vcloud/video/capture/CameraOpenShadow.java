package com.netease.vcloud.video.capture;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * Robolectric's camera shadow (named in robolectric.properties), whose open fails as often as a
 * test asks, as a camera briefly held by another process does.
 */
@Implements(Camera.class)
public class CameraOpenShadow extends ShadowCamera {
    static volatile int failures;

    @Implementation
    protected static Camera open(int cameraId) {
        if (failures > 0) {
            failures--;
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }
}
