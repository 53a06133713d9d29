/*
 * Contract for a writer that a live packetizer feeds: startChunk opens a chunk at a timecode,
 * addToChunk adds packet holders and endChunk closes it. The isPacketize and isValid methods let
 * the writer turn down tracks and codecs, and the setters pass codec details.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ILiveStreamPacketizerChunkWriter
{
	public abstract boolean isPacketizeAudio();
	public abstract boolean isPacketizeVideo();
	public abstract boolean isPacketizeData();
	public abstract boolean isValidAudioCodec(int codec);
	public abstract boolean isValidVideoCodec(int codec);
	public abstract void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);
	public abstract void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);
	public abstract void startChunk(int streamMode, int videoCodec, int audioCodec, long startTimecode);
	public abstract void endChunk(long endTimecode);
	public abstract void addToChunk(LiveStreamPacketizerPacketHolder holder);
}
