/*
 * Extends the 16-bit RTP sequence number so it keeps rising across wraps. cycles holds the wrap
 * count times 65536, and maxSeq holds the highest number accepted. update returns the extended
 * value of each packet and keeps it for longValue. getExtendedMax gives cycles plus maxSeq, or -1
 * before any packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// Tracks the 16 bit RTP sequence number as an extended (rollover counted) sequence number (RFC 3550 A.1)
public class RTPSequence
{
	public static final int RTP_SEQ_MOD = 1 << 16;
	public static final int MAX_DROPOUT = 3000;
	public static final int MAX_MISORDER = 100;

	private long cycles = 0;
	private int maxSeq = -1;
	private long value = -1;

	public static int getSequenceNumber(byte[] data, int offset)
	{
		return ((data[offset + 2] & 0xFF) << 8) + (data[offset + 3] & 0xFF);
	}

	public void handleRTPPacket(RTPTrack track, byte[] data, int offset, int length)
	{
		if (length >= 4)
			update(getSequenceNumber(data, offset));
	}

	// returns the extended sequence number of this packet
	public synchronized long update(int seq)
	{
		seq &= 0xFFFF;
		if (maxSeq < 0)
			maxSeq = seq;
		else
		{
			// Forward distance from maxSeq mod 65536; maxSeq 65530 and seq 4 give 10.
			int delta = (seq - maxSeq + RTP_SEQ_MOD) % RTP_SEQ_MOD;
			// A step under 3000 advances maxSeq, adding a cycle if the number wrapped; 65530 then
			// 4 returns 65540.
			if (delta < MAX_DROPOUT)
			{
				if (seq < maxSeq)
					cycles += RTP_SEQ_MOD; // wrapped
				maxSeq = seq;
			}
			else if (delta > RTP_SEQ_MOD - MAX_MISORDER && seq > maxSeq && cycles > 0)
			{
				// late packet from before the last wrap
				value = cycles - RTP_SEQ_MOD + seq;
				// Packets up to 100 behind a wrap get the previous cycle and leave maxSeq alone.
				return value;
			}
			else if (delta <= RTP_SEQ_MOD - MAX_MISORDER)
				maxSeq = seq; // large jump: resync on the new sequence
		}
		// A jump of 3000 or more, up to 100 short of a full turn, resyncs maxSeq with no cycle
		// change. Other late packets only get a value in the current cycle.
		value = cycles + seq;
		return value;
	}

	public synchronized long getExtendedMax()
	{
		return maxSeq < 0 ? -1 : cycles + maxSeq;
	}

	public synchronized long longValue()
	{
		return value;
	}
}
