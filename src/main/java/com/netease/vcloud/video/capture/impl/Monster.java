/*
 * Holds per-device feature overrides for video capture, codec and audio setup, picked by matching
 * the running device's manufacturer and board against a fixed table. A caller turns the override
 * switch on with activated(true), asks isHijack(feature) whether the current device overrides that
 * feature, and only then reads the value through the matching accessor. The accessors read the
 * same table but ignore the switch, and they throw when the device or feature is absent, so the
 * isHijack check is what keeps them from failing.
 */
package com.netease.vcloud.video.capture.impl;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Hard-coded feature overrides for specific devices, keyed by "MANUFACTURER#BOARD".
 */
public class Monster {

    private static final String TAG = "Monster";

    /**
     * Feature keys for the per-device maps. They are long, so both the puts below and the
     * isHijack(long) lookup box them to Long; an int key would box to Integer and never match an
     * entry.
     */
    public static final long VIDEO_PREVIEW_FORMAT = 0;
    public static final long VIDEO_HW_ENCODER_COLOR_FORMAT = 1;
    public static final long VIDEO_HW_DECODER_COLOR_FORMAT = 2;
    public static final long VIDEO_PREVIEW_DATA_SIZE = 3;
    public static final long VIDEO_HW_ENCODER = 4;
    public static final long VIDEO_HW_DECODER = 5;
    public static final long VIDEO_ENCODE_RAW_DATA = 6;
    public static final long VIDEO_PREVIEW_SURFACE_VIEW = 7;
    public static final long VIDEO_DECODE_HW_ACCELERATION = 8;
    public static final long AUDIO_LOW_LATENCY_FEATURE = 9;

    /**
     * Global override switch, off until activated(true) is called; being atomic, a change made on
     * one thread is seen by lookups on others.
     */
    private static AtomicBoolean mActivated = new AtomicBoolean(false);

    public static void activated(boolean activated) {
        Log.i(TAG, "activate the monster : " + activated);
        mActivated.set(activated);
    }

    public static boolean activated() {
        return mActivated.get();
    }

    /**
     * Lookup key for the running device, e.g. manufacturer "Foo" and board "bar" give "Foo#bar".
     * Matching is exact and case-sensitive, so each spelling of a device needs its own key below.
     */
    private static final String DEVICE = Build.MANUFACTURER + "#" + Build.BOARD;
    private static final String DEVICE_ZTE_9280MC = "ZTE Corporation#9280MC";
    private static final String DEVICE_ZTE_MM9280 = "ZTE#Mstar mso9280";
    private static final String DEVICE_ZTE_CORPORATION_MM9280 = "ZTE Corporation#Mstar mso9280";
    private static final String DEVICE_ZTE_CORPORATION_9280MC = "ZTE#9280MC";
    private static final String DEVICE_SKYWORTH_HISILICON_HI3798M = "SKYWORTH#HISILICON-HI3798M";
    private static final String DEVICE_SKYWORTH_BIGFISH = "SKYWORTH#bigfish";
    private static final String DEVICE_HISILICON_BIGFISH = "Hisilicon#bigfish";
    private static final String DEVICE_HISENSE_HISILICON_HI3798M = "HISENSE#HISILICON-HI3798M";
    private static final String DEVICE_BENIGN_EXDROID = "Benign#exdroid";



    /**
     * True when the device key is in the table, whatever the override switch says and whichever
     * features its map holds.
     */
    public static boolean isMonster()
    {
        return HIJACK_DEVICES.containsKey(DEVICE);
    }


    /**
     * Three entries, filled by the instance initializer of an anonymous HashMap subclass: encoder
     * name, decoder name and decode acceleration.
     */
    private static final HashMap HIJACK_BENIGN_EXDROID_FEATURES = new HashMap() {
        {
            put(VIDEO_HW_ENCODER, "OMX.allwinner.video.encoder.avc");
            put(VIDEO_HW_DECODER, "OMX.allwinner.video.decoder.avc");
            put(VIDEO_DECODE_HW_ACCELERATION, true);

        }
    };


    /**
     * Same three features as the map above; four device keys share this one instance.
     */
    private static final HashMap HIJACK_COMMON_HISILICON_HI3798M_FEATURES = new HashMap() {
        {
            put(VIDEO_HW_ENCODER, "OMX.hisi.video.encoder");
            put(VIDEO_HW_DECODER, "OMX.hisi.video.decoder");
            put(VIDEO_DECODE_HW_ACCELERATION, true);
        }
    };


