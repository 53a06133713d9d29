/*
 * Forwards a live stream's packets to a Publisher. Each play() call reads the stream's play-packet
 * cache and sends every packet newer than the last sequence number sent. On the first pass it
 * picks a start point: either the newest packet plus the stream's last key frame, or, when
 * startOnPreviousKeyFrame is set, the most recent key frame inside a look-back window. sendPacket
 * rebases every timecode on that start point and adds timeOffset. It also injects metadata once,
 * and the video or audio codec config once, ahead of the first packet of that kind.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every outgoing timecode after it has been made relative to the start point.
	 */
	private long timeOffset = 0;
	private String streamName = null;

	private boolean firstPass = true;
	/**
	 * Sequence number of the last packet handed to the publisher; play() compares it with the
	 * newest cached sequence to find what is still unsent.
	 */
	private long lastSeq = -1;
	/**
	 * Absolute timecode of the start point; sendPacket subtracts it, so the start packet goes out
	 * at 0 plus timeOffset.
	 */
	private long lastTimecode = -1;
	private long realTimeStart = -1;

	/**
	 * Starts true, so video is held back until a key frame arrives; it is set again whenever the
	 * cache has moved past lastSeq.
	 */
	private boolean skipToKeyFrame = true;

	private boolean debug = false;
	private boolean sendVideoConfig = true;
	private boolean sendAudioConfig = true;

	/**
	 * Play limit in milliseconds of wall-clock time since the first play() call; 0 means no limit.
	 */
	private long duration = 0;
	private boolean playing = true;
	private long playStartTime = -1;
	private boolean metadataPending = true;

	/**
	 * When true, playback starts at a cached key frame at most startOnPreviousBufferTime (ms of
	 * video) behind the newest packet, instead of at the live edge.
	 */
	private boolean startOnPreviousKeyFrame = false;
	private long startOnPreviousBufferTime = 4100;
	/**
	 * Clamped video time from the chosen key frame to the newest cached video packet; play() keeps
	 * this much video unsent so the viewer stays that far behind live.
	 */
	private long keyFrameOffset = 0;

	/**
	 * Seeds lastSeq and lastTimecode from the newest cached packet, if the stream exists and has
	 * any.
	 */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset = timeOffset;
		this.streamName = streamName;

		IMediaStream stream = publisher.getAppInstance().getStreams().getStream(this.streamName);

		if (stream == null)	return;

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0) return;

		AMFPacket packet = playPackets.get(playPackets.size()-1);
		lastSeq = packet.getSeq();
		lastTimecode = packet.getAbsTimecode();

		debug = (WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled());
	}

	public void close()
	{
	}

	/**
	 * Called repeatedly; it sends what is new since the previous call and returns false only once
	 * the duration limit has passed. A stream that is missing or has an empty cache is not an
	 * error: it returns true so the caller keeps polling.
	 */
	public boolean play(Publisher publisher)
	{
		MediaStreamMap streams = publisher.getAppInstance().getStreams();
		long systemTime = System.currentTimeMillis();

		// The first call only records the start time, so the duration check can first trigger on a
		// later call.
		if (playStartTime < 0)
			playStartTime = systemTime;
		else if (duration > 0 && (systemTime - playStartTime) >= duration)
		{
			playing = false;
			return playing;
		}

		IMediaStream stream = streams.getStream(streamName);
		if (stream == null)
		{
			return playing;
		}

		List<AMFPacket> playPackets = stream.getPlayPackets();
		if (playPackets.size() == 0)
		{
			return playing;
		}

		if (realTimeStart < 0)
			realTimeStart = systemTime;

		// The start point is chosen once, on the first call that finds cached packets.
		if (firstPass)
		{
			AMFPacket packet = playPackets.get(playPackets.size()-1);
			AMFPacket keyFrame = stream.getLastKeyFrame();

			if (startOnPreviousKeyFrame)
			{
				long cacheTotalTime = 0;
				long lastCacheTC = -1;
				// Walks video packets (type 9) from newest to oldest, adding up the clamped gaps
				// between neighbours until the total reaches startOnPreviousBufferTime. The first
				// key frame met on the way, which is the newest one, becomes the start.
				for (int i = playPackets.size()-1; i>=0; i--)
				{
					AMFPacket cachePacket = playPackets.get(i);

					if (cachePacket == null || cachePacket.getType() != 9)
						continue;

					long thisCacheTC = cachePacket.getAbsTimecode();
					if (lastCacheTC >= 0)
					{
						long cacheDelta = lastCacheTC - thisCacheTC;
						if (cacheDelta < 0) cacheDelta = 0;
						// Gaps are clamped: a backward jump counts as 0, and a gap over 1500 ms
						// counts as one 33 ms frame, so a timestamp discontinuity cannot use up
						// the window.
						if (cacheDelta > 1500) cacheDelta = 33;
						cacheTotalTime += cacheDelta;

						if (cacheTotalTime >= startOnPreviousBufferTime)
							break;
					}
					lastCacheTC = thisCacheTC;

					if (!FLVUtils.isVideoKeyFrame(cachePacket))
						continue;

					packet = cachePacket;
					// Clearing keyFrame stops the default path below from sending the stream's
					// last key frame separately.
					keyFrame = null;

					long playTimeStart = packet.getAbsTimecode();
					// This local shadows the field, so this loop does not change the start point
					// used by sendPacket.
					long lastTimecode = playTimeStart;
					long frameTime = playTimeStart;
					for (int j = i+1; j<playPackets.size(); j++)
					{
						AMFPacket messageTemp = playPackets.get(j);
						if (messageTemp == null || messageTemp.getType() != 9)
							continue;
						long thisTimecode = messageTemp.getAbsTimecode();
						long delta = thisTimecode-lastTimecode;
						if (delta < 0) delta = 0;
						if (delta > 1500) delta = 33;
						frameTime += delta;
						lastTimecode = thisTimecode;
					}

					// Example: a key frame at 1000 followed by video at 1033, 1066 and 3066 gives
					// 33+33+33 (clamped) = 99 ms.
					keyFrameOffset = frameTime - playTimeStart;
					break;
				}
			}

			if (packet != null)
			{
				// One less than the start packet's sequence, so the catch-up loop below sends the
				// start packet itself.
				lastSeq = packet.getSeq() - 1;
				lastTimecode = packet.getAbsTimecode();
			}

			// Default path: an empty audio packet and then the last key frame are both stamped
			// with the start timecode. Both therefore go out at relative 0, and the first call
			// also flushes the metadata.
			if (keyFrame != null)
			{
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, keyFrame, lastTimecode);
			}
			firstPass = false;
		}

		AMFPacket packet = playPackets.get(playPackets.size()-1);
		if (packet.getSeq() != lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", 57 * 3)+playPackets.size()+""+packet.getSeq()+""+lastSeq);
			// Assumes consecutive sequence numbers: with 100 cached packets, newest seq 500 and
			// lastSeq 495, the index is 95, so packets 95..99 (seqs 496..500) are sent.
			int index = (int)(playPackets.size() - (packet.getSeq() - lastSeq));

			// The unsent packets have already left the cache, so sending restarts at its oldest
			// entry and waits for a key frame to keep the video decodable.
			if (index < 0)
			{
				skipToKeyFrame = true;
				index = 0;
			}

			int listSize = playPackets.size();
			long bufferTime = 0;
			long lastTimecode = -1;

			// Shrinks listSize from the newest end until the held-back video reaches
			// keyFrameOffset-1 ms, so the delay chosen at start is kept.
			if (keyFrameOffset > 0)
			{
				for (int i = playPackets.size()-1; i>=0; i--)
				{
					AMFPacket cachePacket = playPackets.get(i);

					if (cachePacket == null || cachePacket.getType() != 9)
						continue;

					long thisTimecode = cachePacket.getAbsTimecode();
					if (lastTimecode >= 0)
					{
						long delta = lastTimecode-thisTimecode;
						if (delta < 0) delta = 0;
						if (delta > 1500) delta = 33;
						bufferTime += delta;
						if (bufferTime >= (keyFrameOffset-1))
							break;
						listSize = i+1;
					}
					lastTimecode = thisTimecode;
				}
			}

			for (int i = index; i<listSize; i++)
			{
				packet = playPackets.get(i);

				// Only video is gated; audio and data packets still go out while waiting for a key
				// frame.
				if (skipToKeyFrame)
				{
					if (packet.getType() == 9)
					{
						if (!FLVUtils.isVideoKeyFrame(packet))
							continue;
						skipToKeyFrame = false;
					}
				}

				sendPacket(stream, publisher, packet, -1);
				// Skipped video frames do not advance lastSeq; only sent packets do.
				lastSeq = packet.getSeq();
			}
		}

		return playing;
	}

	/**
	 * A null packet sends a zero-length audio packet. A negative timecode argument means the
	 * packet's own absolute timecode is used.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long timecode)
	{
		// a negative timecode means the packet's own timecode is used
		long timecode2 = (timecode<0?packet.getAbsTimecode():timecode)-lastTimecode;

		// Packets older than the start point are dropped silently.
		if( timecode2 < 0 )
			return;

		timecode2 += timeOffset;

		// Metadata is emitted once, just ahead of the first packet sent, at that packet's
		// timecode. An exception there is logged and the packet is still sent.
		if (metadataPending)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaProvider = stream.getMetaDataProvider();
					if (metaProvider != null)
					{
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaProvider.onStreamStart(metaDataPackets, timecode);
						for(AMFPacket metaPacket : metaDataPackets)
						{
							if (metaPacket == null || metaPacket.getSize() <= 0)
								continue;

							byte data[] = metaPacket.getData();
							if (data == null)
								continue;

							if(debug)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches("", 53 * 59)+timecode2);
							publisher.addDataData(data, data.length, timecode2);
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(Base64.regionMatches("", 1015 / 156)+e.toString());
					e.printStackTrace();
				}
			}
			// Cleared even when sendOnMetadata is false or the provider is missing, so metadata is
			// never attempted again.
			metadataPending = false;
		}

		if (packet == null)
		{
			if(debug)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches("", -15 - 16)+timecode2+Base64.regionMatches("", 29 * 63));
			publisher.addAudioData(new byte[0], 0, timecode2);
		}
		else
		{
			switch( packet.getType() )
			{
				case 9: //video

					if(debug)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(869 / 196, "")+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+timecode2+""+packet.getSeq());

		            if (sendVideoConfig)
		            {
		            	// The codec config matching this frame's timecode goes out immediately
		            	// before the first video frame. The flag is cleared even when no config is
		            	// found.
		            	AMFPacket configPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
		            	if (configPacket != null)
			            	publisher.addVideoData(configPacket.getData(), configPacket.getSize(), timecode2);
		            	sendVideoConfig = false;
		            }

					publisher.addVideoData(packet.getData(), packet.getSize(), timecode2);
					break;
				case 8: //audio

					if(debug)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(853 / 165, "")+timecode2+""+packet.getSeq());

		            if (sendAudioConfig)
		            {
		            	AMFPacket configPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
		            	if (configPacket != null)
			            	publisher.addAudioData(configPacket.getData(), configPacket.getSize(), timecode2);
		            	sendAudioConfig = false;
		            }

					publisher.addAudioData(packet.getData(), packet.getSize(), timecode2);
					break;
				case 15: //data
				case 18: //data
					if(debug)
						WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(FileChunk.getChars(-33 - -29, "")+timecode2+""+packet.getSeq());
					publisher.addDataData(packet.getData(), packet.getSize(), timecode2);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Live playback cannot seek; both overloads report failure.
	 */
	public boolean seek(long timecode)
	{
		return false;
	}

	public boolean seek(long timecode, int mode)
	{
		return false;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * play() only sets realTimeStart when it is still negative, so a value set here before the
	 * first play() is kept.
	 */
	public void setRealTimeStartTime(long realTimeStart)
	{
		this.realTimeStart = realTimeStart;
	}

	public boolean isStartOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}

	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}
}
