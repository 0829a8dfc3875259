/*
 * Holds a width and a height, set once in the constructor and only read afterwards.
 */
package com.netease.vcloud.video.capture.camera;

/**
 * 相机预览或拍照的分辨率
 */
public class Resolution {

    private final int width;
    private final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }
}
