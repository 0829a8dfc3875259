package com.netease.vcloud.video.render.texture;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a texture over the whole viewport with a Texture2dProgram.
 */
public class FullFrameRect {
    /**
     * The quad as a triangle strip: bottom-left, bottom-right, top-left, top-right.
     */
    private static final float[] VERTEX_COORDS = {
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final float[] TEX_COORDS = {
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    };
    private static final int VERTEX_COUNT = 4;

    private final FloatBuffer mVertexBuffer = createFloatBuffer(VERTEX_COORDS);
    private final FloatBuffer mTexCoordBuffer = createFloatBuffer(TEX_COORDS);
    private Texture2dProgram mProgram;

    public FullFrameRect(Texture2dProgram program) {
        mProgram = program;
    }

    public void drawFrame(int textureId, float[] texMatrix) {
        mProgram.draw(textureId, texMatrix, mVertexBuffer, mTexCoordBuffer, VERTEX_COUNT);
    }

    /**
     * With doEglCleanup true the program is deleted, which needs its EGL context still current;
     * false only drops it, for when the context goes away with it.
     */
    public void release(boolean doEglCleanup) {
        if (mProgram != null) {
            if (doEglCleanup) {
                mProgram.release();
            }
            mProgram = null;
        }
    }

    private static FloatBuffer createFloatBuffer(float[] coords) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(coords);
        buffer.position(0);
        return buffer;
    }
}
