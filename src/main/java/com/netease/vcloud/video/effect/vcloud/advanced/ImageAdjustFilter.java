/*
 * Builds five adjustment filters once per instance, each wrapped into one shared list, and hands
 * that list out as a GroupFilter. Each setter forwards its value to the matching typed field, with
 * no clamping or conversion here.
 */
package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

import com.netease.vcloud.video.effect.vcloud.advanced.adjust.BrightnessFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.ContrastFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.HueFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.SaturationFilter;
import com.netease.vcloud.video.effect.vcloud.advanced.adjust.SharpenFilter;
import com.netease.vcloud.video.effect.vcloud.filter.FilterWrapper;
import com.netease.vcloud.video.effect.vcloud.filter.GLFilter;
import com.netease.vcloud.video.effect.vcloud.filter.GroupFilter;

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

    private List<GLFilter> mFilters;

    /**
     * All five filters are created here in the constructor, so the setters never see a null field.
     */
    private void initFilters(Context context) {
        // A fresh list, so each instance has its own filters even when several are built with the
        // same context.
        mFilters = new ArrayList<>();
        mBrightnessFilter = new BrightnessFilter(context);
        // The wrapper lets the typed filter sit in a GLFilter list, while the typed field keeps
        // direct access for setLevel.
        mFilters.add(new FilterWrapper(mBrightnessFilter));
        mContrastFilter = new ContrastFilter(context);
        mFilters.add(new FilterWrapper(mContrastFilter));
        mSaturationFilter = new SaturationFilter(context);
        mFilters.add(new FilterWrapper(mSaturationFilter));
        mHueFilter = new HueFilter(context);
        mFilters.add(new FilterWrapper(mHueFilter));
        mSharpenFilter = new SharpenFilter(context);
        mFilters.add(new FilterWrapper(mSharpenFilter));
    }

    private BrightnessFilter mBrightnessFilter;

    /**
     * The value passes to setLevel unchanged, so its valid range is whatever BrightnessFilter
     * accepts.
     */
    public void setBrightness(float brightness) {
        mBrightnessFilter.setLevel(brightness);
    }

    private ContrastFilter mContrastFilter;

    public void setContrast(float contrast) {
        mContrastFilter.setLevel(contrast);
    }

    private SaturationFilter mSaturationFilter;

    public void setSaturation(float saturation) {
        mSaturationFilter.setLevel(saturation);
    }

    private HueFilter mHueFilter;

    public void setHue(float hue) {
        mHueFilter.setLevel(hue);
    }

    private SharpenFilter mSharpenFilter;

    /**
     * The public name is setSharpness, but it drives SharpenFilter; VCloudVideoEffect calls it
     * from setSharpen.
     */
    public void setSharpness(float sharpness) {
        mSharpenFilter.setLevel(sharpness);
    }
}
