/*
 * Refers to bytes offset through offset+len-1 of an array; the constructor keeps the caller's
 * array reference and copies nothing.
 */
package com.lanteza.wms.amf;

// one received chunk of a message body
public class AMFObjChunk
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