    /**
     * The only map with color formats, preview format, preview data size and the audio latency
     * entry, so those accessors can succeed only on the four device keys that point here.
     */
    private static final HashMap HIJACK_ZTE_9280MC_FEATURES = new HashMap() {
        {
            put(VIDEO_PREVIEW_FORMAT, ImageFormat.YUY2);
            put(VIDEO_HW_ENCODER_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            put(VIDEO_HW_DECODER_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            put(VIDEO_PREVIEW_DATA_SIZE, 96);
            put(VIDEO_HW_ENCODER, "OMX.MS.AVC.Encoder");
            put(VIDEO_HW_DECODER, "OMX.MS.AVC.Decoder");
            put(AUDIO_LOW_LATENCY_FEATURE, false);
            put(VIDEO_ENCODE_RAW_DATA, true);
            put(VIDEO_PREVIEW_SURFACE_VIEW, true);

            put(VIDEO_DECODE_HW_ACCELERATION, true);

        }
    };

    /**
     * Maps device key to feature map. It must stay declared after the feature maps: static fields
     * initialize in textual order, and placing it earlier would store null maps, which every
     * accessor would then treat as absent.
     */
    private static HashMap HIJACK_DEVICES = new HashMap() {
        {
            put(DEVICE_ZTE_9280MC, HIJACK_ZTE_9280MC_FEATURES);
            put(DEVICE_ZTE_CORPORATION_9280MC, HIJACK_ZTE_9280MC_FEATURES);
            put(DEVICE_ZTE_CORPORATION_MM9280, HIJACK_ZTE_9280MC_FEATURES);
            put(DEVICE_ZTE_MM9280, HIJACK_ZTE_9280MC_FEATURES);
            put(DEVICE_SKYWORTH_HISILICON_HI3798M, HIJACK_COMMON_HISILICON_HI3798M_FEATURES);
            put(DEVICE_SKYWORTH_BIGFISH, HIJACK_COMMON_HISILICON_HI3798M_FEATURES);
            put(DEVICE_HISILICON_BIGFISH, HIJACK_COMMON_HISILICON_HI3798M_FEATURES);
            put(DEVICE_HISENSE_HISILICON_HI3798M, HIJACK_COMMON_HISILICON_HI3798M_FEATURES);
            put(DEVICE_BENIGN_EXDROID, HIJACK_BENIGN_EXDROID_FEATURES);
        }
    };


    /**
     * Fetches the current device's map and unboxes the stored Integer through the cast; throws
     * RuntimeException if the device is unlisted or its map lacks the key. For example, on a
     * device mapped to the three-entry map this throws, while
     * isHijack(VIDEO_HW_ENCODER_COLOR_FORMAT) returns false there.
     */
    public static int videoHwEncoderColorFormat() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_HW_ENCODER_COLOR_FORMAT)) {
            return (int) (map.get(VIDEO_HW_ENCODER_COLOR_FORMAT));
        }
        throw new RuntimeException("monster can not find video hw encoder color format!");
    }

    public static int videoHwDecoderColorFormat() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_HW_DECODER_COLOR_FORMAT)) {
            return (int) (map.get(VIDEO_HW_DECODER_COLOR_FORMAT));
        }
        throw new RuntimeException("monster can not find video hw decoder color format!");
    }

    /**
     * Returns the stored codec name as a String; a value of another type would fail the cast with
     * ClassCastException.
     */
    public static String videoHwEncoder() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_HW_ENCODER)) {
            return (String) (map.get(VIDEO_HW_ENCODER));
        }
        throw new RuntimeException("monster can not find video hw encoder!");
    }

    public static String videoHwDecoder() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_HW_DECODER)) {
            return (String) (map.get(VIDEO_HW_DECODER));
        }
        throw new RuntimeException("monster can not find video hw decoder!");
    }

    public static int videoPreviewFormat() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_PREVIEW_FORMAT)) {
            return (int) (map.get(VIDEO_PREVIEW_FORMAT));
        }
        throw new RuntimeException("monster can not find video preview format!");
    }

    /**
     * Unboxes a stored Boolean; for the four device keys that have this entry the result is false.
     */
    public static boolean audioLowLatencySupported() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(AUDIO_LOW_LATENCY_FEATURE)) {
            return (boolean)(map.get(AUDIO_LOW_LATENCY_FEATURE));
        }
        throw new RuntimeException("monster can not find audio low latency feature!");
    }

    /**
     * Returns the stored number as is, 96 for the four device keys sharing the largest map.
     */
    public static int videoPreviewDataSize() {
        Map map = (Map) HIJACK_DEVICES.get(DEVICE);
        if (null != map && map.containsKey(VIDEO_PREVIEW_DATA_SIZE)) {
            return (int)(map.get(VIDEO_PREVIEW_DATA_SIZE));
        }
        throw new RuntimeException("monster can not find video preview data size!");
    }

    /**
     * True only when the switch is on and the device's map has an entry for the feature. The
     * entry's value is not read, so a stored false still counts as an override.
     */
    public static boolean isHijack(long feature) {
        try
        {
            if(!activated())
            {
                return false;
            }
            else
            {
                if(HIJACK_DEVICES.containsKey(DEVICE))
                {
                    Map map = (Map) HIJACK_DEVICES.get(DEVICE);
                    if (null != map && map.containsKey(feature)) {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
        }
        catch (Exception e)
        {
            // Any exception during the lookup is printed and the method falls through to false.
            e.printStackTrace();
        }
        return false;
    }
}
