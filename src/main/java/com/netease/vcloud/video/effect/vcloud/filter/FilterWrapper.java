package com.netease.vcloud.video.effect.vcloud.filter;

import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

import java.nio.FloatBuffer;

/**
 * Runs one GPUImageFilter as a GLFilter: it reads the input texture and draws into the target
 * frame buffer.
 */
public class FilterWrapper extends GLFilter {

    private GPUImageFilter filter;

    public FilterWrapper(GPUImageFilter filter) {
        super();
        this.filter = filter;
    }

    /**
     * Builds the filter's program on first use and again after destroy, so a filter kept across
     * groups works in each new group.
     */
    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (!filter.isInitialized()) {
            filter.init();
        }
        filter.onOutputSizeChanged(width, height);
    }

    @Override
    public void draw(int textureId, int targetFrameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, targetFrameBufferId);
        GLES20.glViewport(0, 0, this.width, this.height);
        filter.onDraw(textureId, gLCubeBuffer, gLTextureBuffer, this.indicesBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    @Override
    public void destroy() {
        super.destroy();
        filter.destroy();
    }
}
