/*
 * Runs frames through an offscreen GL context built in the constructor. A camera OES texture, a
 * byte array (converted with VideoEffect.TOARGB) or a Bitmap is first put into an intermediate RGB
 * texture on mFrameBuff. render then draws that texture into mRgbFrameBuff, either through the
 * current GLFilter or the plain 2D program, and mOutputTextureId holds the result. When
 * mImageBuffer is non-null, render also reads the output back into it, through two alternating
 * PBOs or with glReadPixels. A size change must go through setTextureSize before drawing; filters
 * set by setFilter are swapped in at the next render that gets mFilterLock.
 */
package com.netease.vcloud.video.effect.vcloud.core;

import android.graphics.Bitmap;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Build;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.effect.VideoEffect;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.wapper.OffScreenGLWapper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>
 * 美颜和滤镜渲染器，可以处理OES纹理、byte数组和Bitmap，将结果保存到RGB纹理和byte数组
 * </p>
 */
public class GLRenderer {

    private int mTextureWidth;   // 原始图像宽度
    private int mTextureHeight;  // 原始图像高度
    private int mInputOESTexture;  // 输入OES纹理id

    /**
     * Guards mNewFilter and mGLFilter, which setFilter writes and render, setTextureSize and
     * uninitialize read.
     */
    private Lock mFilterLock = null; // Protects the following
    private GLFilter mNewFilter; // 待切换的滤镜
    private OffScreenGLWapper mGLEnv;   // GL环境

    private FloatBuffer mShapeVertices;  // 矩形顶点坐标
    private final Object oesSync = new Object();  // 顶点缓冲同步锁
    private FloatBuffer mOesTextureCoords;  // OES纹理坐标
    private ShortBuffer mDrawIndexesBuffer; // 矩形drawIndexes
    private FloatBuffer mTextureBuffer;    // RGB纹理坐标

    private GLFilter mGLFilter = null; // 滤镜入口点，当该filter不为空时使用filter.draw渲染
    private int mOutputTextureId;    // 输出纹理id
    private int mRgbFrameBuff;   // 输出 Framebuffer id
    private int mFilterInputTexture = -1; // 传给滤镜的输入纹理id
    /**
     * updatePBO and glReadPixelsPBO size their loops and index arithmetic from this count.
     */
    private int mPboCount = 2; // 需要两个PBO
    private int[] mPboIds;
    /**
     * Index of the PBO that receives the current frame's read; glReadPixelsPBO advances it before
     * each read.
     */
    private int mPboIndex = 0;
    /**
     * RGBA readback target of width * height * 4 bytes; while non-null, render copies the output
     * frame into it.
     */
    private byte[] mImageBuffer;
    private ByteBuffer mImageByteBufferByte;
    private EGLContext mSurfaceContext;
    /**
     * Number of coming PBO maps whose data is discarded; volatile so a value written by ignoreRead
     * on another thread is seen by render.
     */
    private volatile int mIgnoreReadCount = 0;
    /**
     * The Bitmap paths and a failed buffer map set this to false, and nothing in this class sets
     * it back to true.
     */
    private boolean mUsePBO = true;
    /**
     * mFrameBuff and mRgbTexureId form the intermediate stage; mRgbFrameBuff and mOutputTextureId
     * hold the final output.
     */
    private int mFrameBuff;    // Framebuffer id
    private int mRgbTexureId;  // RGB纹理id

    /**
     * The width and height are still 0 here, so initOffScreenGL builds 0x0 framebuffers; the first
     * render call sees the zero size and rebuilds them via setTextureSize.
     */
    public GLRenderer(EGLContext surfaceContext) {
        this.mSurfaceContext = surfaceContext;
        mFilterLock = new ReentrantLock(false);
        initShapeBuffers();
        initOffScreenGL();
    }

    /**
     * The filter is destroyed under the lock so a concurrent setFilter cannot interleave, then all
     * GL and EGL objects are released.
     */
    public void uninitialize() {
        mFilterLock.lock();
        if (mGLFilter != null) {
            mGLFilter.destroy();
            mGLFilter = null;
        }
        mFilterLock.unlock();
        uninitOffScreenGL();
    }

    /**
     * The next two PBO maps leave mImageBuffer untouched; the direct glReadPixels path does not
     * look at this count.
     */
    public void ignoreRead() {
        mIgnoreReadCount = 2;
    }

