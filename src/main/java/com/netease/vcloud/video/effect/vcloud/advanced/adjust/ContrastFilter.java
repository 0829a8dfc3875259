/*
 * Stretches every channel away from 0.5 by the level in a GPUImageFilter pass: (c - 0.5) *
 * contrast + 0.5, so at 2.0 the value 0.75 becomes 1.0 and 0.25 becomes 0.0. onInit finds the
 * uniform and onInitialized sends the stored level again, so a level set before init takes effect
 * at the next draw.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.adjust;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Scales each colour channel around mid grey: 0.0 (flat grey) to 4.0, 1.0 leaves the image as
 * it is.
 */
public class ContrastFilter extends GPUImageFilter {

    private static final String FRAGMENT_SHADER = "varying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform lowp float contrast;\n\nvoid main()\n{\n    lowp vec4 textureColor = texture2D(inputImageTexture, textureCoordinate);\n    gl_FragColor = vec4(((textureColor.rgb - vec3(0.5)) * contrast + vec3(0.5)), textureColor.w);\n}";

    private int contrastLocation = -1;
    private float contrast = 1.0f;

    public ContrastFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        contrastLocation = GLES20.glGetUniformLocation(programId, "contrast");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setLevel(contrast);
    }

    /**
     * Only queues the write; it reaches GL when onDraw runs the pending tasks.
     */
    public void setLevel(float level) {
        contrast = level;
        setFloat(contrastLocation, contrast);
    }
}
