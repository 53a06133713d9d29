/*
 * setKey must be called before encrypt; both take the bytes as a slice of a larger array.
 */
package com.lanteza.wms.request;

// a stream cipher over RTMP bytes (RTMPE): the same call encrypts and decrypts, in place
public interface IRTMPEncrypt
{
	public void setKey(byte[] key, int offset, int length);

	public void encrypt(byte[] data, int offset, int length);
}
