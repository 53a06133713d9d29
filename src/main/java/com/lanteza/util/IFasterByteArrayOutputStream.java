/*
 * Collects response bytes in a ByteArrayOutputStream and can encrypt them in place once they are
 * written.
 */
package com.lanteza.util;

import java.io.ByteArrayOutputStream;

import com.lanteza.wms.request.IRTMPEncrypt;

// the response body stream of an RTMPT reply (the vhost instantiates it by class name)
public class IFasterByteArrayOutputStream extends ByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	public void write(byte[] buf, int offset, int len, boolean isReference)
	{
		// isReference is ignored, and the bytes are always copied.
		write(buf, offset, len);
	}

	public void write(byte[] buf)
	{
		write(buf, 0, buf.length);
	}

	// encrypts what was written; the first byte (the RTMPT interval byte) stays plain when hasIntervalByte
	public synchronized void encrypt(IRTMPEncrypt encrypt, boolean hasIntervalByte)
	{
		// Example: 10 bytes with an interval byte encrypt bytes 1 to 9; a lone interval byte
		// leaves nothing to encrypt.
		int start = hasIntervalByte && count > 0 ? 1 : 0;
		if (count > start)
			encrypt.encrypt(buf, start, count - start);
	}
}
