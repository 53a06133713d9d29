/*
 * setKey resets the 256-byte state and both indices, so rekeying restarts the key stream. Each
 * encrypt call then XORs every byte with the next key-stream byte.
 */
package com.lanteza.wms.request;

// RC4 stream cipher; the key stream carries on from one encrypt call to the next
public class RC4 implements IRTMPEncrypt
{
	private final byte[] state = new byte[256];
	/**
	 * Key-stream positions kept between encrypt calls; both always stay in 0..255.
	 */
	private int x = 0;
	private int y = 0;

	public void setKey(byte[] key, int offset, int length)
	{
		for (int i = 0; i < 256; i++)
			state[i] = (byte)i;
		x = 0;
		y = 0;
		int j = 0;
		for (int i = 0; i < 256; i++)
		{
			// Signed bytes differ from their unsigned values by 256, which the & 0xff removes, so
			// j is correct mod 256. A length of 0 throws on i % length.
			j = (j + state[i] + key[offset + (i % length)]) & 0xff;
			byte t = state[i];
			state[i] = state[j];
			state[j] = t;
		}
	}

	public void encrypt(byte[] data, int offset, int length)
	{
		for (int k = offset; k < offset + length; k++)
		{
			x = (x + 1) & 0xff;
			y = (y + state[x]) & 0xff;
			byte t = state[x];
			state[x] = state[y];
			state[y] = t;
			// The same masking makes the signed sum of the two state bytes a valid index.
			data[k] ^= state[(state[x] + state[y]) & 0xff];
		}
	}
}
