/*
 * Sharpens in a GPUImageFilter pass by subtracting the four direct neighbours: colour * (1 + 4s) -
 * (left + right + top + bottom) * s. A flat area stays as it is. A centre of 0.6 with neighbours
 * of 0.5 becomes 1.0 at s = 1 and 0.52 at s = -0.2, which softens it. onInit finds both uniforms;
 * onInitialized sends the stored level again after init.
 */
package com.netease.vcloud.video.effect.vcloud.advanced.adjust;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Sharpens by the difference to the four neighbouring pixels: -4.0 (soft) to 4.0 (sharp), 0.0
 * leaves the image as it is.
 */
public class SharpenFilter extends GPUImageFilter {

    private static final String FRAGMENT_SHADER = "precision highp float;\n\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform vec2 texelOffset;\nuniform float sharpness;\n\nvoid main()\n{\n    vec4 color = texture2D(inputImageTexture, textureCoordinate);\n    vec3 left = texture2D(inputImageTexture, textureCoordinate - vec2(texelOffset.x, 0.0)).rgb;\n    vec3 right = texture2D(inputImageTexture, textureCoordinate + vec2(texelOffset.x, 0.0)).rgb;\n    vec3 top = texture2D(inputImageTexture, textureCoordinate - vec2(0.0, texelOffset.y)).rgb;\n    vec3 bottom = texture2D(inputImageTexture, textureCoordinate + vec2(0.0, texelOffset.y)).rgb;\n    gl_FragColor = vec4(color.rgb * (1.0 + 4.0 * sharpness) - (left + right + top + bottom) * sharpness, color.a);\n}";

    private int sharpnessLocation = -1;
    private int texelOffsetLocation = -1;
    private float sharpness = 0.0f;

    public SharpenFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        sharpnessLocation = GLES20.glGetUniformLocation(programId, "sharpness");
        texelOffsetLocation = GLES20.glGetUniformLocation(programId, "texelOffset");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setLevel(sharpness);
    }

    /**
     * The size must be known before a frame is drawn, because the neighbour offsets come from it.
     */
    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        // One texel in texture units, e.g. 1/640 = 0.0015625 and 1/480 ≈ 0.00208 for a 640x480
        // frame.
        setFloatVec2(texelOffsetLocation, new float[]{1.0f / width, 1.0f / height});
    }

    /**
     * Only queues the write; the base class applies it in onDraw on the GL thread.
     */
    public void setLevel(float level) {
        sharpness = level;
        setFloat(sharpnessLocation, sharpness);
    }
}
