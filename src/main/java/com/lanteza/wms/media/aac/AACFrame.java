/*
 * Plain value holder filled in by AAC header parsers. It derives nothing except the sample count
 * and never checks that its fields agree with each other, such as rateIndex against sampleRate or
 * channelIndex against channels.
 */
package com.lanteza.wms.media.aac;

/** Values of an AAC frame header (ADTS) or AudioSpecificConfig. */
public class AACFrame
{
	private int size = 0;
	private int rdb = 0;
	private int rateIndex = 0;
	private int sampleRate = 0;
	private int channelIndex = 0;
	private int channels = 0;
	private int profileObjectType = 0;
	private boolean errorBitsAbsent = true;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getRdb()
	{
		return rdb;
	}

	public void setRdb(int rdb)
	{
		this.rdb = rdb;
	}

	/** Samples in the frame: 1024 for each raw data block. */
	public int getSampleCount()
	{
		// rdb is the raw data block count minus one: rdb 0 gives 1024 samples and rdb 3 gives
		// 4096.
		return 1024 * (rdb + 1);
	}

	public int getRateIndex()
	{
		return rateIndex;
	}

	public void setRateIndex(int rateIndex)
	{
		this.rateIndex = rateIndex;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getChannelIndex()
	{
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex)
	{
		this.channelIndex = channelIndex;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getProfileObjectType()
	{
		return profileObjectType;
	}

	public void setProfileObjectType(int profileObjectType)
	{
		this.profileObjectType = profileObjectType;
	}

	public boolean isErrorBitsAbsent()
	{
		return errorBitsAbsent;
	}

	public void setErrorBitsAbsent(boolean errorBitsAbsent)
	{
		this.errorBitsAbsent = errorBitsAbsent;
	}

	public String toString()
	{
		return "AAC " + profileObjectType + " " + sampleRate + " " + channels + " " + size;
	}
}
