/*
 * Contract for codec information that keeps its raw configuration bytes and can be sized, written
 * to and read back from a byte array.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] outBuf, int outBufOfs);
	public int deserialize(byte[] buf, int ofs, int bufSize);
	public String toCodecsStr();
}
