/*
 * Decodes a raw codec configuration record into video values, choosing the decoder by codec id.
 * For H.264 the AVCC record is decoded and its fields are copied one by one into a new
 * MediaCodecInfoVideo. The MPEG-4 and MPEG-2 decoders return their own info objects directly.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.vhost.IVHost;

public class CodecConfigInfoUtils
{
	/** Video values of a codec configuration by FLV codec id (7 H.264 AVCC, 10 MPEG-4 visual, 11 MPEG-2), or null. */
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		// A null record returns null before any decoder runs.
		if (codecConfig == null)
			return null;
		switch (codecId)
		{
		case IVHost.CODEC_VIDEO_H264:
			// The AVCC record is read from offset 0, so the array must begin with it.
			H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(codecConfig, 0);
			MediaCodecInfoVideo info = new MediaCodecInfoVideo();
			info.setCodecId(codecId);
			info.setCodecConfig(codecConfig);
			info.setVideoProfile(h264Info.profileIDC);
			info.setVideoLevel(h264Info.levelIDC);
			info.setVideoWidth(h264Info.width);
			info.setVideoHeight(h264Info.height);
			info.setDisplayWidth(h264Info.displayWidth);
			info.setDisplayHeight(h264Info.displayHeight);
			info.setFrameRate(h264Info.frameRate);
			return info;
		case IVHost.CODEC_VIDEO_MPEG4:
			// The whole array is passed, from offset 0 to its full length.
			return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		case IVHost.CODEC_VIDEO_MPEG2:
			return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		// Any other codec id falls through to null.
		return null;
	}
}
