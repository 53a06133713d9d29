/*
 * Splits each audio AMF packet whose codec id is 2 into RTP-sized blocks, each carrying a 4-byte
 * header with the fragment's byte offset, and builds the SDP description for the track.
 * handleAMFPacket sends RTCP first, then queues blocks through addPendingBlock and writes them all
 * at once with writePendingBlocks. getDescribeInfo parses the first audio frame header to fill the
 * timescale and channels fields, which it then returns in the description.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
  /**
   * Each block's data is limited to this size minus the 4-byte header, 1356 bytes; the 12-byte RTP
   * header comes on top.
   */
  protected int maxPacketSize = 1360;
  protected List<PacketFragment> pendingFragments;
  protected int timescale = -1;
  protected int channels = -1;

  public RTPPacketizerRFC2250MP3()
  {
    this.pendingFragments = new ArrayList<PacketFragment>();

    this.sdpTypeId = 14;
  }

  public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack track, AMFPacket packet, long absTS)
  {
    int dataSent = 0;
   
    dataSent += rtcpSender.sendRTCP(outputStream, this, stream, track, packet, absTS);
    
    try
    {
      if (packet.getSize() >= 2)
      { 
			int cd = packet.getFirstByte();
			int af = FLVUtils.getAudioCodec(cd);
			if (af == 2)
			{
				byte data[] = packet.getData();
				// Payload starts after the packet's first byte; a 3001-byte packet gives len 3000,
				// sent as 1356, 1356 and 288 bytes at offsets 0, 1356 and 2712.
				int offset = 1;
				int len = packet.getSize() - offset;
				int maxLen = maxPacketSize - 4;
				int offset2 = 0;
				int ts = track.getTimescale();
				do
				{
					int plen = len - offset2;
					if (plen > maxLen)
						plen = maxLen;

					// 12 byte RTP header + 4 byte MPEG audio header
					int size = 12 + 4 + plen;

					byte[] pendingBlock = new byte[size];

					// All fragments share one timestamp, absTS in milliseconds scaled by the track
					// timescale: 1000 ms at 44100 gives 44100.
					PendingBlock newPending = new PendingBlock(pendingBlock, size, (absTS * ts) / 1000);
					addPendingBlock(newPending);

					// fragment offset goes into bytes 2-3 of the MPEG audio header
					BufferUtils.intToByteArray(offset2, pendingBlock, 12 + 2, 2);
					System.arraycopy(data, offset + offset2, pendingBlock, 12 + 4, plen);

					offset2 += plen;
					if (offset2 >= len)
						break;
				} while (true);

				// send media packet
				dataSent += writePendingBlocks(outputStream, track, this.sdpTypeId);
			}
      }
    }
    catch (Exception ex)
    {
      WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(857 / 124, "") + ex.toString());
      ex.printStackTrace();
    }

    return dataSent;
  }
	
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack track)
	{
		// Each handleAMFPacket call writes its blocks before returning, so nothing is left to
		// flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket metaDataPacket, AMFPacket firstAudioPacket, int startTime, int timescale)
	{
		StringBuffer sdpStr = new StringBuffer();
		
		channels = 0;
		// The caller's timescale is kept when positive; otherwise it is taken from the frame
		// header below.
		this.timescale = timescale;
		
  	  try
  	  {
  		  if (firstAudioPacket!=null)
  		  {
			  byte data[] = firstAudioPacket.getData();
			  int offset = 1;
			  int len = firstAudioPacket.getSize() - offset;
			
			  byte[] headerBuffer = new byte[4];
			  // The four bytes after the first byte are parsed as a frame header; syncHeader
			  // returning 0 means no header was found, leaving channels at 0 and the timescale as
			  // given.
			  System.arraycopy(data, offset, headerBuffer, 0, headerBuffer.length);
			  MP3HeaderData headerData = new MP3HeaderData();
			  int res = MP3BufferedDecoder.syncHeader((byte) 0x00, headerBuffer, headerData);
			  if (res != 0)
			  {
				MP3BufferedDecoder.decodeHeader(res, 0, headerData);
				
				if (this.timescale <= 0)
					this.timescale = MP3BufferedDecoder.frequency(headerData);

				channels = 0;
				// Modes 0 to 2 map to two channels and mode 3 to one; any other value leaves
				// channels at 0.
				switch (headerData.h_mode)
				{
				case 0:
					channels = 2;
				    break;
				case 1:
					channels = 2;
				    break;
				case 2:
					channels = 2;
				    break;
				case 3:
					channels = 1;
				    break;
				default:
				    break;
				}
			}
  		  }
  	
		  // If parsing or formatting throws, for example on a first packet shorter than five
		  // bytes, only a log entry is written and the SDP string stays empty.
		  sdpStr.append(Base64.regionMatches("", 53 - 63)+sdpTypeId+FileChunk.getChars(43 * 43, "")
		                +this.timescale+""+channels+FileChunk.getChars(2 + 19, ""));
  	  }
  	  catch (Exception ex)
  	  {
        WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(FileChunk.getChars(55 * 17, "") + ex.toString());
  	  }

		// The description reports whatever the fields hold, so a null first packet yields 0
		// channels and the caller's timescale.
		RTPDescribeInfo info = new RTPDescribeInfo();
		info.setSDPStr(sdpStr.toString());
		info.setTimescale(this.timescale);
		info.setChannels(channels);
		info.setSDPTypeId(sdpTypeId);

		return info;
	}
}
