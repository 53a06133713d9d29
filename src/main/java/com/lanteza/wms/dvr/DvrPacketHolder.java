/*
 * Wraps one media packet together with its timecodes, type, codec, flags and encryption records,
 * or acts as a group of such holders once addHolder is called. A group takes its packet, timecodes
 * and metadata packet from its first member. It keeps running totals of packet count, data length
 * and duration as members are added. getFirstPacket and getLastPacket walk through nested groups
 * to reach the actual packets at either end.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class DvrPacketHolder
{
	private AMFPacket packet = null;
	private AMFPacket metaDataPacket = null;
	private List<DvrPacketHolder> holders = null;
	private long packetTimecode = -1;
	private long packetTimecode90 = -1;
	private long utcTimecode = -1;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	// holds encryption information in it
	private DvrEncryptionInfoHolder encryptions = new DvrEncryptionInfoHolder();
	
	public DvrPacketHolder()
	{}

	public DvrPacketHolder(AMFPacket packet, int type, int codec, boolean isCodecConfig, long timecode, long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = isCodecConfig;
		this.packetTimecode = timecode;
		this.packetTimecode90 = timecode90;
		
		// A codec config packet adds no data length and leaves duration at 0.
		if(packet != null && !isCodecConfig)
		{
			dataLen += getDataSize(packet);
			// duration starts as the packet's own timecode cast to int.
			duration = (int)packet.getTimecode();
		}
	}
	
	private final int getDataSize(AMFPacket packet)
	{
		int sz = packet.getSize();
		// Example: a 200-byte packet of type 8 whose audio codec value is 10 counts as 205 bytes;
		// any other packet counts as its plain size.
		if(packet.getType() == 8)
		{
			if(FLVUtils.getAudioCodec(packet) == 10)
				sz += 5;
		}
		
		return sz;
	}
	
	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setPacketTimecode(long timecode)
	{
		this.packetTimecode = timecode;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public void setPacketTimecode90(long timecode)
	{
		this.packetTimecode90 = timecode;
	}
	public long getPacketTimecode90()
	{
		return packetTimecode90;
	}

	public void setUtcTimecode(long timecode)
	{
		this.utcTimecode = timecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public void addHolder(DvrPacketHolder h)
	{
		// The list is created only here and gets a member at once. So isGroup is true only for a
		// group with at least one holder, which lets getFirstPacket and getLastPacket index into
		// it.
		if(holders == null)
			holders = new ArrayList<DvrPacketHolder>();
		
		holders.add(h);
		
		if(!h.isCodecConfig())
		{
			// Only non-config members are counted, and the constructor never raises packetCount,
			// so a holder for a single packet reports 0.
			packetCount++;
			dataLen += getDataSize(h.getPacket());
		}
		
		if(holders.size() == 1)
		{
			// The first member sets the group's packet, timecodes and metadata packet; later
			// members don't change them.
			packet = h.packet;
			this.packetTimecode = h.packetTimecode;
			this.packetTimecode90 = h.packetTimecode90;
			this.metaDataPacket = h.metaDataPacket;
		}
		else if(holders.size() > 1)
		{
			// Measures from the first member's timecode to the end of the newest member. Example:
			// a first member at 1000 and a newest member at 1040 with duration 40 give a duration
			// of 80.
			duration = (int)((h.packetTimecode-packetTimecode)+h.duration);
		}
	}

	public boolean isGroup()
	{
		return holders != null;
	}
	
	public List<DvrPacketHolder> getHolders()
	{
		return holders;
	}
	
	public int getPacketCount()
	{
		return packetCount;
	}
	
	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isCodecConfig() {
		return codecConfig;
	}
	
	public void setCodecConfig(boolean codecConfig) {
		this.codecConfig = codecConfig;
	}
	
	public boolean isKey() {
		return key;
	}

	public void setKey(boolean key) {
		this.key = key;
	}

	public int getDuration()
	{
		return duration;
	}
	
	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	/**
	 * Get the metadata packet associated with this one
	 */
	public AMFPacket getMetaDataPacket()
	{
		return metaDataPacket;
	}

	/**
	 * Associate a metadata packet with this packet
	 */
	public void setMetaDataPacket(AMFPacket packet)
	{
		metaDataPacket = packet;
	}

	public static AMFPacket getLastPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			List<DvrPacketHolder> holders = holder.getHolders();
			// Recursion follows the last member down through nested groups until it reaches a
			// holder that is not a group, whose packet is returned.
			return getLastPacket(holders.get(holders.size()-1));
		}
		else
		{
			return holder.getPacket();
		}
	}

	public static AMFPacket getFirstPacket(DvrPacketHolder holder)
	{
		if(holder.isGroup())
		{
			return getFirstPacket(holder.getHolders().get(0));
		}
		else
		{
			return holder.getPacket();
		}
	}

	
	/**
	 * Add an encryption record to the packet
	 * 
	 * @param encryption the encryption packet to add to the packet
	 * 
	 */
	public void addEncryption(IDvrEncryptionInfo encryption)
	{
		// The holder is created here only if the field is null, even though the field starts out
		// with a holder.
		if(this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryption(encryption);
	}

	public void addEncryptions(List<IDvrEncryptionInfo> encryptions)
	{
		if(this.encryptions == null)
			this.encryptions = new DvrEncryptionInfoHolder();
		
		this.encryptions.addEncryptions(encryptions);
	}

	/**
	 * get the encryption info from the packet
	 * 
	 * @return the holder containing the encryptions
	 */
	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public String toString()
	{
		String k = "";

		k += String.format(FileChunk.getChars(23 - -23, ""), (key ? Base64.regionMatches("", 29 - 44):""), (codecConfig ? FileChunk.getChars(67 + 51, ""):""));
		
		String typeText = "";
		if(type == 8)
			typeText = "";
		else if(type == 9)
			typeText = "";
		else
			typeText = "";

		return String.format(Base64.regionMatches("", 33 - 31), 
				typeText, packetTimecode, utcTimecode, duration, k, codec, packetCount, dataLen, encryptions.size(), packet);
	}

}
