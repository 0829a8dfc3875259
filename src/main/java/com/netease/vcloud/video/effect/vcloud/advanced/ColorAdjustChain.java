/*
 * Holds five colour adjust filters, in the order brightness, contrast, saturation, hue, sharpen,
 * and exposes a setter for each. createGroupFilter wraps the same list in a new GroupFilter on
 * every call. Every group therefore shares these filter instances, and a level set later changes
 * any group already installed. This also lets CloudVideoEffect rebuild a group after a resize
 * without losing levels.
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

public class ColorAdjustChain {

    private List<GLFilter> filters;
    private BrightnessFilter brightnessFilter;
    private ContrastFilter contrastFilter;
    private SaturationFilter saturationFilter;
    private HueFilter hueFilter;
    private SharpenFilter sharpenFilter;

    public ColorAdjustChain(Context context) {
        initFilters(context);
    }

    public GroupFilter createGroupFilter() {
        return new GroupFilter(filters);
    }

    /**
     * List order here is draw order in the group: brightness runs first on the input frame and
     * sharpen runs last, writing to the target.
     */
    private void initFilters(Context context) {
        filters = new ArrayList<>();
        brightnessFilter = new BrightnessFilter(context);
        filters.add(new FilterWrapper(brightnessFilter));
        contrastFilter = new ContrastFilter(context);
        filters.add(new FilterWrapper(contrastFilter));
        saturationFilter = new SaturationFilter(context);
        filters.add(new FilterWrapper(saturationFilter));
        hueFilter = new HueFilter(context);
        filters.add(new FilterWrapper(hueFilter));
        sharpenFilter = new SharpenFilter(context);
        filters.add(new FilterWrapper(sharpenFilter));
    }

    /**
     * Each setter forwards to its filter directly; no group rebuild is needed because every group
     * holds this same instance.
     */
    public void setBrightness(float brightness) {
        brightnessFilter.setLevel(brightness);
    }

    public void setContrast(float contrast) {
        contrastFilter.setLevel(contrast);
    }

    public void setSaturation(float saturation) {
        saturationFilter.setLevel(saturation);
    }

    public void setHue(float hue) {
        hueFilter.setLevel(hue);
    }

    public void setSharpen(float sharpen) {
        sharpenFilter.setLevel(sharpen);
    }
}
