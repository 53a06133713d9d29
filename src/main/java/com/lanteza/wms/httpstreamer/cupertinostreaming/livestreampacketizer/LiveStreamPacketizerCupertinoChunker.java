/*
 * Turns the packets of one chunk into the chunk's blocks in a fixed order: a container header,
 * header ID3 frames, then video, grouped audio and listener-supplied data in packet order, and
 * last the footer frames. In TS mode every type goes through the shared CupertinoTSPacketizer; in
 * any other mode video packets give no blocks and audio and data are written as AAC and ID3. The
 * packetizer keeps its state from one fillChunk call to the next, including the codec config taken
 * from video packets and counters that are reset only when onChunkStartResetCounter is set.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

// packetizes the packets of one VOD chunk (read from a file) into the chunk's blocks
public class LiveStreamPacketizerCupertinoChunker
{
	/**
	 * Shared across fillChunk calls; its encryptor and data-event flag are set again at the start
	 * of each call.
	 */
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	/**
	 * Audio packets merged into one TS block, e.g. with 3, seven audio packets with no video or
	 * data between them give blocks of 3, 3 and 1.
	 */
	private int audioGroupCount = 3;
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = false;
	private boolean packetizeAllStreamsAsTS = false;

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, boolean audioOnly, LiveStreamPacketizerCupertinoChunk chunk, List<CupertinoPacketHolder> packetHolders, int videoCodec, int audioCodec, ID3Frames headerFrames, ID3Frames footerFrames, ICupertinoEncryptor encryptor)
	{
		int streamMode = chunk.getStreamMode();
		// Overrides the mode only for this call; the chunk's own streamMode is left unchanged.
		if (packetizeAllStreamsAsTS)
			streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		boolean isTS = (streamMode == LiveStreamPacketizerCupertino.STREAMMODE_TS);
		// With -1, non-config video packets give no blocks, and the TS header is built without a
		// video codec.
		if (audioOnly)
			videoCodec = -1;

		// Only a sample-level encryptor is passed to the packetizer; a null or any other encryptor
		// leaves it with none.
		boolean isSampleAES = (encryptor != null && encryptor.isSampleEncryptor());
		tsPacketizer.setEncryptor(isSampleAES ? encryptor : null);
		tsPacketizer.setEnableDataEvents(enableDataEvents);

		MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
		MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
		chunk.setCodecInfoVideo(codecInfoVideo);
		chunk.setCodecInfoAudio(codecInfoAudio);

		// Start in timecode90 units: the first packet's value, or for an empty list the chunk
		// start times 90, e.g. 2000 becomes 180000.
		long start90 = packetHolders.isEmpty() ? chunk.getStartTimecode() * 90L : packetHolders.get(0).getTimecode90();
		if (isTS)
		{
			// The reset comes before the header so that the header block is the first written with
			// the fresh counters.
			if (onChunkStartResetCounter)
				tsPacketizer.resetCounters();
			addBlock(chunk, tsPacketizer.getTSHeader(videoCodec, codecInfoVideo, audioCodec, codecInfoAudio, isSampleAES), 0, 0, false);
		}
		else
			addBlock(chunk, CupertinoTSPacketizer.getAudioID3TagHeader(start90, audioCodec, codecInfoAudio, isSampleAES), 0, 0, false);

		addData(chunk, headerFrames, start90, isTS);

		CupertinoPacketHolder audioGroup = null;
		for (CupertinoPacketHolder holder : packetHolders)
		{
			int type = holder.getType();
			if (type == IVHost.CONTENTTYPE_VIDEO)
			{
				// Codec config packets add no block but feed the packetizer, even in audio-only or
				// non-TS mode.
				if (holder.isCodecConfig())
					tsPacketizer.videoCodecConfigIngest(holder.getPacket());
				else if (isTS && videoCodec != -1)
				{
					// Pending audio goes out first so blocks stay in packet order.
					audioGroup = flushAudio(chunk, audioGroup, isTS);
					addBlock(chunk, tsPacketizer.videoPacketToTS(holder), IVHost.CONTENTTYPE_VIDEO, holder.getDataLen(), holder.isKey());
				}
			}
			else if (type == IVHost.CONTENTTYPE_AUDIO)
			{
				if (audioGroup == null)
				{
					audioGroup = new CupertinoPacketHolder();
					audioGroup.setType(IVHost.CONTENTTYPE_AUDIO);
					audioGroup.setTimecode(holder.getTimecode());
					audioGroup.setTimecode90(holder.getTimecode90());
				}
				audioGroup.addHolder(holder);
				// In non-TS mode every audio packet becomes its own block.
				if (!isTS || audioGroup.getPacketCount() >= audioGroupCount)
					audioGroup = flushAudio(chunk, audioGroup, isTS);
			}
			else if ((type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3) && enableDataEvents && appContext != null)
			{
				// A fresh frame set per data packet; a block is added only if the listener put
				// frames into it, after any pending audio.
				ID3Frames frames = new ID3Frames();
				appContext.notifyVODListenerOnFillChunkDataPacket(index, indexItem, chunk, false, holder.getPacket(), frames);
				if (frames.getSize() > 0)
				{
					audioGroup = flushAudio(chunk, audioGroup, isTS);
					addData(chunk, frames, holder.getTimecode90(), isTS);
				}
			}
		}
		// Emits the last partial audio group; its null return is not needed after the loop.
		flushAudio(chunk, audioGroup, isTS);

		// Footer frames are timed at the chunk's nominal end, not at the last packet.
		addData(chunk, footerFrames, (chunk.getStartTimecode() + chunk.getDuration()) * 90L, isTS);
	}

	private final CupertinoPacketHolder flushAudio(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder audioGroup, boolean isTS)
	{
		// Always returns null, so callers clear their pending group by assigning the result.
		if (audioGroup != null)
		{
			byte[] bytes = isTS ? tsPacketizer.audioPacketsToTS(audioGroup.getHolders()) : tsPacketizer.audioPacketsToAAC(audioGroup.getHolders());
			addBlock(chunk, bytes, IVHost.CONTENTTYPE_AUDIO, audioGroup.getDataLen(), false);
		}
		return null;
	}

	private final void addData(LiveStreamPacketizerCupertinoChunk chunk, ID3Frames frames, long timecode90, boolean isTS)
	{
		// Nothing is written when data events are off or there are no frames.
		if (!enableDataEvents || frames == null || frames.isEmpty())
			return;
		addBlock(chunk, isTS ? tsPacketizer.dataPacketsToTS(frames, timecode90) : tsPacketizer.dataPacketsToAAC(frames), IVHost.CONTENTTYPE_DATA, 0, false);
	}

	private static void addBlock(LiveStreamPacketizerCupertinoChunk chunk, byte[] bytes, int type, int dataLen, boolean isKey)
	{
		// Empty or null packetizer output adds no block and moves no counter.
		if (bytes == null || bytes.length == 0)
			return;
		chunk.addBlock(bytes, 0, bytes.length);
		chunk.incDataSize(dataLen);
		if (type == IVHost.CONTENTTYPE_AUDIO)
			chunk.incAudioCount();
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			chunk.incVideoCount();
			if (isKey)
				chunk.incVideoKeyCount();
		}
	}

	/**
	 * Setters take effect on the next fillChunk call.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	public void setPacketizeAllStreamsAsTS(boolean packetizeAllStreamsAsTS)
	{
		this.packetizeAllStreamsAsTS = packetizeAllStreamsAsTS;
	}
}