    /**
     * 渲染OES纹理到RGB纹理
     * @return 返回textureId with RGB
     */
    public int renderSurfaceTexture(int surfTexture, int width, int height) {
        // Zero size means the first frame; for example a first 1280x720 call rebuilds framebuffers
        // and PBOs at 1280x720 before anything is drawn.
        if (mTextureWidth == 0 || mTextureHeight == 0) {
            setTextureSize(surfTexture, width, height);
        } else if (mTextureWidth != width || mTextureHeight != height) {
            setTextureSize(surfTexture, width, height);
            // An array of the old size would be read into here; the next *ALL call allocates one
            // of the new size.
            mImageBuffer = null;
            mImageByteBufferByte = null;
        }
        // setTextureSize also stores the id, but only on a size change, so it is assigned here for
        // every frame.
        mInputOESTexture = surfTexture;

        // The camera frame is drawn into mRgbTexureId first; render then uses that texture as its
        // input. If an earlier *ALL call left mImageBuffer at this size, render also reads back
        // here.
        cameraSurfTextureToRGB();
        render();

        // mOutputTextureId is the color texture of mRgbFrameBuff, which holds the final output.
        return mOutputTextureId;
    }

    /**
     * 渲染OES纹理到byte[]数组
     *
     * @param width:  数组实际宽度，目前和输入纹理的宽度一致
     * @param height: 数组实际高度，同上
     */
    public byte[] renderSurfaceTextureALL(int inputTexId, int width, int height) {
        // Same size handling as renderSurfaceTexture; the array is then allocated lazily so render
        // reads the frame back into it.
        if (mTextureWidth == 0 || mTextureHeight == 0) {
            setTextureSize(inputTexId, width, height);
        } else if (mTextureWidth != width || mTextureHeight != height) {
            setTextureSize(inputTexId, width, height);
            mImageBuffer = null;
            mImageByteBufferByte = null;
        }

        if (mImageBuffer == null) {
            mImageBuffer = new byte[mTextureWidth * mTextureHeight * 4];
        }
        mInputOESTexture = inputTexId;

        cameraSurfTextureToRGB();
        render();

        // The same array is reused across frames of one size, so each call overwrites the bytes
        // returned by the previous one.
        return mImageBuffer;
    }

