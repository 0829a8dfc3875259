/*
 * Reuses NatureFilter unchanged except that its constructor replaces imagePath with another image
 * asset.
 */
package com.netease.vcloud.video.effect.vcloud.advanced;

import android.content.Context;

public class FairytaleFilter extends NatureFilter {

    public FairytaleFilter(Context context) {
        super(context);
        imagePath = "filter/fairy_tale.png";
    }
}
