/*
 * A renderer is created on an output surface with its input and output sizes, then draws byte
 * frames or textures, and is finally destroyed.
 */
package com.netease.vcloud.video.render;

public interface IRender {
    void create(Object surface, int inputWidth, int inputHeight, int outWidth, int outHeight);

    void updateOutSize(int width, int height);

    void setMirror(boolean mirror);

    void rendering(byte[] data, int width, int height);

    void rendering(int textureId, float[] transform, int width, int height);

    float getFps();

    void destroy(boolean releaseSurface);
}
