package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

/**
 * This class encapsulates a Flash RTMP packet (audio, video, metadata)
 *
 */
public class SanJosePacketHolder {
	// AMF data packet
	private AMFPacket packet = null;
	// Actual metadata packet
	private AMFPacket metaDataPacket = null;

	// Packet timecode
	private long timecode = 0;

	private int duration = 0;

	private int codec = 0;

	private int type = 0;

	// If codec configuration/extra data (i.e. codec specific data)
	// that should not go into sliding windows data
	private boolean codecConfig = false;

	// Set when packet is for video frame that is key frame
	private boolean key = false;

	// Number of packets contained herein
	private int packetCount = 0;

	// Whether to force flush packet to fragment.
	private boolean forceFlush = false;

	// Size of AMF body
	private int dataLen = 0;

	// Audio/Video codec information
	private IMediaCodecInfo codecInfo = null;

	public SanJosePacketHolder() {
	}

	public SanJosePacketHolder(AMFPacket packet, int type, int codec, boolean codecConfig, long timecode) {
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		if (packet != null && !codecConfig)
			this.dataLen += packet.getSize();
	}

	public AMFPacket getPacket() {
		return packet;
	}


	public void setTimecode(long timecode) {
		this.timecode = timecode;
	}

	public long getTimecode() {
		return timecode;
	}

	public int getDuration() {
		return duration;
	}

	public int getPacketCount() {
		return this.packetCount;
	}

	public int getCodec() {
		return codec;
	}

	public void setCodec(int codec) {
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

	public boolean isForceFlush() {
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush) {
		this.forceFlush = forceFlush;
	}

	public int getDataLen() {
		return dataLen;
	}

	public void setDataLen(int dataLen) {
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo() {
		return this.codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo) {
		this.codecInfo = codecInfo;
	}

	public AMFPacket getMetaDataPacket() {
		return metaDataPacket;
	}

	public void setMetaDataPacket(AMFPacket metaDataPacket) {
		this.metaDataPacket = metaDataPacket;
	}

	@Override
	public String toString() {
		return String.format(Base64.regionMatches("", 318 / 67), type, codec, codecConfig ? FileChunk.getChars(121 - 101, "") : FileChunk.getChars(-46 - 16, ""), timecode, dataLen);
	}

}
