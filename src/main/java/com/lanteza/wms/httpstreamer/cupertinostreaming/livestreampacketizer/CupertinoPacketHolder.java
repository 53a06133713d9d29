/*
 * Carries a packet to the TS packetizer with what it needs already pulled out: media type, codec,
 * codec config and key frame flags, the packet timecode, the timecode written into PES timestamps,
 * and optional codec info. A holder can also act as a group. Once holders are added to it, its
 * count, length and duration come from them rather than from its own packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoBase;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

// one media packet (or a group of audio packets) on its way into a chunk
public class CupertinoPacketHolder
{
	private AMFPacket packet = null;
	private int type = 0;
	/**
	 * -1 until known; the packetizer then falls back to the codec in the FLV audio header byte.
	 */
	private int codec = -1;
	private boolean isCodecConfig = false;
	private boolean isKey = false;
	private long timecode = 0;
	private long timecode90 = 0;
	private MediaCodecInfoBase codecInfo = null;
	/**
	 * Null until addHolder first runs; from then on this holder counts as a group.
	 */
	private List<CupertinoPacketHolder> holders = null;

	public CupertinoPacketHolder()
	{
	}

	public CupertinoPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.isCodecConfig = isCodecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	// holder of a file packet: type, codec and flags are read from the packet
	public CupertinoPacketHolder(AMFPacket packet, long timecode90)
	{
		this.packet = packet;
		this.type = packet.getType();
		this.timecode = packet.getAbsTimecode();
		this.timecode90 = timecode90;
		// Only audio and video get a codec and flags from the FLV header; any other type keeps
		// codec -1 and both flags false.
		if (type == IVHost.CONTENTTYPE_AUDIO)
		{
			codec = FLVUtils.getAudioCodec(packet);
			isCodecConfig = FLVUtils.isAudioCodecConfig(packet);
		}
		else if (type == IVHost.CONTENTTYPE_VIDEO)
		{
			codec = FLVUtils.getVideoCodec(packet);
			isCodecConfig = FLVUtils.isVideoCodecConfig(packet);
			isKey = FLVUtils.isVideoKeyFrame(packet);
		}
	}

	public void addHolder(CupertinoPacketHolder holder)
	{
		if (holders == null)
			holders = new ArrayList<CupertinoPacketHolder>();
		holders.add(holder);
	}

	// the grouped holders, or this holder alone
	public List<CupertinoPacketHolder> getHolders()
	{
		if (holders == null)
		{
			// A lone holder with no packet yields an empty list, so callers can always loop over
			// the result.
			List<CupertinoPacketHolder> ret = new ArrayList<CupertinoPacketHolder>();
			if (packet != null)
				ret.add(this);
			return ret;
		}
		// The group list itself is returned, so changes to it change the group.
		return holders;
	}

	public int getPacketCount()
	{
		// For a group, the head's own packet is counted only if it was also added as a holder.
		return holders == null ? (packet == null ? 0 : 1) : holders.size();
	}

	public int getDataLen()
	{
		if (holders == null)
			return packet == null ? 0 : packet.getSize();
		int len = 0;
		for (CupertinoPacketHolder holder : holders)
			len += holder.getDataLen();
		return len;
	}

	// time covered by a group: from its first to its last packet
	public long getDuration()
	{
		if (holders == null || holders.isEmpty())
			return 0;
		// Measured from this holder's timecode, e.g. a head at 1000 and a last member at 1064 give
		// 64; a lone holder gives 0.
		return holders.get(holders.size() - 1).getTimecode() - timecode;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getCodec()
	{
		return codec;
	}

	public boolean isCodecConfig()
	{
		return isCodecConfig;
	}

	public boolean isKey()
	{
		return isKey;
	}

	public void setKey(boolean isKey)
	{
		this.isKey = isKey;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public MediaCodecInfoBase getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		// Both overloads store into the one codecInfo field; the packetizer checks it for
		// MediaCodecInfoAudio to read AAC settings.
		this.codecInfo = codecInfo;
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		this.codecInfo = codecInfo;
	}
}
