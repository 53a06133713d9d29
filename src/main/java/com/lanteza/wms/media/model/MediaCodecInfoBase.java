/*
 * Base for codec descriptions: keeps a record type (8 for audio, 9 for video), a codec id and an
 * optional array of codec config bytes, and defines the binary layout that subclasses extend.
 * serialize writes a version byte of 2, type and codec id as 4-byte integers, then a 3-byte length
 * followed by that many config bytes; deserialize reads the same layout and stores the version
 * byte so subclasses can branch on it. Subclasses call these first and continue from the offset
 * they return.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo {
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	protected byte[] codecConfig = null;

	/**
	 * Config arrays are compared by content; the version field plays no part.
	 */
	public boolean equals(MediaCodecInfoBase infoVideo) {
		if (infoVideo == null)
			return false;
		return type == infoVideo.type && codecId == infoVideo.codecId && Arrays.equals(codecConfig, infoVideo.codecConfig);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 17;
		result = prime * result + type;
		result = prime * result + codecId;
		result = prime * result + Arrays.hashCode(codecConfig);
		return result;
	}
	
	public void deepCopy(MediaCodecInfoBase mediaCodecInfoVideo)
	{
		this.type = mediaCodecInfoVideo.type;
		this.codecId = mediaCodecInfoVideo.codecId;
		// Cleared first so a null source config leaves this object with null rather than its
		// previous array.
		this.codecConfig = null;
		if(mediaCodecInfoVideo.codecConfig != null)
		{
			this.codecConfig = new byte[mediaCodecInfoVideo.codecConfig.length];
			System.arraycopy(mediaCodecInfoVideo.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
	
	public boolean isAudio() {
		return type == 8;
	}

	public boolean isVideo() {
		return type == 9;
	}

	public int getCodecId() {
		return codecId;
	}

	public void setCodecId(int codecId) {
		this.codecId = codecId;
	}

	public byte[] getCodecConfig() {
		// Returns the stored array itself, so changes a caller makes to it change this object's
		// state and its serialized form.
		return codecConfig;
	}
	
	public void setCodecConfig(byte[] codecConfig) {
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize() {
		// 9 bytes for version, type and codec id plus 3 for the length; a 5-byte config gives 9 +
		// 3 + 5 = 17.
		int len = 9;
		len += 3 + (codecConfig!=null ? codecConfig.length : 0);
		return len;
	}

	public int serialize(byte[] outBuf, int outBufOfs) {
		outBuf[outBufOfs++] = 0x02; // version
		BufferUtils.intToByteArray(type,     outBuf, outBufOfs,4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(codecId,  outBuf, outBufOfs,4);
		outBufOfs += 4;
		if (codecConfig != null) {
			// The length takes 3 bytes here, matching the 3-byte read in deserialize.
			BufferUtils.intToByteArray(codecConfig.length, outBuf, outBufOfs, 3);
			outBufOfs += 3;
			System.arraycopy(codecConfig, 0, outBuf, outBufOfs, codecConfig.length);
			outBufOfs += codecConfig.length;
		}
		else {
			BufferUtils.intToByteArray(0, outBuf, outBufOfs, 3);
			outBufOfs += 3;
		}
		return outBufOfs;
	}

	public int deserialize(byte[] buf, int ofs, int bufSize) {
		version = buf[ofs++];
		type = BufferUtils.byteArrayToInt(buf, ofs,4);
		ofs += 4;
		codecId = BufferUtils.byteArrayToInt(buf, ofs,4);
		ofs += 4;
		int len = BufferUtils.byteArrayToInt(buf, ofs, 3);
		ofs += 3;
		// With a length of 0 the existing codecConfig is left as it was rather than set to null.
		if (len > 0) {
			codecConfig = new byte[len];
			System.arraycopy(buf, ofs, codecConfig, 0, len);
			ofs += len;
		}
		return ofs;
	}
	
	public String toCodecsStr() {
		// Used when a subclass does not supply its own codec string.
		return FileChunk.getChars(15 * 7, "");
	}
}
