/*
 * Turns FLV Speex audio packets into RTP payloads and builds the matching SDP description.
 * handleAMFPacket first sends RTCP through rtcpSender and then drops the one-byte FLV audio
 * header. It splits the rest into chunks of at most maxPacketSize bytes and pads each chunk to a
 * multiple of four. Each chunk goes into a buffer that is queued with addPendingBlock, and
 * writePendingBlocks sends the queue. getDescribeInfo works out the channel count and timescale,
 * stores them in the timescale and channels fields, and returns them with the SDP text in an
 * RTPDescribeInfo.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	
	/**
	 * Upper bound on payload bytes per RTP packet, not counting the 12 reserved bytes or the
	 * padding.
	 */
	protected int maxPacketSize 							= 1438;
	protected List<PacketFragment> pendingFragments 		= new ArrayList<PacketFragment>();
	
	protected int timescale					= -1;
	protected int channels					= -1; 
	
	public RTPPacketizerSpeex()
	{
		sdpTypeId = 96;
	}
	
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long ts)
	{
		int size = 0;
		
		size += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, ts);
		
		try
		{
    		// A packet of fewer than 2 bytes has no Speex data after the header byte, so only the
    		// RTCP byte count is returned.
    		if(packet.getSize() < 2)
    			return size;
    		
    		// FLV audio codec id 11 is Speex
    		if(FLVUtils.getAudioCodec(packet.getFirstByte()) != 11)
    			return size;
    		
    		byte [] srcData = packet.getData();
    		int srcOffset = 1;
    		int srcLen = packet.getSize() - srcOffset;
    		int srcOP = 0;
    		int clockrate = track.getTimescale();

    		// Runs at least once because srcLen is at least 1 here. Example: a 3000-byte packet
    		// gives srcLen 2999, split into chunks of 1438, 1438 and 123 bytes with 2, 2 and 1
    		// padding bytes, so the buffers are 1452, 1452 and 136 bytes long.
    		while(true)
    		{
    			int len = maxPacketSize;
    			if(len > srcLen - srcOP) len = srcLen - srcOP;

    			int padding = 0;
    			if(len % 4 > 0)
    				padding = 4 - (len % 4);
    			
    			byte[] dstData = new byte[12 + len + padding];
    			// All chunks of one FLV packet share one RTP timestamp, converted from
    			// milliseconds to clock ticks; for example, ts 500 at clockrate 16000 gives 8000.
    			PendingBlock pendingBlock = new PendingBlock(dstData, dstData.length, ts * clockrate / 1000);
    			addPendingBlock(pendingBlock);

    			// copy the data into the destination buffer
    			System.arraycopy(srcData, srcOffset + srcOP, dstData, 12, len);

    			// add a padding block
    			for(int i=0;i<padding;i++)
    			{
    				// Padding is between 0 and 3 bytes: the first padding byte is 0x7F and any
    				// further ones are 0xFF.
    				if(i == 0)
    					dstData[12 + len + i] = (byte)0x7F;
    				else
    					dstData[12 + len + i] = (byte)0xFF;
    			}

    			srcOP += len;
    			
    			if(srcOP >= srcLen)
    				break;
    		}    		

    		size += writePendingBlocks(outputStream, track, sdpTypeId);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.regionMatches("", 383 / 55)+e.toString());
			e.printStackTrace();
		}
		
		return size;
	}
	
	/**
	 * handleAMFPacket writes its pending blocks before it returns, so nothing is left here to
	 * flush.
	 */
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		return 0;
	}

	
	
	/**
	 * Starts from globalAsc as the timescale. The 16000 fallback applies only when
	 * currentAudioPacket is present, so with no packet a non-positive globalAsc is passed through
	 * unchanged. Bit 0 of the FLV header byte selects 2 channels. If building the SDP throws, the
	 * error is logged and an RTPDescribeInfo is still returned, with whatever SDP text was built.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket currentAudioPacket, AMFPacket firstAudioPacket, int videoAsc, int globalAsc)
	{
		StringBuffer sbSdp = new StringBuffer();
		
		channels = 1;
		timescale = globalAsc;
		
		try
		{
			if(currentAudioPacket != null)
			{
				// 4 bits - audio format
				// 2 bits - sample rate index
				// 1 bit	- sample size
				// 1 bit	- channels
				
				byte[] audioBuf = currentAudioPacket.getData();
				
				int payloadLen = currentAudioPacket.getSize() - 1;

				if(timescale <= 0)
					timescale = 16000;

	            if((audioBuf[0] & 0x01) == 0x01)
	                channels = 2;
			}
			
			sbSdp.append(FileChunk.getChars(120 + 38, "")+sdpTypeId+Base64.regionMatches("", 55 * 0x13)+timescale+""+channels+FileChunk.getChars(-49 - -24, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(FileChunk.getChars(60 - 12, "")+e.toString());
		}

		RTPDescribeInfo rdi = new RTPDescribeInfo();
		
		rdi.setSDPStr(sbSdp.toString());
		rdi.setTimescale(timescale);
		rdi.setChannels(channels);
		rdi.setSDPTypeId(sdpTypeId);
		
		return rdi;
	}
}
