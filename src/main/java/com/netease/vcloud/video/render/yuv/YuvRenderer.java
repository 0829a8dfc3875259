/*
 * Draws planar YUV 4:2:0 frames supplied as byte arrays onto an Android Surface or SurfaceTexture,
 * converting them to RGB in a fragment shader. create starts a YuvRenderThread; rendering(byte[],
 * ...) copies the Y, U and V planes into direct buffers under bufferLock and wakes the thread
 * through stateLock. The thread sets up EGL, through EGL10 or through the overridable EGL14 hooks,
 * then uploads the planes into three luminance textures, draws a full-screen quad, swaps and
 * sleeps until the next wake-up. An input size change reallocates the buffers and makes the thread
 * rebuild its textures, and destroy stops the thread, waits for its GL teardown and can release
 * the surface.
 */
package com.netease.vcloud.video.render.yuv;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.view.Surface;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.render.IRender;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class YuvRenderer implements IRender {
    /**
     * Guards renderThread for create and the calls that forward to it; getFps reads it without the
     * lock.
     */
    private final Object lock = new Object();
    private YuvRenderThread renderThread;

    @Override
    public void create(Object surface, int width, int height, int visibleWidth, int visibleHeight) {
        if (surface instanceof Surface || surface instanceof SurfaceTexture) {
            synchronized (lock) {
                // width and height size the input planes, the visible size sets the viewport;
                // mirroring starts off.
                renderThread = new YuvRenderThread(this, surface, width, height, visibleWidth, visibleHeight, false);
                renderThread.start();
            }
        } else {
            throw new RuntimeException("invalid surface: " + surface +
                    " surface must android.view.Surface or android.graphics.SurfaceTexture");
        }
    }

    @Override
    public void updateOutSize(int width, int height) {
        synchronized (lock) {
            renderThread.setSize(width, height);
        }
    }

    @Override
    public void setMirror(boolean mirror) {
        synchronized (lock) {
            renderThread.setMirrored(mirror);
        }
    }

    @Override
    public void rendering(byte[] byteArray, int width, int height) {
        synchronized (lock) {
            // Copies the planes and returns; the draw happens later on the render thread.
            renderThread.uploadFrame(byteArray, width, height);
        }
    }
    @Override
    public void rendering(int glTextureId, float[] texMatrix, int width, int height) {

    }

    @Override
    public float getFps() {
        if (renderThread != null) {
            return renderThread.getFps();
        }
        return 0;
    }

    @Override
    public void destroy(boolean releaseSurface) {
        synchronized (lock) {
            // The flag is stored together with stopped under the thread's stateLock, so run sees
            // it once it leaves its loop.
            renderThread.requestStop(releaseSurface);
            boolean interrupted = false;
            // Keeps joining after an interrupt so destroy never returns before the thread has
            // ended, then restores the interrupt status for the caller.
            while (renderThread.isAlive()) {
                try {
                    renderThread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The render thread's one switch: when this returns true (GL14Render), the thread sets up,
     * swaps and tears down its EGL through the three methods below instead of EGL10. They run on
     * the render thread; the drawing stays the thread's own.
     */
    protected boolean useEgl14() {
        return false;
    }

    protected void initEgl14(Object surface) {
    }

    protected boolean swapEgl14() {
        return false;
    }

    protected void releaseEgl14() {
    }

    /**
     * Owns the EGL context and GL objects for one target; once run makes the context current only
     * this thread calls GL, and other threads hand data in through fields guarded by bufferLock
     * and stateLock.
     */
    private static class YuvRenderThread extends Thread {
        private final YuvRenderer renderer;
        /**
         * Read once here, so the EGL path is fixed for the thread's whole life.
         */
        private final boolean egl14;
        private FpsCounter fpsCounter;
        /**
         * Guards stopped and releaseSurface and is the monitor the loop sleeps on; uploadFrame and
         * requestStop notify it.
         */
        private final Object stateLock = new Object();
        /**
         * Input frame size, which also sizes the planes and the textures.
         */
        int width;
        int height;
        /**
         * Viewport size used by drawFrame, written by setSize without a lock.
         */
        int viewWidth;
        int viewHeight;
        boolean stopped = false;
        boolean releaseSurface = true;
        boolean mirrored;
        Object surface;
        /**
         * Set together with new buffers in uploadFrame; the loop then rebuilds textures for the
         * new size instead of drawing on that pass.
         */
        private boolean sizeChanged = false;

        EGL10 egl;
        EGLDisplay eglDisplay;
        EGLConfig eglConfig;
        EGLSurface eglSurface;
        EGLContext eglContext;
        int program;

        YuvRenderThread(YuvRenderer renderer, Object surface, int width, int height, int viewWidth, int viewHeight, boolean mirror) {
            this.renderer = renderer;
            this.egl14 = renderer.useEgl14();
            stopped = false;
            this.surface = surface;
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
            // Sizes the planes before the thread runs, so setupShaderState first creates textures
            // at the create-time size.
            allocateBuffers(width, height);
            mirrored = mirror;
            fpsCounter = new FpsCounter();
        }

        public float getFps() {
            FpsCounter counter = fpsCounter;
            if (counter != null) {
                return counter.getFps();
            }
            return 0;
        }

        public void requestStop(boolean releaseSurface) {
            synchronized (stateLock) {
                this.releaseSurface = releaseSurface;
                stopped = true;
                stateLock.notify();
            }
        }

        /**
         * Expects Y of width*height bytes followed by U and V of a quarter each: for 640x480, Y is
         * bytes 0 to 307199, U starts at 307200 and V at 384000, 76800 bytes each, 460800 in all;
         * a shorter array makes put throw IndexOutOfBoundsException.
         */
        void uploadFrame(byte[] byteArray, int width, int height) {
            synchronized (bufferLock) {
                if (width != this.width || height != this.height) {
                    AbstractLog.i("GL10Render", "input size changed so reset render buffer " +
                            "width: " + width + " height: " + height);
                    allocateBuffers(width, height);
                    sizeChanged = true;
                }
                int size = width * height;
                // Every plane is rewound after each put, so each frame is written from the start
                // and glTexSubImage2D reads from the start.
                yBuffer.put(byteArray, 0, size).position(0);
                uBuffer.put(byteArray, size, size / 4).position(0);
                vBuffer.put(byteArray, size + size / 4, size / 4).position(0);
            }

            synchronized (stateLock) {
                // The notify is taken on stateLock, the monitor the loop waits on, after
                // bufferLock is released so the woken draw can take it.
                stateLock.notify();
            }
        }

        void setSize(int width, int height) {
            // Applied by the next drawFrame's glViewport; no wake-up is sent here.
            viewWidth = width;
            viewHeight = height;
        }

        public void setMirrored(boolean mirrored) {
            synchronized (bufferLock) {
                if (this.mirrored != mirrored) {
                    this.mirrored = mirrored;
                    // Before initBuffers there is no buffer yet; initBuffers applies mirrored.
                    if (texCoordBuffer != null) {
                        updateTexCoords();
                    }
                }
            }
        }

        /**
         * Replaces the planes rather than resizing them and records the new width and height;
         * chroma planes are a quarter each, 76800 bytes against 307200 for 640x480. Callers hold
         * bufferLock or run before the thread starts.
         */
        private void allocateBuffers(int width, int height) {
            this.width = width;
            this.height = height;
            int size = width * height;
            yBuffer = ByteBuffer.allocateDirect(size);
            uBuffer = ByteBuffer.allocateDirect(size >> 2);
            vBuffer = ByteBuffer.allocateDirect(size >> 2);
            yBuffer.position(0);
            uBuffer.position(0);
            vBuffer.position(0);
        }

        @Override
        public void run() {
            if (egl14) {
                renderer.initEgl14(surface);
            } else {
                initEgl();
            }
            // The config requests no depth buffer and the quad is flat, so depth testing is off.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            // The alignment depends on width, so it is set again after each size change.
            setUnpackAlignment();
            // The program and attribute setup need the context made current by the EGL setup.
            // initBuffers must come before setupShaderState, which points the vertex attributes at
            // those buffers.
            program = OpenGlUtils.loadProgram(VERTEX_SHADER, FRAGMENT_SHADER);
            initBuffers();
            setupShaderState();
            // Each pass draws or, after a size change, rebuilds state, then ticks the counter and
            // sleeps on stateLock; stopped is rechecked under that lock so a stop requested during
            // a draw is not slept through.
            while (!stopped) {
                if (sizeChanged) {
                    setUnpackAlignment();
                    // Recreates the three textures at the new size and re-points the attributes;
                    // the flag is cleared only afterwards.
                    setupShaderState();
                    sizeChanged = false;
                } else {
                    drawFrame();
                    // swapEgl14 takes the place of eglSwapBuffers on the EGL14 path; a false
                    // result throws on the render thread.
                    if (!(egl14 ? renderer.swapEgl14() : egl.eglSwapBuffers(eglDisplay, eglSurface))) {
                        throw new RuntimeException("eglSwapBuffers,failed!");
                    }
                }
                // Counts every pass, resize passes included, so getFps reports wake-ups rather
                // than only drawn frames.
                fpsCounter.tick();
                synchronized (stateLock) {
                    try {
                        if (!stopped) {
                            stateLock.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }

            // GL objects are deleted while the context is still current, before the surface is
            // released.
            releaseEgl();

            // Uses the flag requestStop stored; it is true unless destroy passed false.
            if (releaseSurface) {
                if (surface instanceof Surface) {
                    ((Surface) surface).release();
                } else if (surface instanceof SurfaceTexture) {
                    ((SurfaceTexture) surface).release();
                }
            }
            // getFps returns 0 from here on.
            fpsCounter = null;
        }

        /**
         * Guards the plane buffers, their size and the texture coordinates between uploadFrame,
         * setMirrored and drawFrame.
         */
        private final Object bufferLock = new Object();

        private ByteBuffer yBuffer;
        private ByteBuffer uBuffer;
        private ByteBuffer vBuffer;
        /**
         * Single-element arrays because glGenTextures and glDeleteTextures pass ids through an int
         * array; each holds 0 before the first createTexture.
         */
        private int[] yTexture = new int[1];
        private int[] uTexture = new int[1];
        private int[] vTexture = new int[1];
        private int yLocation;
        private int uLocation;
        private int vLocation;
        private FloatBuffer vertexBuffer;
        /**
         * Full clip-space quad, counterclockwise from bottom-left, drawn as two triangles through
         * INDICES.
         */
        private static float[] VERTEX_COORDS = new float[]{
                -1.0f, -1.0f, 0.0f,
                1.0f, -1.0f, 0.0f,
                1.0f, 1.0f, 0.0f,
                -1.0f, 1.0f, 0.0f,
        };
        private FloatBuffer texCoordBuffer;
        /**
         * Pairs with VERTEX_COORDS by vertex; t runs from 1 at the bottom to 0 at the top because
         * plane rows are uploaded top row first, so the image appears upright.
         */
        private static float TEX_COORDS[] = new float[]{
                0, 1,
                1, 1,
                1, 0,
                0, 0,
        };
        /**
         * Turns the image a quarter turn clockwise: the screen's bottom-left takes texel (1,1),
         * the image's bottom-right corner.
         */
        private static float TEX_COORDS_ALT[] = new float[]{
                1, 1,
                1, 0,
                0, 0,
                0, 1,
        };
        /**
         * TEX_COORDS with s reversed, so the image is flipped left to right.
         */
        private static float TEX_COORDS_MIRRORED[] = new float[]{
                1, 1,
                0, 1,
                0, 0,
                1, 0,
        };
        private ShortBuffer indexBuffer;
        /**
         * Two triangles, 0-1-2 and 0-2-3, covering the quad.
         */
        private static short INDICES[] = new short[]{
                0, 1, 2, 0, 2, 3
        };
        /**
         * Byte sizes for the direct buffers: 4 per float, 2 per unsigned-short index.
         */
        private static int BYTES_PER_FLOAT = 4;
        private static int BYTES_PER_INDEX = 2;

        private static String VERTEX_SHADER =
                "attribute vec4 aPosition;\n" +
                        "attribute vec2 aTextureCoord;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "void main(){\n" +
                        "    gl_Position= aPosition;\n" +
                        "    vTextureCoord = aTextureCoord;\n" +
                        "}";

        /**
         * Each plane is a luminance texture, so .r holds its byte scaled to 0..1; U and V are
         * centred by subtracting 0.5 before weighting, so a pixel with u = v = 0.5 gives red,
         * green and blue all equal to y.
         */
        private static String FRAGMENT_SHADER =
                "precision mediump float;\n" +
                        "varying vec2 vTextureCoord;\n" +
                        "uniform sampler2D samplerY;\n" +
                        "uniform sampler2D samplerU;\n" +
                        "uniform sampler2D samplerV;\n" +
                        "\n" +
                        "void main() {\n" +
                        "  float y = texture2D(samplerY, vTextureCoord).r;\n" +
                        "  float u = texture2D(samplerU, vTextureCoord).r - 0.5;\n" +
                        "  float v = texture2D(samplerV, vTextureCoord).r - 0.5;\n" +
                        "  gl_FragColor = vec4(y + 1.403 * v,                       " +
                        "y - 0.344 * u - 0.714 * v,                       y + 1.77 * u, 1);\n" +
                        "}\n";

        private void drawFrame() {
            // The viewport uses the view size, so the frame is stretched to fill it whatever the
            // input size.
            GLES20.glViewport(0, 0, viewWidth, viewHeight);
            GLES20.glClearColor(0f, 0f, 0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glUseProgram(program);
            // The upload and the draw run under bufferLock so uploadFrame cannot rewrite or
            // reallocate a plane, nor setMirrored the texture coordinates, partway through. Units
            // 0, 1 and 2 must match the sampler values set in setupShaderState.
            synchronized (bufferLock) {
                // Y
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, yTexture[0]);
                // Updates storage created by setupShaderState at width by height; the chroma
                // planes use half each dimension, 320 by 240 for a 640 by 480 frame.
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, yBuffer);

                // U
                GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, uTexture[0]);
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width >> 1, height >> 1,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, uBuffer);

                // V
                GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, vTexture[0]);
                GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width >> 1, height >> 1,
                        GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, vBuffer);

                GLES20.glDrawElements(GLES20.GL_TRIANGLES, INDICES.length,
                        GLES20.GL_UNSIGNED_SHORT, indexBuffer);
            }

            // Unbinds the three units so no texture stays bound between frames.
            for (int i = 0; i < 3; i++) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            }
        }

        /**
         * Builds an ES 2 context with 8-bit RGB and no depth or stencil on a window surface for
         * the target; the context is current on the calling thread when this returns, and each
         * failed step throws with the EGL error string.
         */
        private void initEgl() {
            AbstractLog.i("GL10Render", "initGLES");
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (EGL10.EGL_NO_DISPLAY == eglDisplay) {
                throw new RuntimeException("GL14Render,eglGetDisplay,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            int versionArray[] = new int[2];

            if (!egl.eglInitialize(eglDisplay, versionArray)) {
                throw new RuntimeException("GL14Render,eglInitialize,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            int count[] = new int[1];

            EGLConfig configArray[] = new EGLConfig[1];

            int attributesArray[] =
                    new int[]{
                            EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                            EGL10.EGL_RED_SIZE, 8,
                            EGL10.EGL_GREEN_SIZE, 8,
                            EGL10.EGL_BLUE_SIZE, 8,
                            EGL10.EGL_DEPTH_SIZE, 0,
                            EGL10.EGL_STENCIL_SIZE, 0,
                            EGL10.EGL_NONE
                    };
            egl.eglChooseConfig(eglDisplay, attributesArray, configArray, 1, count);
            if (count[0] <= 0) {
                throw new RuntimeException("GL10Render,eglChooseConfig,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            eglConfig = configArray[0];
            // EGL10's window-surface call takes the Surface or SurfaceTexture object directly.
            eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
            if ((null == eglSurface) || (EGL10.EGL_NO_SURFACE == eglSurface)) {
                throw new RuntimeException("GL10Render,eglCreateWindowSurface,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }

            int contextAttributes[] =
                    new int[]{
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                            EGL10.EGL_NONE
                    };
            // EGL_NO_CONTEXT as the share argument gives a context that shares objects with no
            // other.
            eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
            if (EGL10.EGL_NO_CONTEXT == eglContext) {
                throw new RuntimeException("GL10Render,eglCreateContext,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                throw new RuntimeException("GL10Render,eglMakeCurrent,failed:" +
                        GLUtils.getEGLErrorString(egl.eglGetError()));
            }
        }

        /**
         * Picks the largest of 8, 4, 2 and 1 dividing the chroma row width so tightly packed rows
         * need no padding: width 640 gives 320 and 8, 360 gives 180 and 4, 100 gives 50 and 2, 90
         * gives 45 and 1; an even Y row is twice the chroma row, so the same value fits it.
         */
        private void setUnpackAlignment() {
            int uvWidth = width >> 1;
            int alignment;
            if ((uvWidth % 8) == 0) {
                alignment = 8;
            } else if ((uvWidth % 4) == 0) {
                alignment = 4;
            } else if ((uvWidth % 2) == 0) {
                alignment = 2;
            } else {
                alignment = 1;
            }
            // n, the number of bytes alignment of the start of every row
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, alignment);
        }

        /**
         * Client-side arrays for glVertexAttribPointer and glDrawElements must be direct and in
         * native byte order.
         */
        private void initBuffers() {
            vertexBuffer = ByteBuffer.allocateDirect(
                    BYTES_PER_FLOAT * VERTEX_COORDS.length)
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            vertexBuffer.put(VERTEX_COORDS);
            vertexBuffer.position(0);

            synchronized (bufferLock) {
                // Created under bufferLock because setMirrored, called from another thread, also
                // touches this buffer.
                texCoordBuffer = ByteBuffer.allocateDirect(
                        BYTES_PER_FLOAT * TEX_COORDS.length)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
                updateTexCoords();
            }

            indexBuffer = ByteBuffer.allocateDirect(
                    BYTES_PER_INDEX * INDICES.length)
                    .order(ByteOrder.nativeOrder())
                    .asShortBuffer();
            indexBuffer.put(INDICES);
            indexBuffer.position(0);
        }

        /**
         * Rewrites the coordinates in place and rewinds; setupShaderState has already pointed the
         * attribute at this buffer, so the next draw uses the new values. Callers hold bufferLock
         * and the buffer must exist.
         */
        private void updateTexCoords() {
            if (mirrored) {
                texCoordBuffer.put(TEX_COORDS_MIRRORED);
            } else {
                texCoordBuffer.put(TEX_COORDS);
            }
            texCoordBuffer.position(0);
        }

        /**
         * Runs once after initBuffers and again after each size change; it needs the program
         * linked and the context current.
         */
        private void setupShaderState() {
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);

            // ============================================================
            // Create Texture
            // ============================================================
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);

            // Y at full size, U and V at half each dimension, matching the planes drawFrame
            // uploads.
            createTexture(width, height, GLES20.GL_LUMINANCE, yTexture);
            createTexture(width >> 1, height >> 1, GLES20.GL_LUMINANCE, uTexture);
            createTexture(width >> 1, height >> 1, GLES20.GL_LUMINANCE, vTexture);

            GLES20.glUseProgram(program);

            yLocation = GLES20.glGetUniformLocation(program, "samplerY");
            uLocation = GLES20.glGetUniformLocation(program, "samplerU");
            vLocation = GLES20.glGetUniformLocation(program, "samplerV");

            // Sampler units 0, 1 and 2 match the units drawFrame binds Y, U and V to.
            GLES20.glUniform1i(yLocation, 0);
            GLES20.glUniform1i(uLocation, 1);
            GLES20.glUniform1i(vLocation, 2);

            int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            int textureCoordHandle = GLES20.glGetAttribLocation(program, "aTextureCoord");
            GLES20.glEnableVertexAttribArray(positionHandle);
            // Strides are 12 bytes (three floats per vertex) and 8 bytes (two floats per texture
            // coordinate).
            GLES20.glVertexAttribPointer(positionHandle, 3,
                    GLES20.GL_FLOAT, false, 3 * 4, vertexBuffer);
            GLES20.glEnableVertexAttribArray(textureCoordHandle);
            GLES20.glVertexAttribPointer(textureCoordHandle, 2,
                    GLES20.GL_FLOAT, false, 2 * 4, texCoordBuffer);
        }

        private void createTexture(int width, int height, int format, int[] textureOut) {
            // Deletes the texture of the previous size, if any (id 0 is ignored).
            GLES20.glDeleteTextures(1, textureOut, 0);
            GLES20.glGenTextures(1, textureOut, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureOut[0]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Nearest
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            // Linear
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Only level 0 is allocated, which is why the minification filter above uses no
            // mipmaps; null data reserves storage only, filled later by glTexSubImage2D in
            // drawFrame.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0,
                    format, GLES20.GL_UNSIGNED_BYTE, null);
        }

        /**
         * Deletes the program and textures while the context is still current, then tears down the
         * EGL surface, context and display on the EGL10 path, or calls releaseEgl14 on the other.
         */
        private void releaseEgl() {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(1, yTexture, 0);
            GLES20.glDeleteTextures(1, uTexture, 0);
            GLES20.glDeleteTextures(1, vTexture, 0);
            if (egl14) {
                renderer.releaseEgl14();
            } else {
                // Unbinding first lets the surface and context be destroyed at once rather than
                // only marked for deletion while current.
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                egl.eglDestroySurface(eglDisplay, eglSurface);
                egl.eglDestroyContext(eglDisplay, eglContext);
                egl.eglTerminate(eglDisplay);
            }
            AbstractLog.i("GL10Render", "releaseGLES");
        }
    }
}
