/*
 * Pairs an int type and an int codec with an IMediaCodecInfo; toString prints all three, the codec
 * info through its own string form.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(FileChunk.getChars(-50 - 40, ""), type, codec, codecInfo);
	}
}
