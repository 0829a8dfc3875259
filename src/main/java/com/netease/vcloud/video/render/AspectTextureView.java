/*
 * A SurfaceView that sizes itself around a video frame in one of three scale modes. setSize turns
 * the frame size and the screen orientation into a ratio in mRatio, and in FULLSCREEN mode also
 * the screen size in mPreviewWidth and mPreviewHeight. It then asks for a new layout on the UI
 * thread. onMeasure reads that state on the next pass. FULLSCREEN sets the measured size directly,
 * while ASPECT and CENTER_INSIDE rewrite the measure specs and pass them to the SurfaceView's own
 * measuring. The mode should be chosen before setSize, because the ratio is worked out differently
 * for each mode.
 */
package com.netease.vcloud.video.render;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.View;

public class AspectTextureView extends SurfaceView {
    /**
     * In ASPECT and CENTER_INSIDE this is width over height, as aspectScreen compares it with the
     * view's width/height. In FULLSCREEN it is height over width, as fullScreen multiplies a width
     * by it. It stays 0 until setSize runs.
     */
    private float mRatio;
    /**
     * Only calcFull sets these, and it leaves the screen size in them. They stay 0 otherwise,
     * which makes fullScreen keep the incoming specs.
     */
    private int mPreviewWidth;
    private int mPreviewHeight;
    private ScaleType scaleType = ScaleType.FULLSCREEN;

    enum ScaleType {
        FULLSCREEN,
        ASPECT,
        CENTER_INSIDE
    }

    public AspectTextureView(Context context) {
        super(context);
    }

    public AspectTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Deprecated
    public void setFullScreen(boolean bFullScreen) {
        this.scaleType = bFullScreen ? ScaleType.FULLSCREEN : ScaleType.ASPECT;
    }

    public void asFullScreen() {
        this.scaleType = ScaleType.FULLSCREEN;
    }

    public void asCenterInside() {
        this.scaleType = ScaleType.CENTER_INSIDE;
    }

    public void asAspect() {
        this.scaleType = ScaleType.ASPECT;
    }

