/*
 * Packets enter through handlePacket, are optionally reordered by a LiveReceiverPacketSorter, and
 * reach handlePacketSorted. That method wraps each packet in a SanJosePacketHolder and sends codec
 * config and onMetaData straight to the ISanJoseChunkWriter. It then queues holders until the
 * codec ids are settled. handleHolder decides break points and drives the writer through
 * startChunk, endChunk and addToChunk in that order. The chunk writer must be set before packets
 * arrive. startStream resets all per-stream state but keeps the configured limits.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// cuts a live stream into fragments: holds packets until the codecs are known, then starts a new
// fragment on the first key frame (audio packet, if there is no video) past the target duration
public class SanJosePacketHandler
{
	/**
	 * Receives every output of this class and is dereferenced on every non-empty packet path, so
	 * it must be set first.
	 */
	private ISanJoseChunkWriter chunkWriter = null;
	/**
	 * Longest span, in packet timecode units, that holders wait in the queue for codec ids; the
	 * queue flushes once a packet is more than 8000 past the first queued one.
	 */
	private int waitForCodecTime = 8000;
	/**
	 * With the default tolerance a break point counts once it is 9500 or more past the chunk
	 * start; chunks only end at break points, so their length also depends on key frame spacing.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Queue cap: holder number 501 triggers the flush even if codec ids are still unknown.
	 */
	private int maxSaveHolderSize = 500;
	/**
	 * Once a chunk holds this many key frames, the next break point splits it whatever its
	 * duration.
	 */
	private int maxChunkKeyCount = 50;
	/**
	 * Zero or less sends packets straight through; a positive value routes them through the sorter
	 * with this window.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;
	/**
	 * When true, a key frame's composition offset is added before the duration test, so breaks are
	 * judged on presentation time.
	 */
	private boolean chunkBreakOnPTS = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	/**
	 * Holders received before codecs are settled, replayed in arrival order and then emptied.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	/**
	 * Set once per stream; after that holders go straight to handleHolder and the publisher codec
	 * ids are no longer read.
	 */
	private boolean codecsResolved = false;
	private long firstTimecode = -1;
	/**
	 * -1 means unknown; handleHolder uses it to choose between key-frame breaks and audio breaks.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * False until the first break point; holders before it are dropped.
	 */
	private boolean chunkStarted = false;
	private long chunkStartTimecode = -1;
	private int chunkKeyCount = 0;

	/**
	 * Creates a fresh sorter, so packets still buffered from the previous stream are discarded;
	 * the chunk writer and settings stay.
	 */
	public void startStream(IMediaStream stream)
	{
		packetSorter = new LiveReceiverPacketSorter();
		pendingHolders.clear();
		codecsResolved = false;
		firstTimecode = -1;
		videoCodecId = -1;
		audioCodecId = -1;
		chunkStarted = false;
		chunkStartTimecode = -1;
		chunkKeyCount = 0;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
			return;
		}
		// Sorting works on local wall-clock time rather than packet timecodes: each packet is
		// stamped on arrival, and whatever getPackets releases for now and the window is handled
		// in the returned order.
		long localTime = System.currentTimeMillis();
		packetSorter.addPacket(packet, localTime);
		for (AMFPacket sortedPacket : packetSorter.getPackets(localTime, packetSortTime))
			handlePacketSorted(stream, sortedPacket);
	}

	private final void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		// Empty packets are ignored before any state changes.
		if (packet.getSize() <= 0)
			return;

		// the codecs the publisher announced, if known
		if (!codecsResolved)
		{
			// Publisher ids are taken first, so they win over ids read from packets; ids still -1
			// after this are filled from the packet's own codec field below.
			if (videoCodecId == -1)
				videoCodecId = stream.getPublishVideoCodecId();
			if (audioCodecId == -1)
				audioCodecId = stream.getPublishAudioCodecId();
		}

		int type = packet.getType();
		long timecode = packet.getAbsTimecode();
		SanJosePacketHolder holder = null;
		if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			int codec = FLVUtils.getVideoCodec(packet);
			boolean isConfig = FLVUtils.isVideoCodecConfig(packet);
			if (videoCodecId == -1)
				videoCodecId = codec;
			holder = new SanJosePacketHolder(packet, type, codec, isConfig, timecode);
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
			// Codec info goes to the writer at once, even while holders are queued, so it arrives
			// before the first chunk starts; the size check keeps the copied config non-empty.
			if (isConfig && codec == IVHost.CODEC_VIDEO_H264 && packet.getSize() > 5)
				setCodecInfoVideo(packet);
		}
		else if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			int codec = FLVUtils.getAudioCodec(packet);
			boolean isConfig = FLVUtils.isAudioCodecConfig(packet);
			if (audioCodecId == -1)
				audioCodecId = codec;
			holder = new SanJosePacketHolder(packet, type, codec, isConfig, timecode);
			// At least 4 bytes leaves at least 2 config bytes after the 2 that are skipped.
			if (isConfig && codec == IVHost.CODEC_AUDIO_AAC && packet.getSize() >= 4)
				setCodecInfoAudio(packet);
		}
		else if (type == IVHost.CONTENTTYPE_DATA || type == IVHost.CONTENTTYPE_DATA3)
		{
			// onMetaData bypasses both the queue and the chunks: the writer gets it at once and
			// nothing is added to a chunk.
			if (FLVUtils.isOnMetadataPacket(packet))
			{
				holder = new SanJosePacketHolder();
				holder.setType(type);
				holder.setTimecode(timecode);
				holder.setMetaDataPacket(packet);
				chunkWriter.setMetaData(holder);
				return;
			}
			// Other data packets are chunked with codec -1 and are never break points.
			holder = new SanJosePacketHolder(packet, type, -1, false, timecode);
		}
		else
			return;

		if (!codecsResolved)
		{
			if (firstTimecode == -1)
				firstTimecode = timecode;
			pendingHolders.add(holder);
			// With the first holder queued at 1000, the queue flushes when both ids are known,
			// when it exceeds 500 holders, or when a packet at 9001 or later arrives (9001 - 1000
			// > 8000). An audio-only stream whose publisher reports no video codec therefore waits
			// for the size or time limit.
			if ((videoCodecId != -1 && audioCodecId != -1) || pendingHolders.size() > maxSaveHolderSize || (timecode - firstTimecode) > waitForCodecTime)
			{
				codecsResolved = true;
				// Replayed in arrival order, so the first break point among them starts the first
				// chunk.
				for (SanJosePacketHolder pendingHolder : pendingHolders)
					handleHolder(pendingHolder);
				pendingHolders.clear();
			}
			return;
		}

		handleHolder(holder);
	}

	private final void setCodecInfoVideo(AMFPacket packet)
	{
		// A null decode result means nothing is sent to the writer.
		H264CodecConfigInfo h264ConfigInfo = H264Utils.decodeAVCC(packet.getData(), 5);
		if (h264ConfigInfo == null)
			return;
		// The config is exactly the bytes decodeAVCC parsed, from offset 5 to the end; for
		// example, a 40-byte packet gives 35 bytes.
		byte[] config = new byte[packet.getSize() - 5];
		System.arraycopy(packet.getData(), 5, config, 0, config.length);
		MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
		codecInfo.setCodecId(IVHost.CODEC_VIDEO_H264);
		codecInfo.setVideoLevel(h264ConfigInfo.levelIDC);
		codecInfo.setVideoProfile(h264ConfigInfo.profileIDC);
		codecInfo.setVideoWidth(h264ConfigInfo.width);
		codecInfo.setVideoHeight(h264ConfigInfo.height);
		codecInfo.setDisplayWidth(h264ConfigInfo.displayWidth);
		codecInfo.setDisplayHeight(h264ConfigInfo.displayHeight);
		codecInfo.setFrameRate(h264ConfigInfo.frameRate);
		codecInfo.setCodecConfig(config);
		chunkWriter.setCodecInfoVideo(codecInfo);
	}

	private final void setCodecInfoAudio(AMFPacket packet)
	{
		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
		if (aacFrame == null)
			return;
		byte[] config = new byte[packet.getSize() - 2];
		System.arraycopy(packet.getData(), 2, config, 0, config.length);
		MediaCodecInfoAudio codecInfo = new MediaCodecInfoAudio();
		codecInfo.setCodecId(IVHost.CODEC_AUDIO_AAC);
		codecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
		codecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
		codecInfo.setAudioChannels(aacFrame.getChannels());
		codecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
		codecInfo.setCodecConfig(config);
		if (debugAACTimecodes)
			System.out.println(aacFrame.toString());
		chunkWriter.setCodecInfoAudio(codecInfo);
	}

	private final void handleHolder(SanJosePacketHolder holder)
	{
		int type = holder.getType();
		long timecode = holder.getTimecode();
		// Read per holder, so if a video id appears later the stream switches from audio breaks to
		// key-frame breaks.
		boolean hasVideo = (videoCodecId != -1);
		// Codec config packets are excluded even when flagged as key frames, so they never start a
		// chunk.
		boolean isKey = (type == IVHost.CONTENTTYPE_VIDEO && holder.isKey() && !holder.isCodecConfig());

		// with video, every fragment starts with a key frame
		boolean breakPoint = hasVideo ? isKey : (type == IVHost.CONTENTTYPE_AUDIO && !holder.isCodecConfig());
		// Holders before the first break point are discarded, config and data ones included; the
		// writer already received codec info separately.
		if (!chunkStarted)
		{
			if (!breakPoint)
				return;
			startChunk(timecode);
		}
		else if (breakPoint)
		{
			long breakTimecode = timecode;
			// Only key frames that carry a packet get the offset; audio break points use the
			// timecode as it is.
			if (isKey && chunkBreakOnPTS && holder.getPacket() != null)
				breakTimecode += FLVUtils.getVideoTimecodeOffset(holder.getPacket());
			// With the defaults and a chunk started at 0, a key frame at 9400 with offset 200
			// gives 9600 >= 9500 and breaks, while without the offset it would not. A timecode
			// earlier than the chunk start also breaks at once, as does reaching 50 key frames.
			if ((breakTimecode - chunkStartTimecode) >= (chunkDurationTarget - chunkDurationTolerance) || timecode < chunkStartTimecode || chunkKeyCount >= maxChunkKeyCount)
			{
				// The old chunk ends and the new one starts at the holder's own timecode, not the
				// offset-adjusted one, and the holder then goes into the new chunk.
				chunkWriter.endChunk(timecode);
				startChunk(timecode);
			}
		}

		// Counted after any restart, so the key frame that opens a chunk counts as its first;
		// audio-only streams never count keys.
		if (isKey)
			chunkKeyCount++;
		chunkWriter.addToChunk(holder);
	}

	private final void startChunk(long timecode)
	{
		// The codec ids passed are whatever is known now, -1 if still unknown.
		chunkWriter.startChunk(1, videoCodecId, audioCodecId, timecode);
		chunkStarted = true;
		chunkStartTimecode = timecode;
		chunkKeyCount = 0;
	}

	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
