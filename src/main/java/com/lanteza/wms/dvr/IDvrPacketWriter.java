/*
 * Writes packets into DVR chunks: startChunk opens a chunk, addToChunk fills it and endChunk
 * closes it, with codec info and onMetadata set alongside. The canRecord methods report which
 * media types the writer takes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface IDvrPacketWriter
{
	public abstract void addToChunk(DvrPacketHolder packet);
	public abstract boolean canRecordAudio();
	public abstract boolean canRecordData();
	public abstract boolean canRecordVideo();
	public abstract void endChunk(long timecode90, long utcTimecode);
	public abstract void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);
	public abstract void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);
	public abstract void startChunk(int sessionType, int videocodec, int audiocodec, long timecode90, long lastTimecode);
	public abstract void sendOnMetadata(long timecode, AMFPacket metaData);
}