    /**
     * The screen size is read again on each call, so a rotation between calls changes the result.
     * CENTER_INSIDE ignores orientation and always uses width/height.
     */
    public void setSize(int letterBoxWidth, int letterBoxHeight) {
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        switch (this.scaleType) {
            case FULLSCREEN:
                calcFull(screenWidth, screenHeight, letterBoxWidth, letterBoxHeight);
                break;
            case ASPECT:
                calcAspect(screenWidth, screenHeight, letterBoxWidth, letterBoxHeight);
                break;
            case CENTER_INSIDE:
                calcCenterInside(letterBoxWidth, letterBoxHeight);
                break;
        }
        // requestLayout must run on the UI thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            requestLayout();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    AspectTextureView.this.requestLayout();
                }
            });
        }
    }

    /**
     * ASPECT and CENTER_INSIDE share aspectScreen here. They differ only in how setSize derived
     * mRatio.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (this.scaleType) {
            case FULLSCREEN: {
                int[] size = fullScreen(widthMeasureSpec, heightMeasureSpec);
                setMeasuredDimension(size[0], size[1]);
                break;
            }
            case ASPECT: {
                int[] aspectSize = aspectScreen(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(aspectSize[0], aspectSize[1]);
                break;
            }
            case CENTER_INSIDE: {
                int[] aspectSize = aspectScreen(widthMeasureSpec, heightMeasureSpec);
                super.onMeasure(aspectSize[0], aspectSize[1]);
                break;
            }
        }
    }

    /**
     * A landscape screen gives width/height and a portrait or square screen gives height/width.
     * For example, a 1280x720 frame gives 1.778 in landscape and 0.5625 in portrait.
     */
    private void calcAspect(int screenWidth, int screenHeight, int letterBoxWidth, int letterBoxHeight) {
        if (screenWidth > screenHeight) {
            this.mRatio = (1.0f * letterBoxWidth) / letterBoxHeight;
        } else {
            this.mRatio = (1.0f * letterBoxHeight) / letterBoxWidth;
        }
    }

    private void calcCenterInside(int letterBoxWidth, int letterBoxHeight) {
        this.mRatio = (1.0f * letterBoxWidth) / letterBoxHeight;
    }

    /**
     * Example with no padding: a 1080x1920 view and mRatio 1.778 give a view ratio of 0.5625. The
     * difference is 1.778/0.5625 - 1 ≈ 2.16, which is positive, so the height becomes 1080/1.778 =
     * 607. The result is EXACTLY 1080x607.
     */
    private int[] aspectScreen(int widthMeasureSpec, int heightMeasureSpec) {
        int[] ret = {widthMeasureSpec, heightMeasureSpec};
        // A ratio of zero, before setSize, returns the specs unchanged.
        if (this.mRatio > 0.0f) {
            int initialWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            int initialHeight = View.MeasureSpec.getSize(heightMeasureSpec);
            int horizPadding = getPaddingLeft() + getPaddingRight();
            int vertPadding = getPaddingTop() + getPaddingBottom();
            initialWidth -= horizPadding;
            initialHeight -= vertPadding;
            double viewAspectRatio = (double) initialWidth / initialHeight;
            double aspectDifference = (this.mRatio / viewAspectRatio) - 1.0d;
            // keep the incoming specs when the aspect ratios are already close enough
            if (!(Math.abs(aspectDifference) < 0.01d)) {
                // A positive difference means the content is wider than the view, so the height
                // shrinks to fit. Otherwise the width shrinks.
                if (aspectDifference > 0.0d) {
                    initialHeight = (int) (initialWidth / this.mRatio);
                } else {
                    initialWidth = (int) (initialHeight * this.mRatio);
                }
                // EXACTLY pins the corrected size with the padding added back.
                widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialWidth + horizPadding, View.MeasureSpec.EXACTLY);
                heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(initialHeight + vertPadding, View.MeasureSpec.EXACTLY);
            }
            ret[0] = widthMeasureSpec;
            ret[1] = heightMeasureSpec;
        }
        return ret;
    }

    /**
     * Portrait puts the frame's shorter side as width and the longer side as height, and landscape
     * does the opposite. For example, 960x640 on a portrait screen gives 640x960 and mRatio 1.5.
     * Only the ratio is kept from this: the preview fields are then overwritten with the screen
     * size, which defineWidth and defineHeight use as caps.
     */
    private void calcFull(int screenWidth, int screenHeight, int letterBoxWidth, int letterBoxHeight) {
        if (screenWidth < screenHeight) {
            this.mPreviewWidth = letterBoxWidth < letterBoxHeight ? letterBoxWidth : letterBoxHeight;
            this.mPreviewHeight = letterBoxWidth >= letterBoxHeight ? letterBoxWidth : letterBoxHeight;
        } else {
            this.mPreviewWidth = letterBoxWidth > letterBoxHeight ? letterBoxWidth : letterBoxHeight;
            this.mPreviewHeight = letterBoxWidth <= letterBoxHeight ? letterBoxWidth : letterBoxHeight;
        }
        this.mRatio = (1.0f * this.mPreviewHeight) / this.mPreviewWidth;
        this.mPreviewWidth = screenWidth;
        this.mPreviewHeight = screenHeight;
    }

    /**
     * The final size comes from the second comparison below, which replaces the width-first fit
     * worked out just before it. If the available box is taller than the content, the view takes
     * the full height and widens past the box; otherwise it takes the full width and grows in
     * height. For example, with EXACTLY 1080x1920 and mRatio 1.5, 1920/1080 ≈ 1.78 > 1.5, so the
     * result is 1280x1920, wider than the screen.
     */
    private int[] fullScreen(int widthMeasureSpec, int heightMeasureSpec) {
        int[] ret = {widthMeasureSpec, heightMeasureSpec};
        int previewW = View.MeasureSpec.getSize(widthMeasureSpec);
        int previewWMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int previewH = View.MeasureSpec.getSize(heightMeasureSpec);
        int previewHMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int measuredWidth = 0;
        int measuredHeight = 0;
        int defineWidth = 0;
        int defineHeight = 0;
        if (this.mPreviewWidth > 0 && this.mPreviewHeight > 0) {
            measuredWidth = defineWidth(previewW, previewWMode);
            measuredHeight = (int) (measuredWidth * this.mRatio);
            if (previewHMode != View.MeasureSpec.UNSPECIFIED && measuredHeight > previewH) {
                measuredWidth = (int) (previewH / this.mRatio);
                measuredHeight = previewH;
            }
            defineWidth = defineWidth(previewW, previewWMode);
            defineHeight = defineHeight(previewH, previewHMode);
            if ((defineHeight * 1.0d) / defineWidth > this.mRatio) {
                measuredHeight = defineHeight(previewH, previewHMode);
                measuredWidth = (int) (measuredHeight / this.mRatio);
            } else {
                measuredWidth = defineWidth(previewW, previewWMode);
                measuredHeight = (int) (measuredWidth * this.mRatio);
            }
            ret[0] = measuredWidth;
            ret[1] = measuredHeight;
        }
        return ret;
    }

    private int defineHeight(int previewH, int previewHMode) {
        int measuredHeight;
        // Any mode other than UNSPECIFIED and EXACTLY is AT_MOST, capped by the screen height.
        if (previewHMode == View.MeasureSpec.UNSPECIFIED) {
            measuredHeight = this.mPreviewHeight;
        } else if (previewHMode == View.MeasureSpec.EXACTLY) {
            measuredHeight = previewH;
        } else {
            measuredHeight = Math.min(previewH, this.mPreviewHeight);
        }
        return measuredHeight;
    }

    /**
     * Works like defineHeight, but uses the screen width from calcFull as the value for
     * UNSPECIFIED and the cap for AT_MOST.
     */
    private int defineWidth(int previewW, int previewWMode) {
        int measuredWidth;
        if (previewWMode == View.MeasureSpec.UNSPECIFIED) {
            measuredWidth = this.mPreviewWidth;
        } else if (previewWMode == View.MeasureSpec.EXACTLY) {
            measuredWidth = previewW;
        } else {
            measuredWidth = Math.min(previewW, this.mPreviewWidth);
        }
        return measuredWidth;
    }
}
