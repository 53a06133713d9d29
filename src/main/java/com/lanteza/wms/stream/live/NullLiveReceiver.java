/*
 * Tracks, for each media kind, how many bytes of the current packet have come in, without storing
 * any of them. Every packet or timecode query gets an empty answer: 0 packets, -1 timecodes, null
 * packets and an empty list. Only the three levels and the two codec ids hold state, and the
 * levels return to 0 on resetTimecodes, shutdown and close.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/** A receiver that keeps no packets: it only counts how much of each packet has arrived (for repeater receivers). */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Bytes received so far of the packet in progress. They are protected so that subclasses can
	 * read or adjust them.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;
	/**
	 * -1 until set; these and the levels are the only fields any method changes.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public void init(IMediaStream stream)
	{
	}

	public void resetTimecodes()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	/**
	 * Bytes still to come for the current packet: with packetSize 300 and 128 bytes added, this
	 * returns 172.
	 */
	public int getVideoMissing(int packetSize)
	{
		return packetSize - videoLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - dataLevel;
	}

	public int getAudioMissing(int packetSize)
	{
		return packetSize - audioLevel;
	}

	public void startVideoPacket()
	{
	}

	/**
	 * Adds size and wraps to 0 once the packet is complete. With packetSize 300, adding 128, 128
	 * and 44 reaches 300 and resets, so the next packet again reports 300 missing. Bytes beyond
	 * packetSize are dropped from the count.
	 */
	public void addVideoData(byte[] data, int offset, int size, int packetSize, long timecode)
	{
		videoLevel += size;
		if (videoLevel >= packetSize)
			videoLevel = 0;
	}

	public void startDataPacket()
	{
	}

	public void addDataData(byte[] data, int offset, int size, int packetSize, long timecode)
	{
		dataLevel += size;
		if (dataLevel >= packetSize)
			dataLevel = 0;
	}

	public void startAudioPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int size, int packetSize, long timecode)
	{
		audioLevel += size;
		if (audioLevel >= packetSize)
			audioLevel = 0;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	/**
	 * Returns a new empty list on each call, so a caller that adds to it changes nothing here.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return new ArrayList<AMFPacket>();
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public void trim()
	{
	}

	public void setMaximumLiveLatency(int latency)
	{
	}

	public void setSrc(int value)
	{
	}

	public void shutdown()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void close()
	{
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public long getTimecodeOffset()
	{
		return -1;
	}

	public void updateLoggingValues()
	{
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public void flush()
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int videoCodecId)
	{
		this.videoCodecId = videoCodecId;
	}

	public void setAudioCodecId(int audioCodecId)
	{
		this.audioCodecId = audioCodecId;
	}

	/**
	 * Never reports ready, whatever audio or video is wanted.
	 */
	public boolean isPublishStreamReady(boolean wantAudio, boolean wantVideo)
	{
		return false;
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}
}
