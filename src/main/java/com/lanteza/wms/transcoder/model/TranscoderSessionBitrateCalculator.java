/*
 * Measures source bitrates once per stream. Audio and video packet sizes are summed from the first
 * such packet until their timecode span reaches calculateDuration milliseconds. At that point both
 * rates are fixed and measuring stops; other packet types are ignored.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

// measures the source audio and video bitrates (bits per second) from the packets of the first calculateDuration ms of the stream
public class TranscoderSessionBitrateCalculator
{
	private boolean calculating = true;
	private long calculateDuration = 5000;
	private long firstTimecode = -1;
	private long lastTimecode = -1;
	private long audioBytes = 0;
	private long videoBytes = 0;
	private long audioBitrate = -1;
	private long videoBitrate = -1;

	/**
	 * Resets the counters but not the last computed bitrates, which keep their values (-1 before
	 * any result) until the next measurement ends.
	 */
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		calculating = true;
		firstTimecode = -1;
		lastTimecode = -1;
		audioBytes = 0;
		videoBytes = 0;
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (!calculating)
			return;

		int type = packet.getType();
		if (type != IVHost.CONTENTTYPE_AUDIO && type != IVHost.CONTENTTYPE_VIDEO)
			return;

		long timecode = packet.getAbsTimecode();
		if (firstTimecode < 0)
			firstTimecode = timecode;
		if (timecode > lastTimecode)
			lastTimecode = timecode;

		if (type == IVHost.CONTENTTYPE_AUDIO)
			audioBytes += packet.getSize();
		else
			videoBytes += packet.getSize();

		long duration = lastTimecode - firstTimecode;
		if (duration >= calculateDuration)
		{
			// Bytes times 8 gives bits, and times 1000 turns the ms span into seconds: 80,000
			// audio bytes over 5,000 ms gives 80000*8000/5000 = 128,000 bps. duration is at least
			// calculateDuration here, so it is not zero.
			audioBitrate = (audioBytes * 8000L) / duration;
			videoBitrate = (videoBytes * 8000L) / duration;
			calculating = false;
		}
	}

	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}

	public long getAudioBitrate()
	{
		return audioBitrate;
	}

	public long getVideoBitrate()
	{
		return videoBitrate;
	}
}
