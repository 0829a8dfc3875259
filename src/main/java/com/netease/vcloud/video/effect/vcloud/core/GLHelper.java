package com.netease.vcloud.video.effect.vcloud.core;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLExt;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.netease.vcloud.video.effect.vcloud.wapper.OffScreenGLWapper;
import com.netease.vcloud.video.render.yuv.OpenGlUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * GL helpers of the effect pipeline: an off-screen EGL14 context on a 1x1 pbuffer, the two
 * programs (attributes aPosition and aTextureCoord, uniform uTexture), frame buffers, texture
 * uploads and the one quad that every pass draws with glDrawElements.
 */
public class GLHelper {

    private static final String VERTEX_SHADER = "" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTextureCoord;\n" +
            "varying vec2 vTextureCoord;\n" +
            "void main() {\n" +
            "    gl_Position = aPosition;\n" +
            "    vTextureCoord = aTextureCoord;\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_2D = "" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform sampler2D uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_OES = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "varying vec2 vTextureCoord;\n" +
            "uniform samplerExternalOES uTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n" +
            "}\n";

    /**
     * The quad, two floats a corner: bottom left, bottom right, top right, top left.
     */
    private static final float[] SHAPE_VERTICES = {-1.0f, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f};
    /**
     * Texture coordinates of a 2D texture, corner for corner.
     */
    private static final float[] TEXTURE_VERTICES = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    /**
     * The camera's OES texture holds its first row at t = 0, so it is sampled upside down here to
     * come out upright.
     */
    private static final float[] CAMERA_2D_TEXTURE_VERTICES = {0.0f, 1.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 0.0f};
    private static final short[] DRAW_INDICES = {0, 1, 2, 0, 2, 3};

    /**
     * Creates a context shared with sharedContext (none when null) and a 1x1 pbuffer to make it
     * current on. A GLES 3.0 context is asked for first, for the PBO read-back; GLES 2.0 otherwise.
     */
    public static void initOffScreenGL(OffScreenGLWapper wapper, EGLContext sharedContext) {
        wapper.eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (wapper.eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(wapper.eglDisplay, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        if (sharedContext == null) {
            sharedContext = EGL14.EGL_NO_CONTEXT;
        }
        int[] renderableTypes = {EGLExt.EGL_OPENGL_ES3_BIT_KHR, EGL14.EGL_OPENGL_ES2_BIT};
        for (int i = 0; i < renderableTypes.length && wapper.eglContext == null; i++) {
            int[] configAttribs = {
                    EGL14.EGL_RED_SIZE, 8,
                    EGL14.EGL_GREEN_SIZE, 8,
                    EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, renderableTypes[i],
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                    EGL14.EGL_NONE
            };
            EGLConfig[] configs = new EGLConfig[1];
            int[] numConfigs = new int[1];
            if (!EGL14.eglChooseConfig(wapper.eglDisplay, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                    || numConfigs[0] == 0) {
                continue;
            }
            // Client version 3 with the ES3 config, 2 with the ES2 one.
            int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 3 - i, EGL14.EGL_NONE};
            EGLContext context = EGL14.eglCreateContext(wapper.eglDisplay, configs[0], sharedContext, contextAttribs, 0);
            if (context != null && context != EGL14.EGL_NO_CONTEXT) {
                wapper.eglConfig = configs[0];
                wapper.eglContext = context;
            }
        }
        if (wapper.eglContext == null) {
            throw new RuntimeException("eglCreateContext failed");
        }
        int[] surfaceAttribs = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        wapper.eglSurface = EGL14.eglCreatePbufferSurface(wapper.eglDisplay, wapper.eglConfig, surfaceAttribs, 0);
        if (wapper.eglSurface == null || wapper.eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
    }

    public static void makeCurrent(OffScreenGLWapper wapper) {
        if (!EGL14.eglMakeCurrent(wapper.eglDisplay, wapper.eglSurface, wapper.eglSurface, wapper.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public static int create2DProgram() {
        return OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_2D);
    }

    public static int createOESProgram() {
        return OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER_OES);
    }

    /**
     * Makes a frame buffer with an RGBA texture of width x height as its colour attachment, into
     * frameBuffer[0] and texture[0].
     */
    public static void createCamFrameBuff(int[] frameBuffer, int[] texture, int width, int height) {
        GLES20.glGenFramebuffers(1, frameBuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        attach(frameBuffer[0], texture[0]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Uploads the bitmap into textureId, or into a new texture attached to frameBuffer when
     * textureId is -1. Returns {frameBuffer, texture}.
     */
    public static int[] loadTexture(Bitmap bitmap, int frameBuffer, int textureId) {
        if (textureId == -1) {
            textureId = newTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            attach(frameBuffer, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return new int[]{frameBuffer, textureId};
    }

    /**
     * Uploads width x height RGBA bytes into textureId, or into a new texture attached to
     * frameBuffer when textureId is -1. Returns {frameBuffer, texture}.
     */
    public static int[] loadTexture(ByteBuffer data, int width, int height, int frameBuffer, int textureId) {
        if (textureId == -1) {
            textureId = newTexture();
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
            attach(frameBuffer, textureId);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return new int[]{frameBuffer, textureId};
    }

    /**
     * Points both attributes at their buffers from the start, two floats a vertex.
     */
    public static void enableVertex(int positionLoc, int textureCoordLoc, FloatBuffer shapeBuffer, FloatBuffer textureBuffer) {
        shapeBuffer.position(0);
        GLES20.glEnableVertexAttribArray(positionLoc);
        GLES20.glVertexAttribPointer(positionLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, shapeBuffer);
        textureBuffer.position(0);
        GLES20.glEnableVertexAttribArray(textureCoordLoc);
        GLES20.glVertexAttribPointer(textureCoordLoc, 2, GLES20.GL_FLOAT, false, 2 * 4, textureBuffer);
    }

    public static void disableVertex(int positionLoc, int textureCoordLoc) {
        GLES20.glDisableVertexAttribArray(positionLoc);
        GLES20.glDisableVertexAttribArray(textureCoordLoc);
    }

    public static FloatBuffer getShapeVerticesBuffer() {
        return floatBuffer(SHAPE_VERTICES);
    }

    /**
     * Coordinates that draw the camera's OES texture upright into a 2D texture.
     */
    public static FloatBuffer getCamera2DTextureVerticesBuffer() {
        return floatBuffer(CAMERA_2D_TEXTURE_VERTICES);
    }

    /**
     * Coordinates that draw a 2D texture as it is.
     */
    public static FloatBuffer getCameraTextureVerticesBuffer() {
        return floatBuffer(TEXTURE_VERTICES);
    }

    public static ShortBuffer getDrawIndecesBuffer() {
        ShortBuffer buffer = ByteBuffer.allocateDirect(DRAW_INDICES.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        buffer.put(DRAW_INDICES);
        buffer.position(0);
        return buffer;
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values);
        buffer.position(0);
        return buffer;
    }

    /**
     * Makes a linear, edge-clamped 2D texture and leaves it bound.
     */
    public static int newTexture() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        setTextureParameters(GLES20.GL_TEXTURE_2D);
        return texture[0];
    }

    private static void setTextureParameters(int target) {
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    private static void attach(int frameBuffer, int texture) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
