/*
 * A SurfaceView that draws video frames into its own surface through an IRender, which it creates
 * on the first draw. The holder callbacks publish the Surface and set or clear mInit under
 * mSurfaceTextureLock. Each draw holds the same lock: it creates the renderer once a surface
 * exists, then hands it the frame. surfaceDestroyed and unInit destroy the renderer, so the first
 * draw after a new surface builds a fresh one. init sizes the view through setSize and allows
 * drawing to start.
 */
package com.netease.vcloud.video.render;

import android.content.Context;
import android.opengl.EGL14;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.netease.vcloud.video.AbstractLog;
import com.netease.vcloud.video.render.texture.TextureRender;
import com.netease.vcloud.video.render.yuv.GL14Render;
import com.netease.vcloud.video.render.yuv.YuvRenderer;

public class NeteaseView extends AspectTextureView implements SurfaceHolder.Callback {
    private final String TAG = "NeteaseView";
    /**
     * Guards mSurfaceTexture, mInit and mRender between the drawing thread and the UI callbacks.
     * It is also the monitor that initRender waits on and surfaceCreated notifies.
     */
    private final Object mSurfaceTextureLock = new Object();
    private IRender mRender;
    private Surface mSurfaceTexture;
    private boolean mInit = false;
    /**
     * This flag is read only when a renderer is created. It must therefore be set before the first
     * draw, or before the next draw that follows a teardown.
     */
    private boolean mUseTexture = false;

    public NeteaseView(Context context) {
        super(context);
        getHolder().addCallback(this);
        AbstractLog.i(TAG, "NeteaseView(Context context)");
    }

    public NeteaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        AbstractLog.i(TAG, "NeteaseView(Context context, AttributeSet attrs)");
    }

    public void setUseTexture() {
        this.mUseTexture = true;
    }

    public void setMirror(boolean bMirror) {
        if (this.mRender != null) {
            this.mRender.setMirror(bMirror);
        }
    }

    public float getRenderFps() {
        if (this.mRender != null) {
            return this.mRender.getFps();
        }
        return 0.0f;
    }

    /**
     * Setting mInit here lets draws start before surfaceCreated. Such draws then block in
     * initRender until the surface arrives.
     */
    public void init(int previewWidth, int previewHeight) {
        AbstractLog.i(TAG, "NeteaseView init previewWidth: " + previewWidth + " previewHeight: " + previewHeight);
        setSize(previewWidth, previewHeight);
        this.mInit = true;
    }

    /**
     * mInit is cleared first, so draws that run after this point are skipped rather than
     * rebuilding the renderer.
     */
    public void unInit() {
        this.mInit = false;
        unInitRender();
    }

    /**
     * Frames are ignored until init or surfaceCreated sets mInit, and again after surfaceDestroyed
     * clears it. A draw holds mSurfaceTextureLock, so the surface callbacks cannot tear the
     * renderer down under it.
     */
    public void draw(byte[] data, int width, int height) {
        synchronized (this.mSurfaceTextureLock) {
            if (this.mInit) {
                initRender(width, height);
                if (this.mRender != null) {
                    this.mRender.rendering(data, width, height);
                }
            }
        }
    }

    public void draw(int texture, float[] mtx, int width, int height) {
        synchronized (this.mSurfaceTextureLock) {
            if (this.mInit) {
                initRender(width, height);
                if (this.mRender != null) {
                    this.mRender.rendering(texture, mtx, width, height);
                }
            }
        }
    }

    // Lazily creates the renderer, waiting for the surface to be created first
    private void initRender(int yuvWidth, int yuvHeight) {
        if (this.mRender == null) {
            // Blocks the drawing thread until surfaceCreated notifies. Surface callbacks arrive on
            // the UI thread, so a draw from that thread would never wake. An interrupt keeps its
            // status and creates no renderer; a wakeup while the surface is still null continues
            // creation with a null surface.
            synchronized (this.mSurfaceTextureLock) {
                if (this.mSurfaceTexture == null) {
                    try {
                        AbstractLog.i(TAG, "NeteaseView init but SurfaceTexture is null so wait");
                        this.mSurfaceTextureLock.wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                if (this.mUseTexture) {
                    // This captures the EGL context current on the drawing thread when the
                    // renderer is created. If no context is current there, EGL14 returns
                    // EGL_NO_CONTEXT.
                    this.mRender = new TextureRender(EGL14.eglGetCurrentContext());
                } else if (GL14Render.isGL14Supported()) {
                    this.mRender = new GL14Render();
                } else {
                    this.mRender = new YuvRenderer();
                }
                // These are the laid-out view size, which is 0 before the first layout.
                // surfaceChanged later passes new sizes through updateOutSize.
                int renderWidth = getWidth();
                int renderHeight = getHeight();
                AbstractLog.i(TAG, "NeteaseView created GLRender by mSurfaceTexture: " + this.mSurfaceTexture + " and encode size: " + yuvWidth + "x" + yuvHeight + " and render size: " + renderWidth + "x" + renderHeight);
                this.mRender.create(this.mSurfaceTexture, yuvWidth, yuvHeight, renderWidth, renderHeight);
            }
        }
    }

    private void unInitRender() {
        synchronized (this.mSurfaceTextureLock) {
            if (this.mRender != null) {
                AbstractLog.i(TAG, "NeteaseView unInitRender");
                // false is passed for releaseSurface, since the Surface comes from the
                // SurfaceHolder.
                this.mRender.destroy(false);
                this.mRender = null;
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // mInit is set here as well, so a visible surface allows drawing even without init. notify
        // wakes one drawer waiting in initRender.
        synchronized (this.mSurfaceTextureLock) {
            this.mInit = true;
            this.mSurfaceTexture = holder.getSurface();
            AbstractLog.i(TAG, "NeteaseView surfaceCreated  get SurfaceTexture: " + this.mSurfaceTexture);
            this.mSurfaceTextureLock.notify();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        AbstractLog.i(TAG, "NeteaseView surfaceChanged  width: " + width + " height: " + height);
        // Errors from resizing are logged and not rethrown, so they do not escape the holder
        // callback.
        if (this.mRender != null) {
            try {
                this.mRender.updateOutSize(width, height);
            } catch (Exception e) {
                AbstractLog.w(TAG, "NeteaseView surfaceChanged error:", e);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        AbstractLog.i(TAG, "NeteaseView surfaceDestroyed  SurfaceHolder: " + holder);
        // Holding the lock lets a draw already in progress finish before the renderer is
        // destroyed. Later draws see mInit false and skip.
        synchronized (this.mSurfaceTextureLock) {
            this.mInit = false;
            this.mSurfaceTexture = null;
            unInitRender();
        }
    }
}
