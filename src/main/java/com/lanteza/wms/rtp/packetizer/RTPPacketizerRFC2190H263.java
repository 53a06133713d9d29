/*
 * Splits each incoming video AMF packet whose codec id is 9 into RTP-sized blocks and sends them,
 * and builds the SDP description for the track. handleAMFPacket sends RTCP first, then queues one
 * block per fragment through addPendingBlock and writes them all at once with writePendingBlocks,
 * so no data is held between calls.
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

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
  /**
   * Limits the 2-byte payload header plus fragment data of each block; the 12-byte RTP header
   * comes on top of this.
   */
  protected int maxPacketSize = 1438;
  protected List<PacketFragment> pendingFragments;
  protected boolean isBalanced = true;

  public RTPPacketizerRFC2190H263()
  {
    this.pendingFragments = new ArrayList<PacketFragment>();

    this.sdpTypeId = 96;
  }

  public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long absTS)
  {
    int dataSent = 0;

    // RTCP goes out ahead of the media blocks for every packet, whatever its codec, and its byte
    // count is added to the total.
    dataSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, absTS);
    
    try
    {
      if (packet.getSize() >= 2)
      {
        int cd = packet.getFirstByte();
        packet.getSecondByte();
        
        int vc = FLVUtils.getVideoCodec(cd);
        if (vc == 9)
        {
          byte data[] = packet.getData();
          // Payload starts after three leading bytes; a 3000-byte packet gives len 2997, cut with
          // maxLen 1436 into fragments of 1436, 1436 and 125 bytes.
          int offset = 3;
          int len = packet.getSize() - offset;
          // first fragment is flagged with 0x04, later fragments with 0x00
          byte pbframeBit=0x04;
          int maxLen = maxPacketSize-2;
          int offset2=0; 
          int ts = track.getTimescale();
          do
          {
            int plen = len-offset2;
            if (plen>maxLen)
                plen = maxLen;

            // 12 byte RTP header + 2 byte payload header
            int size = 12+2+plen;
            
            byte[] pendingBlock = new byte[size];
            
            // Every fragment shares one timestamp, absTS in milliseconds scaled to track units:
            // 2000 ms at 90000 gives 180000.
            PendingBlock newPending = new PendingBlock(pendingBlock, size, (absTS*ts)/1000);
            addPendingBlock(newPending);
            
            pendingBlock[12] = pbframeBit;
            System.arraycopy(data, offset+offset2, pendingBlock, 12+2, plen);
            
            offset2+=plen;
            // A zero-length payload still yields one block holding only headers.
            if (offset2>=len)
                break;
            pbframeBit=0x00;
          }while(true);

          // send media packet
          dataSent += writePendingBlocks(outputStream, track, this.sdpTypeId);
        }
      }
    }
    catch (Exception ex)
    {
      // On failure the bytes counted so far, RTCP included, are still returned.
      WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(126 + 26, "") + ex.toString());
      ex.printStackTrace();
    }
 
    return dataSent;
  }
  
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Nothing is buffered between calls, so there is nothing to flush.
		return 0;
	}

	
	
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket firstVideoPacket, int startTime, int timeScale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		if (timeScale<=0)
			timeScale = 90000;

		try
		{
		    // If building the SDP text throws, nothing is appended and the description carries an
		    // empty SDP string, though its timescale and payload type are still set.
		    sdpStr.append(Base64.regionMatches("", 871 / 212)+sdpTypeId
		                  +FileChunk.getChars(-16 - -26, "")+timeScale
		                  +Base64.regionMatches("", 46 - 16));
		}
		catch (Exception ex)
		{
		    WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(FileChunk.getChars(1279 / 217, "") + ex.toString());
		}

		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(timeScale);
		info.setSDPTypeId(this.sdpTypeId);

		return info;
	}
}
