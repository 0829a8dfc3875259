package com.netease.vcloud.video.capture.camera;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CodecSupport {

	//	Whether the native codec is enabled
	private static AtomicBoolean enabled = new AtomicBoolean(false);

	public static boolean isEnabled() {
		return enabled.get();
	}

	//	Vendor + board
	private static final String deviceKey = Build.MANUFACTURER + "#" + Build.BOARD;

	//	Per-device codec settings, keyed by a numeric code; key 0 holds the preview format
	private static final HashMap allwinnerCodecs = new HashMap() {
		{
			// Keys must be Long, because an Integer key of equal value never matches these
			// lookups.
			put(Long.valueOf(4), "OMX.allwinner.video.encoder.avc");
			put(Long.valueOf(5), "OMX.allwinner.video.decoder.avc");
			put(Long.valueOf(8), Boolean.valueOf(true));
		}
	};
	private static final HashMap hisiCodecs = new HashMap() {
		{
			put(Long.valueOf(4), "OMX.hisi.video.encoder");
			put(Long.valueOf(5), "OMX.hisi.video.decoder");
			put(Long.valueOf(8), Boolean.valueOf(true));
		}
	};
	private static final HashMap msCodecs = new HashMap() {
		{
			put(Long.valueOf(0), 20);
			put(Long.valueOf(1), 19);
			put(Long.valueOf(2), 19);
			put(Long.valueOf(3), 96);
			put(Long.valueOf(4), "OMX.MS.AVC.Encoder");
			put(Long.valueOf(5), "OMX.MS.AVC.Decoder");
			put(Long.valueOf(9), Boolean.valueOf(false));
			put(Long.valueOf(6), Boolean.valueOf(true));
			put(Long.valueOf(7), Boolean.valueOf(true));
			put(Long.valueOf(8), Boolean.valueOf(true));
		}
	};

	//	Device key (vendor#board) to its codec settings
	private static HashMap devicePresets = new HashMap() {
		{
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
		// An unrecognized device yields null and also throws.
		Map codecs = (Map) devicePresets.get(deviceKey);
		if (codecs != null && codecs.containsKey(Long.valueOf(0)))
		{
			// Only msCodecs stores key 0, so allwinner and hisi devices throw below. This value
			// must stay an Integer or the cast fails.
			return ((Integer) codecs.get(Long.valueOf(0))).intValue();
		}
		else
		{
			throw new RuntimeException("monster can not find video preview format!");
		}
	}

	public static boolean isSupported(long code) {
		try {
			// Any exception is reported as unsupported, not rethrown.
			if (isEnabled() && devicePresets.containsKey(deviceKey))
			{
				Map codecs = (Map) devicePresets.get(deviceKey);
				// Only key presence counts, so a code stored with false is still reported as
				// supported.
				return codecs != null && codecs.containsKey(Long.valueOf(code));
			}
			else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
