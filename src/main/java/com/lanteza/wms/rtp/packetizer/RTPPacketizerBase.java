/*
 * Shared RTP machinery for packetizers. Subclasses build PendingBlock buffers that leave the first
 * 12 bytes empty, queue them with addPendingBlock, and then call writePendingBlocks. That method
 * fills in each header, sends the packet through the track and updates the packet and byte
 * counters. The sequence counter carries over between batches until resetSequence sets it back to
 * 0. init must run before a subclass handles packets, because it supplies the RTCP sender that
 * subclasses call on every packet.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	/**
	 * One outgoing packet: data holds the 12-byte header slot followed by the payload, length is
	 * how many bytes of data are sent, and timecode becomes the RTP timestamp.
	 */
	protected class PendingBlock
	{
		byte data[] = null;
		int length = 0;
		long timecode = 0;

		public PendingBlock(byte[] data, int length, long timecode)
		{
			this.data = data;
			this.length = length;
			this.timecode = timecode;
		}
	}

	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;

	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
	protected long sequence = 0L;
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	protected boolean isRTPWrapped = false;
	protected String baseType = FileChunk.getChars(112 + 62, "");
	protected int sdpTypeId = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}

	protected void addPendingBlock(PendingBlock block)
	{
		pendingBlocks.add(block);
	}

	/**
	 * Writes the 12-byte fixed header in place. The marker is the top bit of byte 1, so payload
	 * type 96 with the marker set gives 0xE0. The sequence fills bytes 2-3, the timestamp bytes
	 * 4-7 and the SSRC bytes 8-11.
	 */
	protected void fillHeader(byte buf[], boolean bMark, long sequence, long timecode, long ssrc, int payloadType)
	{
		// RTP version 2 and no padding, extension or CSRCs
		buf[0] = (byte) 0x80;
		buf[1] = (byte) (payloadType + (bMark ? 0x80 : 0));

		BufferUtils.longToByteArray(sequence, buf, 2, 2);
		BufferUtils.longToByteArray(timecode, buf, 4, 4);
		BufferUtils.longToByteArray(ssrc, buf, 8, 4);
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}

	public long getByteCount()
	{
		return byteCount.get();
	}

	public long getRTCPOctetCount()
	{
		// byteCount includes each packet's 12 header bytes, so they are subtracted here: 3 packets
		// totaling 1000 bytes report 964 payload octets.
		return byteCount.get() - (packetCount.get() * RTPHEADERSIZE);
	}

	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int payloadType)
	{
		int totalLen = 0;
		PendingBlock pendingBlock;
		int count = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();

		if (count > 0)
		{
			for (int i = 0; i < count; i++)
			{
				pendingBlock = pendingBlocks.get(i);
				// Incremented before use, so the first packet after resetSequence carries sequence
				// 1.
				sequence += 1L;
				// Only the last block of the batch gets the marker bit, so a frame split across
				// several blocks is marked once, on its final piece.
				fillHeader(pendingBlock.data, (i == (count - 1)) ? true : false, sequence, pendingBlock.timecode, ssrc, payloadType);
				rtpTrack.sendRTPMessage(outputStream, pendingBlock.data, 0, pendingBlock.length);
				totalLen += pendingBlock.length;
				packetCount.incrementAndGet();
				byteCount.addAndGet((long) pendingBlock.length);
			}
			// Cleared so the next batch starts empty; the returned total includes header bytes.
			pendingBlocks.clear();
		}
		return totalLen;
	}

	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket amfPacket, AMFPacket rtpMetaData)
	{}

	public void resetSequence()
	{
		sequence = 0;
	}

	public int getNextSequence()
	{
		// Returns the sequence the next packet will carry, folded to 16 bits, so after 65535 it
		// returns 0.
		return (int) ((sequence + 1L) & 0xFFFF);
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
