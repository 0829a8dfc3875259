package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

/**
 * Lookup filter driven by the filter/tender.png image.
 */
public class TenderFilter extends NatureFilter {

    public TenderFilter(Context context) {
        super(context);
        imagePath = "filter/tender.png";
    }
}
