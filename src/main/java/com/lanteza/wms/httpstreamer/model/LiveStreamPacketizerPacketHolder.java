/*
 * Wraps one packet with its track type, codec, timecode and flags. It can also act as a group,
 * taking its packet and timecode from the first member it holds and a duration that spans to the
 * last.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A packet (or a group of audio packets) handed by the live stream packetizer packet handler to a chunk writer.
 */
public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	/**
	 * Null for a single packet; created on the first addHolder call.
	 */
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.timecode = timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public long getTimecode()
	{
		return timecode;
	}

	/**
	 * The first holder added sets this holder's packet and timecode, and each later one sets
	 * duration to its timecode minus that first timecode. Example: holders at 1000, 1023 and 1046
	 * give timecode 1000 and duration 46. Codec config holders are not counted in packetCount.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder h)
	{
		if (holders == null)
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		holders.add(h);
		if (!h.codecConfig)
			packetCount++;
		if (holders.size() == 1)
		{
			packet = h.packet;
			timecode = h.timecode;
		}
		else
			duration = (int)(h.timecode - timecode);
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getDuration()
	{
		return duration;
	}

	public int getCodec()
	{
		return codec;
	}

	public int getType()
	{
		return type;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
