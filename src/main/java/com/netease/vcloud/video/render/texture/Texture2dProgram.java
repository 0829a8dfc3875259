/*
 * Compiles a texture-sampling shader pair into a GL program and caches its uniform and attribute
 * locations at construction, so draw only binds state and issues one call per frame. Each draw
 * binds the texture to unit 0, loads the texture matrix, points both attributes at caller buffers
 * of two floats per vertex, draws a triangle strip, then unbinds everything. FullFrameRect
 * supplies the quad buffers, and release deletes the program.
 */
package com.netease.vcloud.video.render.texture;

import android.opengl.GLES20;

import com.netease.vcloud.video.render.yuv.OpenGlUtils;

import java.nio.FloatBuffer;

/**
 * The shader program that draws a texture through its texture matrix. Build it, use it and
 * release it on the thread whose EGL context is current.
 */
public class Texture2dProgram {
    public enum ProgramType {
        TEXTURE_2D
    }

    // The texture matrix (a SurfaceTexture transform, say) maps the quad's coordinates into the
    // texture.
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n" +
                    "attribute vec4 aPosition;\n" +
                    "attribute vec4 aTextureCoord;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "void main() {\n" +
                    "    gl_Position = aPosition;\n" +
                    "    vTextureCoord = (uTexMatrix * aTextureCoord).xy;\n" +
                    "}\n";

    private static final String FRAGMENT_SHADER_2D =
            "precision mediump float;\n" +
                    "varying vec2 vTextureCoord;\n" +
                    "uniform sampler2D uTexture;\n" +
                    "void main() {\n" +
                    "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
                    "}\n";

    private int mProgram;
    private int mTextureTarget;
    private int mTexMatrixLocation;
    private int mPositionLocation;
    private int mTextureCoordLocation;

    public Texture2dProgram(ProgramType programType) {
        // The program type chooses both the texture target that draw binds and the fragment
        // shader; a type without a case here fails at construction.
        switch (programType) {
            case TEXTURE_2D:
                mTextureTarget = GLES20.GL_TEXTURE_2D;
                mProgram = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
                break;
            default:
                throw new RuntimeException("Unhandled type " + programType);
        }
        // A zero id from the loader is treated as failure to build the program.
        if (mProgram == 0) {
            throw new RuntimeException("Texture2dProgram: unable to create program");
        }
        // These names must match the shader sources; GL returns -1 for a name it cannot find.
        mTexMatrixLocation = GLES20.glGetUniformLocation(mProgram, "uTexMatrix");
        mPositionLocation = GLES20.glGetAttribLocation(mProgram, "aPosition");
        mTextureCoordLocation = GLES20.glGetAttribLocation(mProgram, "aTextureCoord");
    }

    /**
     * Draws textureId on unit 0 over vertexCount vertices of a triangle strip; both buffers
     * hold two floats per vertex.
     */
    void draw(int textureId, float[] texMatrix, FloatBuffer vertexBuffer, FloatBuffer texCoordBuffer, int vertexCount) {
        GLES20.glUseProgram(mProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(mTextureTarget, textureId);
        GLES20.glUniformMatrix4fv(mTexMatrixLocation, 1, false, texMatrix, 0);

        GLES20.glEnableVertexAttribArray(mPositionLocation);
        // The stride 2 * 4 is eight bytes, two four-byte floats per vertex, read from the buffer's
        // current position.
        GLES20.glVertexAttribPointer(mPositionLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mTextureCoordLocation);
        GLES20.glVertexAttribPointer(mTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);

        // Four vertices make two triangles that cover the whole quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);

        // Disabling and unbinding keeps this program's state from leaking into later GL drawing on
        // the same context.
        GLES20.glDisableVertexAttribArray(mPositionLocation);
        GLES20.glDisableVertexAttribArray(mTextureCoordLocation);
        GLES20.glBindTexture(mTextureTarget, 0);
        GLES20.glUseProgram(0);
    }

    void release() {
        GLES20.glDeleteProgram(mProgram);
        mProgram = -1;
    }
}
