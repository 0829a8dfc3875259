/*
 * Static helpers that convert legacy Camera API size and fps-range lists into this package's
 * Resolution and FrameRate values, and that report the camera count and whether a camera faces
 * front.
 */
package com.netease.vcloud.video.capture.camera;

import android.hardware.Camera;

import com.netease.vcloud.video.capture.CaptureConfig;

import java.util.ArrayList;
import java.util.List;

public class CameraUtils {

    static List<Resolution> toResolutions(List<Camera.Size> sizes) {
        List<Resolution> resolutions = new ArrayList<>();

        for (Camera.Size size : sizes) {
            resolutions.add(new Resolution(size.width, size.height));
        }       
        return resolutions;
    }

    static List<CaptureConfig.FrameRate> toFpsRanges(List<int[]> ranges) {
        List<CaptureConfig.FrameRate> frameRates = new ArrayList<>();

        for (int[] range : ranges) {
            // Each array is read as [min, max] in the same scaled units the camera reports.
            frameRates.add(new CaptureConfig.FrameRate(range[0], range[1]));
        }
        return frameRates;
    }
    
    public static int getCameraCount() {
        return Camera.getNumberOfCameras();
    }

    static boolean isFrontFacing(Camera.CameraInfo cameraInfo) {
        return cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
