/*
 * Chooses camera capture parameters from lists a device reports. The two size methods sort the
 * caller's list in place by pixel area, smallest first, and return the first size at least as wide
 * and as tall as requested. If none is big enough, they return the largest size. The frame-rate
 * method picks the range whose two ends lie closest to the requested rate.
 */
package com.netease.vcloud.video.capture;

import com.netease.vcloud.video.capture.camera.Resolution;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 相机分辨率辅助选择类
 */
public class FormatSelector {

    public static Resolution chooseSmallestLargerSize(List<Resolution> supportSizes, int pictureWidth, int pictureHeight){
        //按照分辨率从小到大排列
        Collections.sort(supportSizes, new Comparator<Resolution>() {
            @Override
            public int compare(Resolution lhs, Resolution rhs) {
                return comparePicture(lhs, rhs);
            }

            private int comparePicture(Resolution lhs, Resolution rhs){
                int size1 = lhs.getWidth() * lhs.getHeight();
                int size2 = rhs.getWidth() * rhs.getHeight();
                return Integer.compare(size1, size2);
            }
        });

        //先寻找有没有宽高比一样的分辨率
        for(Resolution size : supportSizes){
            if(size.getWidth() >= pictureWidth && size.getHeight() >= pictureHeight) {
                if((size.getWidth() * 1.0f) / size.getHeight() == (pictureWidth * 1.0f) / pictureHeight){
                    return size;
                }
            }
        }

        //上一步找不到，下面直接返回找到的一个比设定大的最小的分辨率
        for(Resolution size : supportSizes){
            if(size.getWidth() >= pictureWidth && size.getHeight() >= pictureHeight) {
                return size;
            }
        }

        // Reached when nothing is large enough. An empty list throws IndexOutOfBoundsException
        // here.
        return supportSizes.get(supportSizes.size() -1);
    }

    /**
     * Like chooseSmallestLargerSize but ignores aspect ratio; it also sorts in place and fails on an
     * empty list.
     */
    public static Resolution chooseSupportedSize(List<Resolution> supportSizes, int pictureWidth, int pictureHeight){
        //按照分辨率从小到大排列
        Collections.sort(supportSizes, new Comparator<Resolution>() {
            @Override
            public int compare(Resolution lhs, Resolution rhs) {
                return comparePicture(lhs, rhs);
            }

            private int comparePicture(Resolution lhs, Resolution rhs){
                int size1 = lhs.getWidth() * lhs.getHeight();
                int size2 = rhs.getWidth() * rhs.getHeight();
                return Integer.compare(size1, size2);
            }
        });

        //下面直接返回找到的一个比设定大的最小的分辨率
        for(Resolution size : supportSizes){
            if(size.getWidth() >= pictureWidth && size.getHeight() >= pictureHeight) {
                return size;
            }
        }

        return supportSizes.get(supportSizes.size() -1);
    }

    /**
     * Example: fps 20 becomes 20000. The range [15000, 30000] scores 5000 + 10000 = 15000 and
     * [20000, 20000] scores 0, so the second wins. On a tie the earlier range is kept, because the
     * comparison is strict. Returns null for an empty list, or when every score is at least
     * fps*100.
     */
    public static CaptureConfig.FrameRate chooseClosestFrameRate(List<CaptureConfig.FrameRate> fpsList, int fps) {
        fps *= 1000;
        int minDist = fps * 100;
        CaptureConfig.FrameRate closest = null;

        //选择与目标帧率距离之和最小的帧率范围
        for(CaptureConfig.FrameRate range : fpsList) {
            int totalDist = Math.abs(fps - range.min) + Math.abs(fps - range.max);
            if(totalDist < minDist) {
                closest = range;
                minDist = totalDist;
            }
        }

        return closest;
    }
}
