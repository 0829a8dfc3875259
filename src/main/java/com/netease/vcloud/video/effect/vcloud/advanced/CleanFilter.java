package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/clean.png image.
 */
public class CleanFilter extends NatureFilter {

    public CleanFilter(Context context) {
        super(context);
        imagePath = "filter/clean.png";
    }
}
