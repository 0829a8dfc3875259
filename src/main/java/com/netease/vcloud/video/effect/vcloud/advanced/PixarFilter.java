package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/pixar.png image.
 */
public class PixarFilter extends NatureFilter {

    public PixarFilter(Context context) {
        super(context);
        imagePath = "filter/pixar.png";
    }
}
