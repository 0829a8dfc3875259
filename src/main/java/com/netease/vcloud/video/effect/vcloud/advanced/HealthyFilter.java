package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/healthy.png image.
 */
public class HealthyFilter extends NatureFilter {

    public HealthyFilter(Context context) {
        super(context);
        imagePath = "filter/healthy.png";
    }
}
