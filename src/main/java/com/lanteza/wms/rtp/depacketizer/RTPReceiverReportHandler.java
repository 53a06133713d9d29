/*
 * Keeps receive statistics for one RTP source under the object lock. Each packet updates the
 * extended sequence, the first one setting the base, and adds to received. Jitter is smoothed from
 * the arrival time and the RTP timestamp. fillInRTCP turns these into a report block and saves the
 * totals, so the next loss fraction covers only the time since.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

// Gathers the receive statistics of one RTP source and fills in an RTCP receiver report block (RFC 3550 6.4.2)
public class RTPReceiverReportHandler
{
	private RTPSequence sequence = new RTPSequence();
	private long ssrc = -1;
	private long baseSeq = -1;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;
	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	public synchronized void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length)
	{
		// Packets shorter than a fixed RTP header are ignored and not counted.
		if (length < 12)
			return;
		// Bytes 8 to 11 of the header; the report carries the last packet's value.
		ssrc = BufferUtils.byteArrayToLong(data, offset + 8, 4);
		long seq = sequence.update(RTPSequence.getSequenceNumber(data, offset));
		if (baseSeq < 0)
			baseSeq = seq;
		received++;

		// With no track or no timescale, jitter is never updated.
		int timescale = track == null ? 0 : track.getTimescale();
		if (timescale > 0)
		{
			// Arrival in RTP clock units; with a timescale of 90000, each millisecond is 90 ticks.
			long arrival = System.currentTimeMillis() * timescale / 1000;
			long transit = arrival - BufferUtils.byteArrayToLong(data, offset + 4, 4);
			// Jitter moves a sixteenth of the way toward each transit difference; from 0, a
			// difference of 160 gives 10.
			if (lastTransit != Long.MIN_VALUE)
				jitter += (Math.abs(transit - lastTransit) - jitter) / 16.0;
			lastTransit = transit;
		}
	}

	// writes a 24 byte report block at offset, returns false if no packet was received yet
	public synchronized boolean fillInRTCP(byte[] buf, int offset, long lastSRTimestamp)
	{
		if (baseSeq < 0 || buf.length < offset + 24)
			return false;

		long extMax = sequence.getExtendedMax();
		long expected = extMax - baseSeq + 1;
		// Cumulative loss fits the 24-bit field; duplicates can make received exceed expected,
		// which reports 0.
		long lost = Math.max(0, Math.min(expected - received, 0x7FFFFF));
		long expectedInterval = expected - expectedPrior;
		long lostInterval = expectedInterval - (received - receivedPrior);
		expectedPrior = expected;
		receivedPrior = received;
		// Loss in 1/256 units over the interval; 100 expected with 10 lost gives (10 << 8) / 100 =
		// 25.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		BufferUtils.longToByteArray(ssrc, buf, offset, 4);
		// Caps a fraction of 256, when every packet was lost, at 255 so it does not wrap to 0.
		buf[offset + 4] = (byte)Math.min(fraction, 255);
		BufferUtils.longToByteArray(lost, buf, offset + 5, 3);
		BufferUtils.longToByteArray(extMax & 0xFFFFFFFFL, buf, offset + 8, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xFFFFFFFFL, buf, offset + 12, 4);
		// LSR: middle 32 bits of the last SR NTP timestamp, whose low 48 bits the caller hands on; DLSR: sent right on receipt
		BufferUtils.longToByteArray(lastSRTimestamp < 0 ? 0 : ((lastSRTimestamp >> 16) & 0xFFFFFFFFL), buf, offset + 16, 4);
		BufferUtils.longToByteArray(0, buf, offset + 20, 4);
		return true;
	}
}
