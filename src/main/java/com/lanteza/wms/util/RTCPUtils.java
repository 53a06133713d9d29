/*
 * Builds RTCP sender report packets and converts local millisecond times to 64-bit NTP timestamps.
 * Whole seconds go in the high 32 bits and a binary fraction in the low 32 bits.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

public class RTCPUtils
{
	protected static final long msb0baseTime = 2085978496000L;
	protected static final long msb1baseTime = -2208988800000L;
	public static final byte[] SR_PACKET = {};

	/**
	 * Generates a RTCP sender report packet
	 */
	public static byte[] createSenderReport(RTPTrack track, long ntpTime, long rtpTime, long packetCount, long octetCount)
	{
		byte[] packet = null;
		try
		{
			// The template is copied so the shared SR_PACKET array is not modified. Fields are
			// then written at fixed offsets: SSRC at 4, NTP time at 8 (eight bytes), RTP time at
			// 16, packet count at 20 and octet count at 24.
			packet = new byte[SR_PACKET.length];
			System.arraycopy(SR_PACKET, 0, packet, 0, packet.length);

			long ssrc = track.getSSRC();

			int offset = 4;
			BufferUtils.longToByteArray(ssrc, packet, 4, 4);
			offset += 4;

			BufferUtils.longToByteArray(ntpTime, packet, offset, 8);
			offset += 8;

			BufferUtils.longToByteArray(rtpTime, packet, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(packetCount, packet, offset, 4);
			offset += 4;

			BufferUtils.longToByteArray(octetCount, packet, offset, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPUtils.class).error(Base64.regionMatches("", 83 + 95)+e.toString());
			e.printStackTrace();
		}

		return packet;
	}

	/**
	 * Converts a local system time to a NTP time.
	 * 
	 * @param localTime
	 *            the local system time
	 * 
	 * @return NTP time
	 * 
	 */
	public static long toNtpTime(long localTime)
	{
		long second;
		long fraction;

		// Times before msb0baseTime are measured from msb1baseTime and get bit 31 of the seconds
		// set. Later times are measured from msb0baseTime with that bit clear.
		boolean useBase1 = localTime < msb0baseTime;

		long baseTime;

		if (useBase1)
		{
			baseTime = localTime - msb1baseTime;
		}
		else
		{
			baseTime = localTime - msb0baseTime;
		}

		second = baseTime / 1000L;
		// Example: msb0baseTime + 1500 gives second 1 and fraction 500 * 2^32 / 1000 = 0x80000000,
		// so the result is 0x180000000. The fraction stays below 2^32, so the final OR leaves the
		// seconds untouched.
		fraction = ((baseTime % 1000L) * 0x100000000L) / 1000L;

		if (useBase1)
		{
			second |= 0x80000000L;
		}

		return (second << 32) | fraction;
	}
}
