/*
 * Decrypts hex text with TEA. The hex becomes bytes, and each whole 8-byte block is decrypted in
 * place with a 16-byte key built from the key string. Trailing zero bytes are then stripped and
 * the rest is read as UTF-8.
 */
package com.lanteza.wms.plugin.security.encryption;

import java.nio.charset.StandardCharsets;

import com.lanteza.util.BufferUtils;

// Tiny Encryption Algorithm (64-bit blocks, 128-bit key, 32 cycles) over hex text
public class TEA
{
	/**
	 * The round sum changes by this step each cycle; int overflow wraps, as the cipher expects.
	 */
	private static final int DELTA = 0x9e3779b9;

	private static int[] toKey(String key)
	{
		byte[] k = new byte[16];
		byte[] src = key.getBytes(StandardCharsets.UTF_8);
		// The key is the first 16 UTF-8 bytes of the string, zero padded when shorter, then read
		// as four ints.
		System.arraycopy(src, 0, k, 0, Math.min(16, src.length));
		int[] out = new int[4];
		for (int i = 0; i < 4; i++)
			out[i] = BufferUtils.byteArrayToInt(k, i * 4, 4);
		return out;
	}

	public static String decrypt(String hexData, String key)
	{
		byte[] buf = BufferUtils.decodeHexString(hexData.trim());
		int[] k = toKey(key);
		// A trailing block of fewer than 8 bytes is left undecrypted in the output.
		for (int pos = 0; pos + 8 <= buf.length; pos += 8)
		{
			int v0 = BufferUtils.byteArrayToInt(buf, pos, 4);
			int v1 = BufferUtils.byteArrayToInt(buf, pos + 4, 4);
			// Decryption starts from the sum that 32 encryption cycles end on and runs it back
			// down.
			int sum = DELTA * 32;
			for (int i = 0; i < 32; i++)
			{
				v1 -= ((v0 << 4) + k[2]) ^ (v0 + sum) ^ ((v0 >>> 5) + k[3]);
				v0 -= ((v1 << 4) + k[0]) ^ (v1 + sum) ^ ((v1 >>> 5) + k[1]);
				sum -= DELTA;
			}
			BufferUtils.intToByteArray(v0, buf, pos, 4);
			BufferUtils.intToByteArray(v1, buf, pos + 4, 4);
		}
		int len = buf.length;
		// Zero bytes at the end count as padding, so plaintext that itself ends in zero bytes
		// loses them.
		while (len > 0 && buf[len - 1] == 0)
			len--;
		return new String(buf, 0, len, StandardCharsets.UTF_8);
	}
}
