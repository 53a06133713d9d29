/*
 * Receives one HLS chunk at a time: startChunk opens it with the stream mode, codecs, codec info
 * and start times, addToChunk feeds it packets, and endChunk closes it. The isPacketize flags
 * report which content types the writer takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ICupertinoChunkWriter
{
	public void startChunk(int chunkStreamMode, int chunkVideoCodec, MediaCodecInfoVideo chunkVideoCodecInfo, int chunkAudioCodec, MediaCodecInfoAudio chunkAudioCodecInfo, long chunkStartTime, long chunkStartTime90);
	public void endChunk(long chunkEndTime);
	public void addToChunk(CupertinoPacketHolder packetHolder);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
	public boolean isPacketizeAudio();
	public boolean isPacketizeVideo();
	public boolean isPacketizeData();
}
