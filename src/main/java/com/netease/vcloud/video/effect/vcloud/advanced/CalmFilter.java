package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/calm.png image.
 */
public class CalmFilter extends NatureFilter {

    public CalmFilter(Context context) {
        super(context);
        imagePath = "filter/calm.png";
    }
}
