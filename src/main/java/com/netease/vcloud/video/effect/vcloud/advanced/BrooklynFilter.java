package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/brooklyn.png image.
 */
public class BrooklynFilter extends NatureFilter {

    public BrooklynFilter(Context context) {
        super(context);
        imagePath = "filter/brooklyn.png";
    }
}
