/*
 * Holds the codec info of one destination's audio encode; getCodecInfo returns null until
 * setCodecInfo stores a value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;

// the audio encode of one destination: its codec info
public class TranscoderSessionAudioEncode
{
	private MediaCodecInfoAudio codecInfo = null;

	public TranscoderSessionAudioEncode(String name)
	{
	}

	public void setLock(Object lock)
	{
	}

	public void setSetup(boolean setup)
	{
	}

	public MediaCodecInfoAudio getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	public void setAudioPrivateData(byte[] audioPrivateData)
	{
	}

	public void setEncoderAudioInfo(int channels, int sampleRate)
	{
	}
}
