/*
 * Stateless static helpers.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

public class SanJoseUtilities
{
	// bytes of a null terminated string in a bootstrap (abst) box
	public static int getABSTStringLength(String str)
	{
		// Uses the platform default charset and adds 1 for the terminator; "abc" gives 4 and null
		// gives 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	// the holder's packet as an FLV tag (11 byte tag header, data, 4 byte previous tag size), as fragments carry them
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		// Falls back to the metadata packet so onMetaData holders serialize too.
		AMFPacket packet = holder.getPacket();
		if (packet == null)
			packet = holder.getMetaDataPacket();
		if (packet == null)
			return null;

		int dataLen = packet.getSize();
		byte[] block = new byte[11 + dataLen + 4];
		long timecode = holder.getTimecode();
		block[0] = (byte)holder.getType();
		block[1] = (byte)(dataLen >> 16);
		block[2] = (byte)(dataLen >> 8);
		block[3] = (byte)dataLen;
		// Low 24 timecode bits go big-endian in bytes 4 to 6 and the top 8 bits in byte 7, while
		// bytes 8 to 10 stay 0; for example, 0x01020304 gives 02 03 04 01.
		block[4] = (byte)(timecode >> 16);
		block[5] = (byte)(timecode >> 8);
		block[6] = (byte)timecode;
		block[7] = (byte)(timecode >> 24);
		System.arraycopy(packet.getData(), 0, block, 11, dataLen);
		// For example, 300 data bytes give a 315-byte block ending in 311.
		int tagSize = 11 + dataLen;
		block[11 + dataLen] = (byte)(tagSize >> 24);
		block[12 + dataLen] = (byte)(tagSize >> 16);
		block[13 + dataLen] = (byte)(tagSize >> 8);
		block[14 + dataLen] = (byte)tagSize;
		return block;
	}
}
