package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;
import android.opengl.GLES20;

import com.netease.vcloud.video.effect.vcloud.advanced.gpuimage.GPUImageFilter;

/**
 * Skin smoothing: each pixel is mixed with the average of its neighbours, weighted by how close
 * their colours are, so flat areas are smoothed while edges stay sharp. The beauty level sets the
 * strength of the mix.
 */
public class BeautyFilter extends GPUImageFilter {

    private static final String BEAUTY_FRAGMENT_SHADER = "precision highp float;\n\nvarying highp vec2 textureCoordinate;\n\nuniform sampler2D inputImageTexture;\nuniform vec2 singleStepOffset;\nuniform float strength;\n\nvoid main()\n{\n    vec4 centralColor = texture2D(inputImageTexture, textureCoordinate);\n    vec3 sum = vec3(0.0);\n    float weightSum = 0.0;\n    for (int x = -2; x <= 2; x++) {\n        for (int y = -2; y <= 2; y++) {\n            vec3 sampleColor = texture2D(inputImageTexture, textureCoordinate + singleStepOffset * vec2(float(x), float(y)) * 2.0).rgb;\n            float weight = 1.0 - min(distance(sampleColor, centralColor.rgb) * 4.0, 1.0);\n            sum += sampleColor * weight;\n            weightSum += weight;\n        }\n    }\n    gl_FragColor = vec4(mix(centralColor.rgb, sum / weightSum, strength), centralColor.a);\n}";

    /**
     * Levels run from 0 (off) to MAX_LEVEL (strongest).
     */
    private static final int MAX_LEVEL = 5;

    private int singleStepOffsetLocation = -1;
    private float strength = 0.0f;

    public BeautyFilter(Context context) {
        super(NO_FILTER_VERTEX_SHADER, BEAUTY_FRAGMENT_SHADER, context);
    }

    @Override
    protected void onInit() {
        super.onInit();
        strengthLocation = GLES20.glGetUniformLocation(programId, "strength");
        singleStepOffsetLocation = GLES20.glGetUniformLocation(programId, "singleStepOffset");
    }

    @Override
    protected void onInitialized() {
        super.onInitialized();
        setIntensity(strength);
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        setFloatVec2(singleStepOffsetLocation, new float[]{1.0f / width, 1.0f / height});
    }

    public void setBeautyLevel(int level) {
        strength = (float) Math.max(0, Math.min(level, MAX_LEVEL)) / MAX_LEVEL;
        setIntensity(strength);
    }
}
