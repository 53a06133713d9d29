/*
 * Common settings of a destination's audio, video or data encode: the codec, the implementation,
 * bitrate as a number and as a string, sample rate and GPU id, plus a one-shot logging flag. init
 * must be called to attach the owning destination; until then getDestination returns null. A new
 * instance is pass-through, because codec starts at TRANSCODING_PASSTHROUGH.
 */
package com.lanteza.wms.transcoder.model;

// common part of the audio, video and data encode settings of a destination; codec -1 passes the source through, -2 disables
public class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	/**
	 * Kept apart from bitrate; neither setter updates the other.
	 */
	protected String bitrateStr = null;
	protected int sampleRate = 0;
	protected int gpuId = -1;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getBitrateStr()
	{
		return bitrateStr;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	// true if the start was logged already; marks it logged
	public boolean getAndSetLogStop()
	{
		synchronized(this)
		{
			// Synchronized on this, so when several threads call it at once exactly one gets false
			// back; every later call returns true.
			boolean ret = logStop;
			logStop = true;
			return ret;
		}
	}
}
