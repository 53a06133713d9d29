/*
 * Contract for the publish side of a live stream. Audio, video and data arrive in pieces through
 * addXData calls; each call carries the piece, the full packetSize and a timecode, and getXMissing
 * reports how many bytes of the current packet are still due. The remaining methods report the
 * packet list and the received, sent and flushed timecodes. They also keep codec config packets by
 * timecode, hand out packetizers by name, and set latency and rate limits.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/** Receives the audio, video and data of a published live stream and keeps its packet list. */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);
	public void resetTimecodes();
	/**
	 * In NullLiveReceiver this is packetSize minus the bytes added since the current packet began,
	 * so a fresh packet of 300 bytes reports 300.
	 */
	public int getVideoMissing(int packetSize);
	public int getDataMissing(int packetSize);
	public int getAudioMissing(int packetSize);
	public void startVideoPacket();
	public void addVideoData(byte[] data, int offset, int size, int packetSize, long timecode);
	public void startDataPacket();
	public void addDataData(byte[] data, int offset, int size, int packetSize, long timecode);
	public void startAudioPacket();
	public void addAudioData(byte[] data, int offset, int size, int packetSize, long timecode);
	public int getPacketCount();
	public long getLastPacketTC();
	public long getFirstPacketTC();
	public AMFPacket getLastPacket();
	public List<AMFPacket> getPlayPackets();
	public AMFPacket getLastKeyFrame();
	public void trim();
	public void setMaximumLiveLatency(int latency);
	public void setSrc(int value);
	public void shutdown();
	public void close();
	public long getMaxTimecode();
	public long getTimecodeOffset();
	public void updateLoggingValues();
	public long getLastReceivedAudioTC();
	public long getLastReceivedVideoTC();
	public long getLastReceivedDataTC();
	public long getLastSentAudioTC();
	public long getLastSentVideoTC();
	public long getLastSentDataTC();
	public long getLastFlushAudioTC();
	public long getLastFlushVideoTC();
	public long getLastFlushDataTC();
	public long getLastFlushTimecode();
	public long getLastFlushRTTimecode();
	public long getLastFlushTime();
	public AMFPacket getAudioCodecConfigPacket(long tc);
	public void addAudioCodecConfigPacket(long tc, AMFPacket packet);
	public AMFPacket getVideoCodecConfigPacket(long tc);
	public void addVideoCodecConfigPacket(long tc, AMFPacket packet);
	public void flush();
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);
	public int getVideoCodecId();
	public int getAudioCodecId();
	public void setVideoCodecId(int videoCodecId);
	public void setAudioCodecId(int audioCodecId);
	/**
	 * NullLiveReceiver always answers false here, whatever audio or video is wanted.
	 */
	public boolean isPublishStreamReady(boolean wantAudio, boolean wantVideo);
	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);
}
