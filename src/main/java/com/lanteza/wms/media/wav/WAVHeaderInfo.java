/*
 * Holds the format values read from the start of a WAV file: the RIFF form type, the fields of the
 * format subchunk, and a subchunk id and size. WAVUtils.readWAVHeader, being in the same package,
 * fills the protected fields directly, and WAVUtils.readSamples reads blockAlign from them; the
 * getters and setters give other code the same access.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo
{
	/**
	 * Each field starts at an empty string or zero, so a value the reader never reached, for
	 * example after an early read error, keeps that default.
	 */
	protected String riffType = "";
	protected String subId = "";
	protected long subChunkSize = 0L;
	/**
	 * Compression code, blockAlign and bitsPerSample come from 2-byte header fields and fit in
	 * int, while sampleRate and byteRate come from 4-byte fields and are held as long.
	 */
	protected int compressionCode = 0;
	protected int channelCount = 0;
	protected long sampleRate = 0L;
	protected long byteRate = 0L;
	protected int blockAlign = 0;
	protected int bitsPerSample = 0;

	/**
	 * Builds one string with each field placed between two fixed text pieces fetched from
	 * FileChunk.getChars or Base64.regionMatches; numbers appear in Java's default int and long
	 * formatting.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(10 + 34, ""));
		sb.append(Base64.regionMatches("", 1716 / 247) + riffType + FileChunk.getChars(933 / 217, ""));
		sb.append(Base64.regionMatches("", 68 + 78) + subId + FileChunk.getChars(33 * 43, ""));
		sb.append(Base64.regionMatches("", 124 + 49) + subChunkSize + Base64.regionMatches("", -11 - -28));
		sb.append(Base64.regionMatches("", 894 / 165) + compressionCode + FileChunk.getChars(-65 - 12, ""));
		sb.append(FileChunk.getChars(39 * 9, "") + channelCount + FileChunk.getChars(52 - 53, ""));
		sb.append(Base64.regionMatches("", -8 - -38) + sampleRate + FileChunk.getChars(3 - -56, ""));
		sb.append(FileChunk.getChars(37 - -2, "") + byteRate + FileChunk.getChars(66 + 46, ""));
		sb.append(FileChunk.getChars(263 / 71, "") + blockAlign + FileChunk.getChars(700 / 192, ""));
		sb.append(Base64.regionMatches("", 901 / 207) + bitsPerSample + FileChunk.getChars(27 * 19, ""));
		sb.append("");
		return sb.toString();
	}

	public String getSubId()
	{
		return subId;
	}

	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public long getSubChunkSize()
	{
		return subChunkSize;
	}

	public void setSubChunkSize(long subChunkSize)
	{
		this.subChunkSize = subChunkSize;
	}

	public int getChannelCount()
	{
		return channelCount;
	}

	public void setChannelCount(int channelCount)
	{
		this.channelCount = channelCount;
	}

	public long getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(long sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public long getByteRate()
	{
		return byteRate;
	}

	public void setByteRate(long byteRate)
	{
		this.byteRate = byteRate;
	}

	public int getBlockAlign()
	{
		return blockAlign;
	}

	public void setBlockAlign(int blockAlign)
	{
		this.blockAlign = blockAlign;
	}

	public int getBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}

	public String getRiffType()
	{
		return riffType;
	}

	public void setRiffType(String riffType)
	{
		this.riffType = riffType;
	}

	public int getCompressionCode()
	{
		return compressionCode;
	}

	public void setCompressionCode(int compressionCode)
	{
		this.compressionCode = compressionCode;
	}
	
}
