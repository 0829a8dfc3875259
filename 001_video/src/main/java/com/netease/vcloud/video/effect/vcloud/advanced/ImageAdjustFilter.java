package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.imageAdjust.BrightnessFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.imageAdjust.ContrastFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.imageAdjust.HueFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.imageAdjust.SaturationFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.imageAdjust.SharpenFilter;
import com.netease.vcloud.video.effect.vcloud.base.BaseFilter;
import com.netease.vcloud.video.effect.vcloud.base.GPUImageCompatibleFilter;
import com.netease.vcloud.video.effect.vcloud.base.GroupFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds five adjustment filters, listed in the order brightness, contrast, saturation, hue,
 * sharpen.
 */
public class ImageAdjustFilter {

    public ImageAdjustFilter(Context context) {
        initFilters(context);
    }

    /**
     * Each call builds a new group over the same filter list, so setter changes reach every group
     * returned.
     */
    public GroupFilter getFilter() {
        return new GroupFilter(mFilters);
    }

    private List<BaseFilter> mFilters;

    /**
     * All five filters are created here in the constructor, so the setters never see a null field.
     */
    private void initFilters(Context context) {
        mFilters = new ArrayList<>();
        mBrightnessFilter = new BrightnessFilter(context);
        mFilters.add(new GPUImageCompatibleFilter(mBrightnessFilter));
        mContrastFilter = new ContrastFilter(context);
        mFilters.add(new GPUImageCompatibleFilter(mContrastFilter));
        mSaturationFilter = new SaturationFilter(context);
        mFilters.add(new GPUImageCompatibleFilter(mSaturationFilter));
        mHueFilter = new HueFilter(context);
        mFilters.add(new GPUImageCompatibleFilter(mHueFilter));
        mSharpenFilter = new SharpenFilter(context);
        mFilters.add(new GPUImageCompatibleFilter(mSharpenFilter));
    }

    private BrightnessFilter mBrightnessFilter;

    public void setBrightness(float brightness) {
        mBrightnessFilter.setBrightness(brightness);
    }

    private ContrastFilter mContrastFilter;

    public void setContrast(float contrast) {
        mContrastFilter.setContrast(contrast);
    }

    private SaturationFilter mSaturationFilter;

    public void setSaturation(float saturation) {
        mSaturationFilter.setSaturation(saturation);
    }

    private HueFilter mHueFilter;

    public void setHue(float hue) {
        mHueFilter.setHue(hue);
    }

    private SharpenFilter mSharpenFilter;

    public void setSharpness(float sharpness) {
        mSharpenFilter.setSharpness(sharpness);
    }
}
