/*
 * Queues incoming RTP payloads carrying MPEG-TS and forwards them to a wrapped depacketizer so
 * that 188-byte TS packets stay contiguous. Once more than maxQueuedPackets are held, each
 * handleRTPPacket call releases one payload. It picks the queued payload that continues the
 * continuity recorded in nextContinuity, or else the oldest one if it starts on TS boundaries. A
 * TS packet split across payloads is kept in partialChunk and completed from the front of the next
 * released payload. Other methods delegate to the depacketizer set by setDePacketizer, which must
 * be called first.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

public class RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;		
	/**
	 * Nothing is forwarded until this exceeds maxQueuedPackets; after that each call adds one
	 * entry and removes one, so 40 entries remain between calls.
	 */
	private List<PacketHolder> packetHolders = new ArrayList<PacketHolder>();
	/**
	 * Null means no continuity is being followed, so the next release tries the oldest payload as
	 * a new start.
	 */
	private NextContinuity nextContinuity = null;
	private int maxQueuedPackets = 40;
	/**
	 * Start of a TS packet cut off at the end of the last forwarded payload; partialChunkPadding
	 * bytes are still missing to reach 188.
	 */
	private byte partialChunk[] = null;
	private int partialChunkPadding = 0;
	
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public boolean canHandle(RTPTrack track)
	{
		return dePacketizer.canHandle(track);
	}


	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		dePacketizer.handleRTCPPacket(address, track, packet, offset, length);
	}


	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	public void shutdown(RTPTrack track)
	{
		dePacketizer.shutdown(track);
	}

	public void startup(RTPTrack track)
	{
		dePacketizer.startup(track);
	}
	
	/**
	 * Needs at least one full 188-byte packet; an exact multiple of 188 passes without sync
	 * checks, otherwise each 188-byte boundary must hold 0x47. Example: len 400 needs 0x47 at
	 * bytes 0 and 188.
	 */
	public boolean isStart(byte buf[], int offset, int len)
	{
		if (len < 188)
			return false;
		if (len % 188 == 0)
			return true;
		if ((buf[offset] & 0xff) != 0x47)
			return false;
		
		int npackets = len / 188;
		if (npackets == 0 )
			return false;
		
		for (int i = 0; i < npackets; i++)
		{
			if ((buf[offset + i*188] & 0xff) != 0x47)
				return false;
		}
		
		return true;
	}
	
	/**
	 * The first soffset bytes finish the previous partial TS packet, so the sync byte must sit at
	 * soffset and the low nibble of header byte 3, the TS continuity counter, must equal sequence;
	 * e.g. soffset 64 checks bytes 64 and 67.
	 */
	public boolean isNext(byte buf[], int offset, int len, int soffset, int sequence)
	{
		if (len == soffset)
			return true;
		
		if (len < 188 + soffset)
			return false;
		
		if ((buf[offset+soffset] & 0xff) != 0x47)
			return false;
		
		int boffset = 188 - soffset;
		
		if (boffset > 3)
		{
			int o = offset + soffset + 3; 
			if ((buf[o] & 0x0f) != sequence)
				return false;
		}
		else
		{
			int o = offset - boffset + 3; 
			if ((buf[o] & 0x0f) != sequence)
				return false;			
		}

		return true;
		
	}
	
	/**
	 * Returns how many leading bytes of the next payload finish this one's trailing partial
	 * packet, plus the counter expected after the last readable header; null when len is neither
	 * soffset nor at least soffset plus 188.
	 */
	public NextContinuity getNextContinuity(byte buf[], int offset, int len, int soffset, int sequence)
	{
		NextContinuity nextContinuity = null;
		
		if (len == soffset)
		{
			int nxtSequence = (sequence + 1) % 16;
			// boffset = 0
			nextContinuity = new NextContinuity(0,nxtSequence);
		}
		else if (len >= 188 + soffset)
		{
			int npackets = (len - soffset) / 188;
			int extrabytes = (len - soffset) % 188;
			int boffset = 188 - extrabytes;
			int nxtSequence = 0;
			
			// Example: len 500 and soffset 0 give 2 packets and 124 extra bytes, so the counter at
			// byte 379 is read; if it is 5, the result is soffset 64, continuity 6.
			if (extrabytes > 3)
			{
				int o = offset + soffset + (npackets-(0)) * 188;
				nxtSequence = (buf[o+3] & 0x0f);
			}
			else
			{
				int o = offset + soffset + (npackets-(1)) * 188;
				nxtSequence = (buf[o+3] & 0x0f);
			}
			int nxt2Sequence = (nxtSequence+1)%16;
			
			nextContinuity = new NextContinuity(boffset,nxt2Sequence);
		}
		
		return nextContinuity;
	}

	/**
	 * True when the last 188 - soffset bytes look like a partial packet carrying the counter just
	 * before sequence, i.e. a payload ending where the expected one's predecessor ended; the scan
	 * stops there. E.g. soffset 64 checks 0x47 at len - 124 and the counter at len - 121.
	 */
	public boolean isLookingForSame(byte buf[], int offset, int len, int soffset, int sequence)
	{
		int extrabytes = 188 - soffset;
		
		if (len < extrabytes)
			return false;
		
		// Counter one before sequence, wrapping 0 to 15 like the four-bit field.
		int prevSequence = sequence - 1;
		int nxtSequence = prevSequence;
		if (nxtSequence < 0)
			nxtSequence = 15;
		
		if (extrabytes > 3)
		{
			int o = offset     + len - extrabytes;
			if ((buf[o] & 0xff) != 0x47)
				return false;

			o = offset + len - extrabytes + 3;
			if ((buf[o] & 0x0f) == nxtSequence)
				return true;
		}
		else
		{
			if (len < 188 + extrabytes)
				return false;

			int o = offset + len - 188 - extrabytes;
			if ((buf[o] & 0xff) != 0x47)
				return false;

			o = offset + len - 188 - extrabytes + 3;
			if ((buf[o] & 0x0f) == nxtSequence)
				return true;
		}

		return false;
		
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] packet, int offset, int length)
	{
		packetHolders.add(new PacketHolder(packet, offset, length));
		if (packetHolders.size() > maxQueuedPackets)
		{
			boolean pHasStart = true;
			PacketHolder packetHolder = null;
			if (nextContinuity != null)
			{
				int mpos = -1;
				int pos = 0;
				System.out.println(Base64.regionMatches("", -17 - 49));
				for(PacketHolder ph : packetHolders)
				{
					boolean isNext = isNext(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity);
					System.out.println(Base64.regionMatches("", 334/107) + pos + "" + isNext);
					if (isNext)
					{
						mpos = pos;
						break;
					}
					else if (isLookingForSame(ph.bytes, ph.offset, ph.len, nextContinuity.soffset, nextContinuity.continuity))
					{
						break;
					}
					pos++;
				}
				// No match drops the continuity, leaving pHasStart true so the oldest payload is
				// tried as a new start.
				if (mpos >= 0)
				{
					packetHolder = packetHolders.remove(mpos);
					pHasStart = false;
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, nextContinuity.soffset, nextContinuity.continuity);
				}
				else
				{
					nextContinuity = null;
				}
			}
			
			// An oldest payload that does not start on TS boundaries is discarded together with
			// any pending partial packet.
			if (pHasStart)
			{
				packetHolder = packetHolders.remove(0);
				if (isStart(packetHolder.bytes, packetHolder.offset, packetHolder.len))
				{
					nextContinuity = getNextContinuity(packetHolder.bytes, packetHolder.offset, packetHolder.len, 0, 0);
				}
				else
				{
					System.out.println(FileChunk.getChars(298 / 45,""));
					packetHolder = null;
					this.partialChunk = null;
					partialChunkPadding = 0;
				}
			}
		
			if (packetHolder != null)
			{
				// complete the pending partial TS packet with the leading bytes of this packet
				if (partialChunk != null)
				{
					// A payload shorter than the missing part discards the partial packet without
					// forwarding it.
					if (packetHolder.len >= partialChunkPadding)
					{
						System.arraycopy(packetHolder.bytes, packetHolder.offset, partialChunk, partialChunk.length - partialChunkPadding, partialChunkPadding);
						dePacketizer.handleRTPPacket(address, track, partialChunk, 0, partialChunk.length);
						packetHolder.offset += partialChunkPadding;
						packetHolder.len -= partialChunkPadding;
					}
					partialChunk = null;
					partialChunkPadding = 0; 
				}

				if (packetHolder.len > 0)
				{
					// Example: padding 64 and len 500 forward the completed packet and leave 436
					// bytes; 60 of those are kept as a new partial with padding 128, and 376 are
					// forwarded.
					int partialLen = packetHolder.len % 188;
					if (partialLen > 0)
					{
						partialChunk = new byte[188];
						partialChunkPadding = 188 - partialLen;
						System.arraycopy(packetHolder.bytes, packetHolder.offset + packetHolder.len - partialLen, partialChunk, 0, partialLen);
						packetHolder.len -= partialLen;
					}
					if (packetHolder.len > 0)
						dePacketizer.handleRTPPacket(address, track, packetHolder.bytes, packetHolder.offset, packetHolder.len);
				}
			}
		}		
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

	/**
	 * offset and len are advanced in place, only after the holder has left the queue.
	 */
	class PacketHolder
	{
		public byte bytes[] = null;
		public int offset = 0;
		public int len = 0;
		public PacketHolder(byte b[], int o, int l)
		{
			bytes = b;
			offset = o;
			len = l;
		}
	}
	
	/**
	 * soffset counts leading bytes of the next payload that complete the previous partial TS
	 * packet; continuity is the counter expected on the first whole packet after them.
	 */
	class NextContinuity
	{
		public int soffset = 0;
		public int continuity = 0;
		public NextContinuity(int s, int c)
		{
			soffset = s;
			continuity = c;
		}
		public boolean isSame(NextContinuity c)
		{
			return (soffset == c.soffset) && (continuity == c.continuity);
		}
	}
	
}
