package com.netease.vcloud.video.effect.vcloud.texture;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.vcloud.core.GLHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Rotates, resizes and mirrors a texture and draws bitmaps over it, on the GL context current on
 * the calling thread. Each step draws into a frame buffer of its own, so the output of one step
 * can be the input of the next. Targets are GL_TEXTURE_2D or the camera's OES texture, which is
 * turned upright as GLHelper's camera coordinates do.
 */
public class TextureEditor {

    /**
     * Texture coordinates of the quad's corners (bottom left, bottom right, top right, top left).
     * Starting k corners further on turns the picture by k * 90 degrees clockwise.
     */
    private static final float[] TEXTURE_VERTICES = {0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};

    private final Program program2D;
    private final Program programOES;
    private final FloatBuffer shapeBuffer = GLHelper.getShapeVerticesBuffer();
    private final FloatBuffer textureBuffer = ByteBuffer.allocateDirect(TEXTURE_VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final ShortBuffer indicesBuffer = GLHelper.getDrawIndecesBuffer();

    private final FrameBuffer rotateBuffer = new FrameBuffer();
    private final FrameBuffer resizeBuffer = new FrameBuffer();
    private final FrameBuffer mirrorBuffer = new FrameBuffer();
    // Two, so that a bitmap can be drawn over the output of the previous drawBitmap.
    private final FrameBuffer[] bitmapBuffers = {new FrameBuffer(), new FrameBuffer()};

    private int bitmapTexture = -1;
    private byte[] rgba;
    private ByteBuffer rgbaBuffer;

    /**
     * Must be made on the thread whose GL context the editor works in.
     */
    public TextureEditor() {
        program2D = new Program(GLHelper.create2DProgram());
        programOES = new Program(GLHelper.createOESProgram());
    }

    /**
     * Turns the texture by rotation degrees clockwise; 90 and 270 swap width and height.
     */
    public VideoEffect.TextureData rotate(int textureTarget, int textureId, int width, int height, int rotation) {
        boolean swap = rotation == 90 || rotation == 270;
        return draw(rotateBuffer, textureTarget, textureId, swap ? height : width, swap ? width : height,
                rotation / 90 % 4, false);
    }

    /**
     * Scales the texture to targetWidth x targetHeight. scaleMode 0 samples the nearest texel,
     * any other value interpolates linearly.
     */
    public VideoEffect.TextureData resize(int textureTarget, int textureId, int width, int height,
                                          int targetWidth, int targetHeight, int scaleMode) {
        GLES20.glBindTexture(textureTarget, textureId);
        int filter = scaleMode == 0 ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(textureTarget, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glBindTexture(textureTarget, 0);
        return draw(resizeBuffer, textureTarget, textureId, targetWidth, targetHeight, 0, false);
    }

    /**
     * Flips the texture left to right.
     */
    public VideoEffect.TextureData mirror(int textureTarget, int textureId, int width, int height) {
        return draw(mirrorBuffer, textureTarget, textureId, width, height, 0, true);
    }

    /**
     * Copies the texture and draws the bitmap over it, blended by its alpha, with its top left
     * corner at (x, y) counted from the top left of the picture.
     */
    public VideoEffect.TextureData drawBitmap(int textureTarget, int textureId, int width, int height, Bitmap bitmap, int x, int y) {
        FrameBuffer out = bitmapBuffers[0].texture == textureId ? bitmapBuffers[1] : bitmapBuffers[0];
        VideoEffect.TextureData textureData = draw(out, textureTarget, textureId, width, height, 0, false);

        // Uploaded on every call, since a bitmap may have been drawn on since the last one.
        if (bitmapTexture == -1) {
            bitmapTexture = GLHelper.newTexture();
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, bitmapTexture);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.frameBuffer);
        // The picture's bottom row is row 0 of the frame buffer.
        GLES20.glViewport(x, height - y - bitmap.getHeight(), bitmap.getWidth(), bitmap.getHeight());
        GLES20.glEnable(GLES20.GL_BLEND);
        // A Bitmap's colours are premultiplied by its alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The bitmap's first row is at t = 0, so it is drawn upright as the camera's texture is.
        drawQuad(GLES20.GL_TEXTURE_2D, bitmapTexture, 0, false, true);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return textureData;
    }

    /**
     * Reads the frame buffer's RGBA pixels and converts them to I420 (the format callers ask for)
     * with the library's native conversion. A frame buffer of this editor keeps its own output
     * array, which the next read of it overwrites.
     */
    public byte[] readBuffer(int frameBuffer, int width, int height, VideoEffect.DataFormat format) {
        if (rgba == null || rgba.length != width * height * 4) {
            rgba = new byte[width * height * 4];
            rgbaBuffer = ByteBuffer.wrap(rgba);
        }
        rgbaBuffer.position(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgbaBuffer);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        int size = width * height * 3 / 2;
        byte[] yuv = null;
        for (FrameBuffer buffer : new FrameBuffer[]{rotateBuffer, resizeBuffer, mirrorBuffer, bitmapBuffers[0], bitmapBuffers[1]}) {
            if (buffer.frameBuffer == frameBuffer) {
                if (buffer.yuv == null || buffer.yuv.length != size) {
                    buffer.yuv = new byte[size];
                }
                yuv = buffer.yuv;
            }
        }
        if (yuv == null) {
            yuv = new byte[size];
        }
        VideoEffect.TOYUV(rgba, VideoEffect.DataFormat.RGBA.ordinal(), width, height, 0, yuv, width, height);
        return yuv;
    }

    /**
     * Deletes the programs, frame buffers and textures; needs the editor's GL context current.
     */
    public void release() {
        GLES20.glDeleteProgram(program2D.id);
        GLES20.glDeleteProgram(programOES.id);
        rotateBuffer.release();
        resizeBuffer.release();
        mirrorBuffer.release();
        bitmapBuffers[0].release();
        bitmapBuffers[1].release();
        GLES20.glDeleteTextures(1, new int[]{bitmapTexture}, 0);
        bitmapTexture = -1;
    }

    private VideoEffect.TextureData draw(FrameBuffer out, int textureTarget, int textureId, int width, int height,
                                         int quarterTurns, boolean mirror) {
        out.resize(width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, out.frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        drawQuad(textureTarget, textureId, quarterTurns, mirror, textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        VideoEffect.TextureData textureData = new VideoEffect.TextureData();
        textureData.textureId = out.texture;
        textureData.frameBuffer = out.frameBuffer;
        textureData.width = width;
        textureData.height = height;
        return textureData;
    }

    /**
     * Draws the texture over the viewport, turned, mirrored left to right, or flipped upside down
     * (see GLHelper.getCamera2DTextureVerticesBuffer).
     */
    private void drawQuad(int textureTarget, int textureId, int quarterTurns, boolean mirror, boolean flip) {
        Program program = textureTarget == GLES11Ext.GL_TEXTURE_EXTERNAL_OES ? programOES : program2D;
        textureBuffer.position(0);
        for (int i = 0; i < 4; i++) {
            int corner = (i + quarterTurns) % 4;
            float s = TEXTURE_VERTICES[corner * 2];
            float t = TEXTURE_VERTICES[corner * 2 + 1];
            textureBuffer.put(mirror ? 1.0f - s : s);
            textureBuffer.put(flip ? 1.0f - t : t);
        }

        GLES20.glUseProgram(program.id);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureTarget, textureId);
        GLES20.glUniform1i(program.textureLoc, 0);
        GLHelper.enableVertex(program.positionLoc, program.textureCoordLoc, shapeBuffer, textureBuffer);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indicesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, indicesBuffer);
        GLHelper.disableVertex(program.positionLoc, program.textureCoordLoc);
        GLES20.glBindTexture(textureTarget, 0);
        GLES20.glUseProgram(0);
    }

    private static class Program {
        final int id;
        final int positionLoc;
        final int textureCoordLoc;
        final int textureLoc;

        Program(int id) {
            this.id = id;
            this.positionLoc = GLES20.glGetAttribLocation(id, "aPosition");
            this.textureCoordLoc = GLES20.glGetAttribLocation(id, "aTextureCoord");
            this.textureLoc = GLES20.glGetUniformLocation(id, "uTexture");
        }
    }

    private static class FrameBuffer {
        int frameBuffer = -1;
        int texture = -1;
        int width;
        int height;
        byte[] yuv;

        /**
         * Makes the frame buffer, or makes it again at a new size.
         */
        void resize(int width, int height) {
            if (frameBuffer != -1 && this.width == width && this.height == height) {
                return;
            }
            release();
            int[] frameBuffers = new int[1];
            int[] textures = new int[1];
            GLHelper.createCamFrameBuff(frameBuffers, textures, width, height);
            this.frameBuffer = frameBuffers[0];
            this.texture = textures[0];
            this.width = width;
            this.height = height;
        }

        void release() {
            if (frameBuffer != -1) {
                GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
                GLES20.glDeleteTextures(1, new int[]{texture}, 0);
                frameBuffer = -1;
                texture = -1;
            }
        }
    }
}
