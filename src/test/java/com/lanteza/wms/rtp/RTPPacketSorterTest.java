/*
 * Tests how RTPDePacketizerWrapperPacketSorter puts RTP packets back in sequence order before
 * handing them to a wrapped de-packetizer, and how RTPSequence extends 16-bit sequence numbers. A
 * Recorder is the wrapped de-packetizer and only logs the sequence numbers it receives. `send`
 * feeds built packets to the sorter and polls until the Recorder holds the expected count, since
 * the sorter releases packets after a delay.
 */
package com.lanteza.wms.rtp;

import static org.junit.Assert.assertEquals;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperPacketSorter;
import com.lanteza.wms.rtp.depacketizer.RTPReceiverReportHandler;
import com.lanteza.wms.rtp.depacketizer.RTPSequence;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class RTPPacketSorterTest
{
	// records the sequence numbers the sorter hands on
	static class Recorder implements IRTPDePacketizer
	{
		final List<Integer> seqs = new ArrayList<Integer>();
		public void setProperties(WMSProperties properties) {}
		public WMSProperties getProperties() { return null; }
		public void init(RTPContext rtpContext, RTPDePacketizerItem item) {}
		public boolean canHandle(RTPTrack track) { return true; }
		public void startup(RTPTrack track) {}
		public void shutdown(RTPTrack track) {}
		/**
		 * Synchronized together with `size()`, so the test thread that polls sees the packets the
		 * sorter has handed on.
		 */
		public synchronized void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length) { seqs.add(RTPSequence.getSequenceNumber(data, offset)); }
		public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length) {}
		public RTPReceiverReportHandler getReceiverReportHandler() { return null; }
		synchronized int size() { return seqs.size(); }
	}

	static byte[] rtp(int seq)
	{
		// Minimal RTP packet: version 2 (0x80), payload type 96, sequence number big-endian in
		// bytes 2-3, timestamp 1, SSRC 2 and one payload byte; for example, 65531 becomes 0xFF,
		// 0xFB.
		return new byte[] {(byte)0x80, 96, (byte)(seq >> 8), (byte)seq, 0, 0, 0, 1, 0, 0, 0, 2, 0x41};
	}

	static void send(RTPDePacketizerWrapperPacketSorter sorter, RTPTrack track, Recorder rec, int want, int... seqs) throws Exception
	{
		for (int seq : seqs)
		{
			byte[] p = rtp(seq);
			sorter.handleRTPPacket(null, track, p, 0, p.length);
		}
		// Waits at most 300 × 10 ms = 3 s and stops early once `want` packets have arrived;
		// without this wait the assertions would race the sorter's release.
		for (int i = 0; i < 300 && rec.size() < want; i++)
			Thread.sleep(10);
	}

	static RTPDePacketizerWrapperPacketSorter sorter(Recorder rec)
	{
		RTPDePacketizerWrapperPacketSorter sorter = new RTPDePacketizerWrapperPacketSorter();
		sorter.setDePacketizer(rec);
		sorter.init(null, null);
		return sorter;
	}

	@Test
	public void outOfOrderPacketsComeOutInSequenceAcrossRollover() throws Exception
	{
		Recorder rec = new Recorder();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(rec);
		RTPTrack track = new RTPTrack("1");
		try
		{
			send(sorter, track, rec, 3, 65531, 65533, 65532);
			// The packets cross the wrap out of order, and 0 and 1 must come after 65535, so the
			// sorter has to order by extended sequence, not by raw value.
			send(sorter, track, rec, 7, 65535, 1, 65534, 0);
			assertEquals("[65531, 65532, 65533, 65534, 65535, 0, 1]", rec.seqs.toString());
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	// a duplicate of a pending packet is sent once, and later packets still wait the sort delay for their gaps
	@Test
	public void duplicateOfPendingPacketKeepsSortDelay() throws Exception
	{
		Recorder rec = new Recorder();
		RTPDePacketizerWrapperPacketSorter sorter = sorter(rec);
		RTPTrack track = new RTPTrack("1");
		try
		{
			// Asks for only 2 packets, because the duplicate 11 must not arrive a second time.
			send(sorter, track, rec, 2, 10, 11, 11);
			// The Recorder already holds 2 packets, so this returns at once, with 13 pending
			// behind the gap at 12.
			send(sorter, track, rec, 2, 13);
			Thread.sleep(100);
			// The expected list shows that 13 was still held after the 100 ms pause and came out
			// only after 12 filled the gap.
			send(sorter, track, rec, 4, 12);
			assertEquals("[10, 11, 12, 13]", rec.seqs.toString());
		}
		finally
		{
			sorter.shutdown(track);
		}
	}

	@Test
	public void sequenceExtendsAcross16BitRollover()
	{
		RTPSequence s = new RTPSequence();
		assertEquals(65534, s.update(65534));
		assertEquals(65536, s.update(0));		// wrapped
		assertEquals(65535, s.update(65535));	// late packet from before the wrap
		assertEquals(65537, s.update(1));
		// The late 65535 does not lower the maximum.
		assertEquals(65537, s.getExtendedMax());
		assertEquals(65536 + 40000, s.update(40000));	// large jump: resync, no wrap counted
	}
}
