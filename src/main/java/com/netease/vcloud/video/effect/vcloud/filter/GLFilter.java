/*
 * Base of the filter chain: it stores the output size and the input texture id, while draw and
 * destroy do nothing unless a subclass overrides them.
 */
package com.netease.vcloud.video.effect.vcloud.filter;

import com.netease.vcloud.video.effect.vcloud.core.GLHelper;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLFilter {
    protected int width;
    protected int height;
    protected int textureId = -1;

    protected ShortBuffer indicesBuffer;

    public GLFilter() {
    }


    /**
     * Each call also refreshes the draw-index buffer fetched from GLHelper.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.indicesBuffer = GLHelper.getDrawIndecesBuffer();
    }

    public void draw(int textureId, int targetFrameBufferId, FloatBuffer gLCubeBuffer, FloatBuffer gLTextureBuffer) {

    }

    public void destroy() {

    }

    public void setInputTexture(int textureId) {
        this.textureId = textureId;
    }

}
