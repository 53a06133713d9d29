/*
 * Records one packetizer step with a sequence number and a chunk id, so that steps can be replayed
 * in order; the constructor used picks the step type.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

// one step of the packetizer (chunk start, data block, chunk end, reset, codec info) kept in order for repeaters
public class CupertinoRepeaterHolder
{
	public static final int TYPE_CHUNKSTART = 1;
	public static final int TYPE_CHUNKEND = 2;
	public static final int TYPE_CHUNKDATA = 3;
	public static final int TYPE_RESET = 4;

	private long sequence = 0;
	/**
	 * Defaults to TYPE_RESET, which the sequence-only constructor leaves in place along with
	 * chunkId -1.
	 */
	private int repeaterType = TYPE_RESET;
	private int chunkId = -1;

	public CupertinoRepeaterHolder(long sequence)
	{
		this.sequence = sequence;
	}

	/**
	 * Chunk start form: sets TYPE_CHUNKSTART and the chunk id.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, int streamMode, int videoCodec, int audioCodec, long startTime, int encMethod, String encUrl, byte[] encRepeaterBytes, byte[] encIVBytes, String encKeyFormat, String encKeyFormatVersion, String encPlayReadyHeader)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKSTART;
		this.chunkId = chunkId;
	}

	/**
	 * Data block form: TYPE_CHUNKDATA for the given chunk.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, CupertinoTSHolder tsHolder)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKDATA;
		this.chunkId = chunkId;
	}

	/**
	 * Chunk end form: TYPE_CHUNKEND for the given chunk.
	 */
	public CupertinoRepeaterHolder(long sequence, int chunkId, long endTime)
	{
		this.sequence = sequence;
		this.repeaterType = TYPE_CHUNKEND;
		this.chunkId = chunkId;
	}

	public long getSequence()
	{
		return sequence;
	}

	public int getChunkId()
	{
		return chunkId;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
	}
}
