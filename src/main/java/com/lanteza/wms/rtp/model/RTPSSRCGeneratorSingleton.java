/*
 * A single shared SecureRandom, used under the instance lock, produces each id.
 */
package com.lanteza.wms.rtp.model;

import java.security.SecureRandom;

// Hands out random non zero 32 bit RTP synchronization source ids (RFC 3550 8.1)
public class RTPSSRCGeneratorSingleton
{
	private static final RTPSSRCGeneratorSingleton instance = new RTPSSRCGeneratorSingleton();

	private SecureRandom random = new SecureRandom();

	public static RTPSSRCGeneratorSingleton getInstance()
	{
		return instance;
	}

	public synchronized long getNextSSRC()
	{
		long ssrc = 0;
		// Masking turns the signed int into the range 0 to 2^32-1, so -1 becomes 4294967295, and a
		// zero result is drawn again.
		while (ssrc == 0)
			ssrc = random.nextInt() & 0xFFFFFFFFL;
		return ssrc;
	}
}
