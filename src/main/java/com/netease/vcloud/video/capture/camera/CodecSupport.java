/*
 * Looks up the running device, identified by manufacturer and board joined with '#', in a fixed
 * table of codec settings keyed by Monster feature codes. Several device keys share one settings
 * table. getPreviewFormat reads one setting from the matched table and throws when it is absent.
 * isSupported only tests whether a feature code is present, and only while the enabled flag is
 * set.
 */
package com.netease.vcloud.video.capture.camera;

import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.os.Build;

import com.netease.vcloud.video.capture.impl.Monster;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CodecSupport {

	//	Whether the native codec is enabled
	private static AtomicBoolean enabled = new AtomicBoolean(false);

	/**
	 * isSupported checks this flag first, so while it is false every feature is reported
	 * unsupported.
	 */
	public static boolean isEnabled() {
		return enabled.get();
	}

	//	Vendor + board
	private static final String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD;

	//	Per-device codec settings, keyed by Monster's feature codes
	private static final HashMap allwinnerCodecs = new HashMap() {
		{
			put(Monster.VIDEO_HW_ENCODER, "OMX.allwinner.video.encoder.avc");
			put(Monster.VIDEO_HW_DECODER, "OMX.allwinner.video.decoder.avc");
			put(Monster.VIDEO_DECODE_HW_ACCELERATION, true);
		}
	};
	private static final HashMap hisiCodecs = new HashMap() {
		{
			put(Monster.VIDEO_HW_ENCODER, "OMX.hisi.video.encoder");
			put(Monster.VIDEO_HW_DECODER, "OMX.hisi.video.decoder");
			put(Monster.VIDEO_DECODE_HW_ACCELERATION, true);
		}
	};
	private static final HashMap msCodecs = new HashMap() {
		{
			put(Monster.VIDEO_PREVIEW_FORMAT, ImageFormat.YUY2);
			put(Monster.VIDEO_HW_ENCODER_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
			put(Monster.VIDEO_HW_DECODER_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
			put(Monster.VIDEO_PREVIEW_DATA_SIZE, 96);
			put(Monster.VIDEO_HW_ENCODER, "OMX.MS.AVC.Encoder");
			put(Monster.VIDEO_HW_DECODER, "OMX.MS.AVC.Decoder");
			put(Monster.AUDIO_LOW_LATENCY_FEATURE, false);
			put(Monster.VIDEO_ENCODE_RAW_DATA, true);
			put(Monster.VIDEO_PREVIEW_SURFACE_VIEW, true);
			put(Monster.VIDEO_DECODE_HW_ACCELERATION, true);
		}
	};

	//	Device key (vendor#board) to its codec settings
	private static HashMap devicePresets = new HashMap() {
		{
			// Lookup uses exact String equality, so case and spacing must match Build values; both
			// ZTE vendor spellings are listed so either reported name finds the same table.
			put("ZTE Corporation#9280MC", msCodecs);
			put("ZTE#9280MC", msCodecs);
			put("ZTE Corporation#Mstar mso9280", msCodecs);
			put("ZTE#Mstar mso9280", msCodecs);
			put("SKYWORTH#HISILICON-HI3798M", hisiCodecs);
			put("SKYWORTH#bigfish", hisiCodecs);
			put("Hisilicon#bigfish", hisiCodecs);
			put("HISENSE#HISILICON-HI3798M", hisiCodecs);
			put("Benign#exdroid", allwinnerCodecs);
		}
	};

	public static int getPreviewFormat() {
		// An unlisted device yields null here and ends in the same exception as a missing
		// preview-format key.
		Map codecs = (Map) devicePresets.get(deviceKey);
		if (codecs != null && codecs.containsKey(Monster.VIDEO_PREVIEW_FORMAT))
		{
			// Only msCodecs stores the preview format, so allwinner and hisi devices throw below.
			// This value must stay an Integer or the cast fails.
			return (int) codecs.get(Monster.VIDEO_PREVIEW_FORMAT);
		}
		else
		{
			throw new RuntimeException("monster can not find video preview format!");
		}
	}

	public static boolean isSupported(long code) {
		try {
			// A key mapped to null still passes containsKey, which is why the null test below is
			// needed.
			if (isEnabled() && devicePresets.containsKey(deviceKey))
			{
				Map codecs = (Map) devicePresets.get(deviceKey);
				return codecs != null && codecs.containsKey(code);
			}
			else {
				return false;
			}
		} catch (Exception e) {
			// Any exception, such as a ClassCastException from a non-Map value, is printed and
			// reported as unsupported instead of reaching the caller.
			e.printStackTrace();
			return false;
		}
	}
}
