/*
 * Contract for a writer of San Jose chunks. startChunk opens a chunk with a format, codec ids and
 * a start timecode, addToChunk adds packets and setMetaData passes a metadata packet. endChunk
 * closes the chunk at a timecode, and the setters pass codec details.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkFormat, int videoCodecId, int audioCodecId, long timecode);
	public void endChunk(long timecode);
	public void addToChunk(SanJosePacketHolder packet);
	public void setMetaData(SanJosePacketHolder packet);
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);
}
