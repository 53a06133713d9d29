/*
 * Splits one RTP packet holding two MPEG-2 pictures into one packet per picture. Each picture is
 * preceded by its own copy of the sequence header.
 */
package com.lanteza.wms.media.mpeg2;

import static com.lanteza.wms.request.RtmpAdapterTest.concat;
import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

/** Splitting one MPEG-2 video packet into one packet per picture. */
public class MPEG2UtilsTest
{
	@Test
	public void formatPacketKeepsPictureBeforeRepeatedSequenceHeader()
	{
		byte[] seq = { 0, 0, 1, (byte)0xB3, 0x16, 0x01, 0x20, 0x13, (byte)0xFF, (byte)0xFF, (byte)0xE0, 0x18 };
		byte[] iPic = { 0, 0, 1, 0, 0x10, 0x08, 0x55, 0x55, 0x55, 0x55 };	// picture coding type 1 (I)
		byte[] pPic = { 0, 0, 1, 0, 0x20, 0x10, 0x66, 0x66, 0x66, 0x66 };	// picture coding type 2 (P)
		// Both pictures repeat the sequence header, so a split at each picture start code would
		// attach the second header to the first picture.
		byte[] first = concat(seq, iPic), second = concat(seq, pPic);
		byte[] bytes = concat(first, second);

		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(bytes));
		List<RTPPacket> packets = MPEG2Utils.formatPacket(packet, 0);

		// Each output packet must begin at its own sequence header and hold exactly one picture.
		assertEquals(2, packets.size());
		assertArrayEquals(first, packets.get(0).toArray());
		assertArrayEquals(second, packets.get(1).toArray());
	}
}
