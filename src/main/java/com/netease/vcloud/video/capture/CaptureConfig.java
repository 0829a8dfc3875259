/*
 * Describes one camera capture format as a size, a frame-rate range and a pixel format. The pixel
 * format defaults to NV21, and Monster can replace it at construction time. frameSize turns the
 * format into the byte length of one raw frame, and equality and hashing compare only size and
 * frame rate.
 */
package com.netease.vcloud.video.capture;

import android.graphics.ImageFormat;

import com.netease.vcloud.video.capture.impl.Monster;

/**
 * 相机采集的数据配置
 */
public class CaptureConfig {
    /**
     * min and max are in thousandths of a frame per second. For example, 15000 and 30000 print as
     * "[15.0:30.0]", and FormatSelector scales the requested fps by 1000 to match.
     */
    public static class FrameRate {
        public int min;
        public int max;

        public FrameRate(int min, int max) {
            this.min = min;
            this.max = max;
        }

        public String toString() {
            return "[" + this.min / 1000.0F + ":" + this.max / 1000.0F + "]";
        }

        public boolean equals(Object obj) {
            if(!(obj instanceof FrameRate)) {
                return false;
            } else {
                FrameRate otherFrameRate = (FrameRate)obj;
                return this.min == otherFrameRate.min && this.max == otherFrameRate.max;
            }
        }

        public int hashCode() {
            // Built from the same two fields that equals compares, so equal ranges hash alike.
            return 1 + 65537 * this.min + this.max;
        }
    }

    public final int width;
    public final int height;
    public final CaptureConfig.FrameRate framerate;
    /**
     * Stays NV21 unless Monster is activated and lists a preview format for this device, in which
     * case that format replaces it.
     */
    private int imageFormat = ImageFormat.NV21;

    public CaptureConfig(int width, int height, int minFps, int maxFps) {
        this.width = width;
        this.height = height;
        this.framerate = new CaptureConfig.FrameRate(minFps, maxFps);
        if(Monster.isHijack(Monster.VIDEO_PREVIEW_FORMAT)){
            imageFormat = Monster.videoPreviewFormat();
        }
    }

    public CaptureConfig(int width, int height, CaptureConfig.FrameRate frameRate) {
        this.width = width;
        this.height = height;
        this.framerate = frameRate;

        if(Monster.isHijack(Monster.VIDEO_PREVIEW_FORMAT)){
            imageFormat = Monster.videoPreviewFormat();
        }
    }

    /**
     * Throws UnsupportedOperationException unless the format is NV21. NV21 uses 12 bits per pixel,
     * so 640x480 gives 640*480*12/8 = 460800 bytes.
     */
    public int frameSize() {
        return frameSize(this.width, this.height, imageFormat);
    }

    public int imageFormat(){
        return imageFormat;
    }

    private static int frameSize(int w, int h, int imageFormat) {
        if(imageFormat != ImageFormat.NV21) {
            throw new UnsupportedOperationException("Don't know how to calculate the frame size of non-NV21 image formats.");
        } else {
            return w * h * ImageFormat.getBitsPerPixel(imageFormat) / 8;
        }
    }

    public String toString() {
        return this.width + "x" + this.height + "@" + this.framerate;
    }

    /**
     * imageFormat is not compared, so two configs that differ only in pixel format are equal and
     * hash the same.
     */
    public boolean equals(Object obj) {
        if(!(obj instanceof CaptureConfig)) {
            return false;
        } else {
            CaptureConfig otherCaptureConfig = (CaptureConfig)obj;
            return this.width == otherCaptureConfig.width && this.height == otherCaptureConfig.height && this.framerate.equals(otherCaptureConfig.framerate);
        }
    }

    public int hashCode() {
        return 1 + (this.width * 65497 + this.height) * 251 + this.framerate.hashCode();
    }
}