    /**
     * 渲染texture的byte数组到byte[]数组
     */
    public byte[] renderTextureALL(final VideoEffect.DataFormat inputFormat, byte[] inputData, int width, int height) {
        // The texture updateFrameBuff just attached to mFrameBuff is deleted and -1 is passed on
        // to GLHelper.loadTexture, whose returned framebuffer and texture ids replace both fields.
        if (mTextureWidth == 0 || mTextureHeight == 0) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
        } else if (mTextureWidth != width || mTextureHeight != height) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
            mImageBuffer = null;
            mImageByteBufferByte = null;
        }

        if (mImageBuffer == null) {
            mImageBuffer = new byte[mTextureWidth * mTextureHeight * 4];
        }

        // mImageBuffer serves twice: first as the converted input uploaded below, then as the
        // readback target render overwrites with the filtered result.
        VideoEffect.TOARGB(inputData, inputFormat.ordinal(), width, height, mImageBuffer);

        if (mImageByteBufferByte == null) {
            mImageByteBufferByte = ByteBuffer.wrap(mImageBuffer);
        }
        // Upload starts from byte 0 even if an earlier readback moved the position.
        mImageByteBufferByte.position(0); // 重置读取位置

        // The returned pair replaces the intermediate framebuffer and texture, so render and
        // useRGB sample the uploaded image.
        int[] ret = loadTexture(mImageByteBufferByte, width, height, mFrameBuff, mRgbTexureId);

        mFrameBuff = ret[0];
        mRgbTexureId = ret[1];

        render();

        return mImageBuffer;
    }

    /**
     * 渲染Bitmap到byte[]数组
     *
     * @param width:  数组实际宽度，目前和输入纹理的宽度一致
     * @param height: 数组实际高度，同上
     */
    public byte[] renderBitmapALL(Bitmap inputBitMap, int width, int height) {
        // Bitmap input always reads back with glReadPixels, and the flag stays false for later
        // frames of any input type.
        mUsePBO = false;
        if (mTextureWidth == 0 || mTextureHeight == 0) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
        } else if (mTextureWidth != width || mTextureHeight != height) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
            mImageBuffer = null;
            mImageByteBufferByte = null;
        }

        if (mImageBuffer == null) {
            mImageBuffer = new byte[mTextureWidth * mTextureHeight * 4];
        }
        if (mImageByteBufferByte == null) {
            mImageByteBufferByte = ByteBuffer.wrap(mImageBuffer);
        }
        // Readback in glReadPixelsDirect writes through this wrapper from position 0.
        mImageByteBufferByte.position(0); // 重置读取位置

        // 生成RGB纹理
        int[] ret = GLHelper.loadTexture(inputBitMap, mFrameBuff, mRgbTexureId);
        mFrameBuff = ret[0];
        mRgbTexureId = ret[1];

        render();

        return mImageBuffer;
    }

    /**
     * 渲染Bitmap到RGB纹理
     */
    public int renderBitmap(Bitmap inputBitMap, int width, int height) {
        // Output stays a texture: mImageBuffer is cleared on every call, so render skips readback.
        mUsePBO = false;
        if (mTextureWidth == 0 || mTextureHeight == 0) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
        } else if (mTextureWidth != width || mTextureHeight != height) {
            setTextureSize(-1, width, height);
            GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
            mRgbTexureId = -1;
        }
        // Without this, an array left by an *ALL call would make render read back a frame nobody
        // asked for.
        mImageBuffer = null;
        mImageByteBufferByte = null;
        int[] ret = GLHelper.loadTexture(inputBitMap, mFrameBuff, mRgbTexureId);

        mFrameBuff = ret[0];
        mRgbTexureId = ret[1];

        render();

        return mOutputTextureId;
    }

    /**
     * Only records the request; render destroys the old filter and sizes the new one on the GL
     * thread.
     */
    public void setFilter(final GLFilter filter) {
        mFilterLock.lock();
        mNewFilter = filter;
        mFilterLock.unlock();
    }

    /**
     * Rebuilds both framebuffers and both PBOs at the new size, and resizes the current filter.
     * It must run before anything is drawn or read at that size.
     */
    private void setTextureSize(int textureId, int width, int height) {
        // Width and height are set before the rebuilds because updateFrameBuff and updatePBO size
        // everything from these fields.
        mInputOESTexture = textureId;
        mTextureWidth = width;
        mTextureHeight = height;
        updateFrameBuff();
        updatePBO();
        // The filter is resized only if the lock is obtained within 3 ms. Otherwise it keeps
        // its old size until the next size change or filter swap. On the first frame there is
        // none yet.
        if (tryLock()) {
            if (mGLFilter != null) {
                mGLFilter.setSize(mTextureWidth, mTextureHeight);
            }
            unlock();
        }
    }

    /**
     * Uploads an RGBA buffer of width x height through GLHelper, reusing or replacing the given
     * framebuffer and texture ids.
     */
    private int[] loadTexture(ByteBuffer inputByte, int width, int height, int frameBuffer, int textureId) {
        return GLHelper.loadTexture(inputByte, width, height, frameBuffer, textureId);
    }

    /**
     * Draws the external OES texture into mFrameBuff, converting it into the ordinary 2D texture
     * mRgbTexureId that render consumes.
     */
    private void cameraSurfTextureToRGB() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuff);
        GLES20.glUseProgram(mGLEnv.oesProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, mInputOESTexture);
        GLES20.glUniform1i(mGLEnv.oesTextureLoc, 0);

        // The shared vertex and coordinate buffers are only handed to GL inside oesSync, the same
        // lock render holds around the filter draw.
        synchronized (oesSync) {
            GLHelper.enableVertex(mGLEnv.oesPostionLoc, mGLEnv.oesTextureCoordLoc, mShapeVertices, mOesTextureCoords);
        }
        GLES20.glViewport(0, 0, mTextureWidth, mTextureHeight);
        drawArrays();
        // Blocks until the draw finishes so the intermediate texture is complete before the next
        // pass samples it.
        GLES20.glFinish();
        GLHelper.disableVertex(mGLEnv.oesPostionLoc, mGLEnv.oesTextureCoordLoc);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);

        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Unfiltered path: copies mRgbTexureId into mRgbFrameBuff with the 2D program, using
     * mTextureBuffer coordinates instead of the OES ones.
     */
    private void useRGB() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRgbFrameBuff);
        GLES20.glUseProgram(mGLEnv.sample2DProgram);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mRgbTexureId);
        GLES20.glUniform1i(mGLEnv.sample2DTextureLoc, 0);

        synchronized (oesSync) {
            GLHelper.enableVertex(mGLEnv.sample2DPostionLoc, mGLEnv.sample2DTextureCoordLoc, mShapeVertices, mTextureBuffer);
        }
        GLES20.glViewport(0, 0, mTextureWidth, mTextureHeight);
        drawArrays();
        GLES20.glFinish();
        GLHelper.disableVertex(mGLEnv.sample2DPostionLoc, mGLEnv.sample2DTextureCoordLoc);

        //释放画面纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glUseProgram(0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Frees the old PBOs and allocates mPboCount new ones, each holding one RGBA frame, for
     * example 1280 * 720 * 4 = 3,686,400 bytes.
     */
    private void updatePBO() {
        if (mPboIds != null) {
            GLES30.glDeleteBuffers(mPboCount, IntBuffer.wrap(mPboIds));
        }
        IntBuffer pboids = IntBuffer.allocate(mPboCount);
        GLES30.glGenBuffers(mPboCount, pboids);
        mPboIds = pboids.array();
        for (int i = 0; i < mPboIds.length; i++) {
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboIds[i]);
            GLES30.glBufferData(GLES30.GL_PIXEL_PACK_BUFFER, mTextureWidth * mTextureHeight * 4, null, GLES30.GL_DYNAMIC_READ);
            GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
        }
    }

    /**
     * Double buffering: this frame is read into one PBO while the other, filled on the previous
     * call, is mapped and copied, so mImageBuffer lags one frame behind.
     */
    private void glReadPixelsPBO() {
        // With two PBOs, if mPboIndex was 0 it becomes 1 and copyIndex becomes 0, the buffer
        // written last time; the next call swaps the roles.
        mPboIndex = (mPboIndex + 1) % mPboCount;
        int copyIndex = (mPboIndex + 1) % mPboCount;

        GLES30.glReadBuffer(GLES30.GL_COLOR_ATTACHMENT0);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboIds[mPboIndex]);
        // With a pixel pack buffer bound, the read goes into PBO mPboIndex instead of client
        // memory.
        VideoEffect.glReadPixelsPBO(0, 0, mTextureWidth, mTextureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE);

        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, mPboIds[copyIndex]);
        Buffer bufObj = GLES30.glMapBufferRange(GLES30.GL_PIXEL_PACK_BUFFER, 0, mTextureWidth * mTextureHeight * 4, GLES30.GL_MAP_READ_BIT);
        if (bufObj != null) {
            ByteBuffer buffer = ((ByteBuffer) bufObj).order(ByteOrder.nativeOrder());
            // While the count is nonzero the mapped data is dropped and the count drops by one;
            // the clamp keeps it from going below 0.
            if (mIgnoreReadCount != 0) {
                mIgnoreReadCount--;
                if (mIgnoreReadCount < 0)
                    mIgnoreReadCount = 0;
                // 忽略前面几次读取的数据
            } else {
                buffer.get(mImageBuffer, 0, mTextureWidth * mTextureHeight * 4);
            }
        } else {
            // A null map leaves mImageBuffer as it was for this frame; later frames use
            // glReadPixelsDirect because mUsePBO is now false.
            AbstractLog.e("CoreFilter", "this device is not support PBO so use glReadPixels");
            mUsePBO = false;
        }
        GLES30.glUnmapBuffer(GLES30.GL_PIXEL_PACK_BUFFER);
        GLES30.glBindBuffer(GLES30.GL_PIXEL_PACK_BUFFER, 0);
    }

    /**
     * Synchronous readback of the framebuffer bound by render into mImageBuffer through its
     * wrapper.
     */
    private void glReadPixelsDirect() {
        if (mImageByteBufferByte == null) {
            mImageByteBufferByte = ByteBuffer.wrap(mImageBuffer);
        }
        mImageByteBufferByte.position(0); // 从头写入
        // The wrapper is written from position 0 so each frame fills the array from its start.
        GLES20.glReadPixels(0, 0, mTextureWidth, mTextureHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, mImageByteBufferByte);
    }

    /**
     * Clears to transparent black and draws the quad as indexed triangles, using the index
     * buffer's limit as the index count.
     */
    private void drawArrays() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES,
                mDrawIndexesBuffer.limit(), GLES20.GL_UNSIGNED_SHORT,
                mDrawIndexesBuffer);
    }

    /**
     * Waits at most 3 ms so the render thread is not blocked by setFilter. If the wait is
     * interrupted, this returns false and the interrupt status is set again.
     */
    private boolean tryLock() {
        try {
            return mFilterLock.tryLock(3, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void unlock() {
        mFilterLock.unlock();
    }

    /**
     * Creates the EGL environment, compiles both programs, looks up their uniform and attribute
     * locations, and builds both framebuffers; calling it twice without uninitOffScreenGL throws.
     */
    private void initOffScreenGL() {

        if (mGLEnv == null) {
            mGLEnv = new OffScreenGLWapper();
            GLHelper.initOffScreenGL(mGLEnv, mSurfaceContext);

            GLHelper.makeCurrent(mGLEnv);
            // 创建RGB纹理程序
            mGLEnv.sample2DProgram = GLHelper.create2DProgram();
            GLES20.glUseProgram(mGLEnv.sample2DProgram);
            mGLEnv.sample2DTextureLoc = GLES20.glGetUniformLocation(mGLEnv.sample2DProgram, "uTexture");
            mGLEnv.sample2DPostionLoc = GLES20.glGetAttribLocation(mGLEnv.sample2DProgram, "aPosition");
            mGLEnv.sample2DTextureCoordLoc = GLES20.glGetAttribLocation(mGLEnv.sample2DProgram, "aTextureCoord");

            // 创建OES纹理程序
            mGLEnv.oesProgram = GLHelper.createOESProgram();
            GLES20.glUseProgram(mGLEnv.oesProgram);
            mGLEnv.oesTextureLoc = GLES20.glGetUniformLocation(mGLEnv.oesProgram, "uTexture");
            mGLEnv.oesPostionLoc = GLES20.glGetAttribLocation(mGLEnv.oesProgram, "aPosition");
            mGLEnv.oesTextureCoordLoc = GLES20.glGetAttribLocation(mGLEnv.oesProgram, "aTextureCoord");

            // The same arrays are filled twice: first for the intermediate pair, then for the
            // output pair.
            int[] frameBuffer = new int[1];
            int[] frameBuffTex = new int[1];
            GLHelper.createCamFrameBuff(frameBuffer, frameBuffTex, mTextureWidth, mTextureHeight);
            mFrameBuff = frameBuffer[0];
            mRgbTexureId = frameBuffTex[0];

            GLHelper.createCamFrameBuff(frameBuffer, frameBuffTex, mTextureWidth, mTextureHeight);
            mRgbFrameBuff = frameBuffer[0];
            mOutputTextureId = frameBuffTex[0];

        } else {
            throw new IllegalStateException("initOffScreenGL without uninitOffScreenGL");
        }
    }

    /**
     * Does nothing when mGLEnv is null; otherwise frees GL objects, then EGL objects.
     */
    private void uninitOffScreenGL() {
        if (mGLEnv != null) {
            try {
                // The programs, framebuffers, textures and PBOs are deleted first, then the EGL
                // objects are torn down. Exceptions are logged and not rethrown.
                // Clear program
                GLES20.glDeleteProgram(mGLEnv.sample2DProgram);
                GLES20.glDeleteProgram(mGLEnv.oesProgram);
                // Clear frame buffers
                GLES20.glDeleteFramebuffers(1, new int[]{mRgbFrameBuff}, 0);
                GLES20.glDeleteTextures(1, new int[]{mOutputTextureId}, 0);
                GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuff}, 0);
                GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);
                if (mPboIds != null) {
                    GLES30.glDeleteBuffers(mPboCount, IntBuffer.wrap(mPboIds));
                }
                // Below Lollipop the surface is destroyed before the context is released, and the
                // thread is released before termination; newer versions release the context first.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    EGL14.eglDestroySurface(mGLEnv.eglDisplay, mGLEnv.eglSurface);
                    if (mGLEnv.eglDisplay != EGL14.EGL_NO_DISPLAY) {
                        EGL14.eglMakeCurrent(mGLEnv.eglDisplay,
                                EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_SURFACE,
                                EGL14.EGL_NO_CONTEXT);
                        EGL14.eglDestroyContext(mGLEnv.eglDisplay, mGLEnv.eglContext);
                        EGL14.eglReleaseThread();
                        EGL14.eglTerminate(mGLEnv.eglDisplay);
                    }
                } else {
                    // Reset EGL surface, context
                    EGL14.eglMakeCurrent(mGLEnv.eglDisplay,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_SURFACE,
                            EGL14.EGL_NO_CONTEXT);
                    // Clear EGL context
                    EGL14.eglDestroySurface(mGLEnv.eglDisplay, mGLEnv.eglSurface);
                    EGL14.eglDestroyContext(mGLEnv.eglDisplay, mGLEnv.eglContext);
                    EGL14.eglTerminate(mGLEnv.eglDisplay);
                }
            } catch (Exception e) {
                AbstractLog.e("coreFilter", "uninitOffScreenGL error", e);
            }
        }
    }

    /**
     * Fetches the quad vertices, the index buffer and the two texture coordinate sets (OES pass
     * and 2D pass) from GLHelper once for the object's lifetime.
     */
    private void initShapeBuffers() {
        mShapeVertices = GLHelper.getShapeVerticesBuffer();
        mOesTextureCoords = GLHelper.getCamera2DTextureVerticesBuffer();
        mDrawIndexesBuffer = GLHelper.getDrawIndecesBuffer();
        mTextureBuffer = GLHelper.getCameraTextureVerticesBuffer();
    }

    /**
     * Deletes both framebuffers and their textures and recreates them at the current width and
     * height, so any earlier ids of mRgbTexureId and mOutputTextureId become invalid.
     */
    private void updateFrameBuff() {
        GLHelper.makeCurrent(mGLEnv);
        // Clear frame buffers
        GLES20.glDeleteFramebuffers(1, new int[]{mRgbFrameBuff}, 0);
        GLES20.glDeleteTextures(1, new int[]{mOutputTextureId}, 0);
        GLES20.glDeleteFramebuffers(1, new int[]{mFrameBuff}, 0);
        GLES20.glDeleteTextures(1, new int[]{mRgbTexureId}, 0);

        int[] frameBuffer = new int[1];
        int[] frameBuffTex = new int[1];
        GLHelper.createCamFrameBuff(frameBuffer, frameBuffTex, mTextureWidth, mTextureHeight);
        mFrameBuff = frameBuffer[0];
        mRgbTexureId = frameBuffTex[0];

        GLHelper.createCamFrameBuff(frameBuffer, frameBuffTex, mTextureWidth, mTextureHeight);
        mRgbFrameBuff = frameBuffer[0];
        mOutputTextureId = frameBuffTex[0];
    }

    /**
     * Applies a pending filter swap, draws mRgbTexureId into mRgbFrameBuff, then reads back when
     * mImageBuffer exists.
     */
    private void render() {
        GLHelper.makeCurrent(mGLEnv);
        // 如果用户设置了filter,则优先使用用户设置的filter进行渲染
        if (tryLock()) {
            // A swap happens only when the references differ: the old filter is destroyed before
            // the new one is sized, and setting the same filter again does nothing.
            if (mNewFilter != mGLFilter) {
                if (mGLFilter != null) {
                    mGLFilter.destroy();
                    mGLFilter = null;
                }

                mGLFilter = mNewFilter;

                if (mGLFilter != null) {
                    mGLFilter.setSize(mTextureWidth, mTextureHeight);
                }
            }

            // The filter draws from mRgbTexureId into mRgbFrameBuff under oesSync because it
            // receives the shared vertex and coordinate buffers.
            if (mGLFilter != null) {
                synchronized (oesSync) {
                    mGLFilter.setInputTexture(mFilterInputTexture);
                    mGLFilter.draw(mRgbTexureId, mRgbFrameBuff, mShapeVertices, mTextureBuffer);
                }
            } else {
                useRGB();
            }

            unlock();
        } else {
            // If the lock is busy past 3 ms this frame is drawn without the filter, and the
            // pending swap waits for a later frame.
            useRGB();
        }

        // Readback binds the output framebuffer, so bytes come from mOutputTextureId's content,
        // filtered or not.
        if (mImageBuffer != null) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mRgbFrameBuff);
            if (mUsePBO) {
                glReadPixelsPBO();
            } else {
                glReadPixelsDirect();
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }
}
