/*
 * Adds one level to every colour channel in a GPUImageFilter pass; e.g. 0.2 turns 0.5 into 0.7.
 * onInit looks up the uniform once the base program exists, and onInitialized pushes the stored
 * level. A value set before init, when the location is still -1 and GL ignores the write, is
 * therefore applied at the next draw anyway.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.adjust;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Adds the level to each colour channel: -1.0 (black) to 1.0 (white), 0.0 leaves the image as
 * it is.
 */
public class BrightnessFilter extends GPUImageFilter {

    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform lowp float brightness;\n\nvoid main()\n{\n    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor = vec4((textureColor.rgb + vec3(brightness)), textureColor.w);\n}";

    private int brightnessLocation = -1;
    private float brightness = 0.0f;

    public BrightnessFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        brightnessLocation = GLES20.glGetUniformLocation(programId, "brightness");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setLevel(brightness);
    }

    /**
     * The uniform write is only queued; the base class runs it in onDraw on the GL thread.
     */
    public void setLevel(float level) {
        brightness = level;
        setFloat(brightnessLocation, brightness);
    }
}
