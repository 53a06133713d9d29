/*
 * The data is buffer from offset for len bytes; timecodeOffset is carried alongside timecode.
 */
package com.lanteza.wms.transcoder.model;

// an encoded frame passed to or from the native session
public class TranscoderPacket
{
	public byte[] buffer = null;
	public int offset = 0;
	public long len = 0;
	public long timecode = 0;
	public long timecodeOffset = 0;
	public int frameType = 0;
}
