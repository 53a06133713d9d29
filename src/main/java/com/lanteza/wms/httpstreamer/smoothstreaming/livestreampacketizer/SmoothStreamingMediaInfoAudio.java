/*
 * A mutable value holder whose getters return exactly what the setters stored, with no derivation
 * or validation between fields. Numbers start at 0 and references at null until set.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// audio track description of a Smooth Streaming manifest (QualityLevel attributes)
public class SmoothStreamingMediaInfoAudio
{
	private int audioBitrate = 0;
	private String audioFourCC = null;
	private int audioSamplingRate = 0;
	private int audioChannels = 0;
	/**
	 * The only field with a non-zero default: 16 unless overwritten.
	 */
	private int audioBitsPerSample = 16;
	private int audioPacketSize = 0;
	private String audioTag = null;
	/**
	 * The array is stored and returned by reference, so later changes made by the caller show up
	 * here.
	 */
	private byte[] audioWaveFormatEx = null;
	/**
	 * Kept apart from fragment durations; nothing in this class updates it.
	 */
	private long audioTrackDuration = 0;

	public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public String getAudioFourCC()
	{
		return audioFourCC;
	}

	public void setAudioFourCC(String audioFourCC)
	{
		this.audioFourCC = audioFourCC;
	}

	public int getAudioSamplingRate()
	{
		return audioSamplingRate;
	}

	public void setAudioSamplingRate(int audioSamplingRate)
	{
		this.audioSamplingRate = audioSamplingRate;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public int getAudioBitsPerSample()
	{
		return audioBitsPerSample;
	}

	public void setAudioBitsPerSample(int audioBitsPerSample)
	{
		this.audioBitsPerSample = audioBitsPerSample;
	}

	public int getAudioPacketSize()
	{
		return audioPacketSize;
	}

	public void setAudioPacketSize(int audioPacketSize)
	{
		this.audioPacketSize = audioPacketSize;
	}

	public String getAudioTag()
	{
		return audioTag;
	}

	public void setAudioTag(String audioTag)
	{
		this.audioTag = audioTag;
	}

	public byte[] getAudioWaveFormatEx()
	{
		return audioWaveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] audioWaveFormatEx)
	{
		this.audioWaveFormatEx = audioWaveFormatEx;
	}

	public long getAudioTrackDuration()
	{
		return audioTrackDuration;
	}

	public void setAudioTrackDuration(long audioTrackDuration)
	{
		this.audioTrackDuration = audioTrackDuration;
	}
}
