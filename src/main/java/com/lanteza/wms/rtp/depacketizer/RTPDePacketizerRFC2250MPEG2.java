/*
 * Rebuilds MPEG video frames from RTP packets, grouping every packet that shares one RTP timestamp
 * into currentPacket. A packet with a new timestamp closes the buffered frame. Codec configuration
 * is extracted from a frame once and written to the track once, and then each frame goes through
 * formatPacket and is written with its timecode converted through RTCP time sync. For each packet,
 * the MPEG video-specific header and any extension blocks it announces are skipped, its
 * source-format bits set the frame type, and the rest of the payload is appended while time sync
 * is ready.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	
	private RTPPacket currentPacket = null;
	private boolean waitForFirstEnd = false;
	
	/**
	 * Timestamp of the most recent packet, set before its payload is parsed; getAdjTimecode
	 * converts it.
	 */
	private long adjTimecode = -1;
	
	private RTCPEventHandlerGeneric genericRtcpHandler = new RTCPEventHandlerGeneric();
	
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * The frame closed at the first timestamp change is discarded rather than written, and this
	 * flag then clears.
	 */
	private boolean firstPacket = true;
	
	/**
	 * Found once and reused to format every later frame.
	 */
	private byte[] codecConfig = null;
	/**
	 * Keeps the configuration from being written to the track more than once.
	 */
	private boolean codecConfigPending = true;

	private String dumpFilePath = FileChunk.getChars(43 * 15, "");
	/**
	 * When true, init deletes the dump file and the fragments of each written frame are appended
	 * to it.
	 */
	private boolean dumpFrames = false;
	
	public RTPDePacketizerRFC2250MPEG2()
	{
		super();
	}
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem item)
	{
		super.init(rtpContext, item);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(60 + 67, "")); 
		
		// Deleting first means the dump holds only this session's frames; failures are ignored.
		if (dumpFrames)
		{
			try
			{
				File sf = new File(dumpFilePath);
				if (sf.exists())
					sf.delete();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Accepts any video track whose lower-cased sample type starts with the expected prefix; no
	 * payload type is checked.
	 */
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(1170 / 217, "")))
				return true;
				
		}
		
		return false;
	}
	
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21 * 49, "") + String.valueOf(track.getTrackId()) + "" + len + FileChunk.getChars(5 * 21, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
		
		// verify SSRC
		if (!checkRTCPSSRC(address, track, data, offset, len))
			return;
		
		this.rtcpHandler.handleRTCPPacket(address, track, data, offset, len);
	}
	
	/**
	 * The frame type set here is a default that the packet header parse replaces.
	 */
	private final RTPPacket getOrCreatePacket(long ts)
	{
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(11);
			currentPacket.setFrameType(2);
			currentPacket.setTimecode(ts);
		}
		
		return currentPacket;
	}
	
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int logLen = Math.min(len, 16);	// log at most the first 16 bytes
	    	WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(11 - -49, "") + String.valueOf(track.getTrackId()) + "" + len + FileChunk.getChars(-5 - 34, "") + DebugUtils.formatBytesShort(data, offset, logLen) + "");            
		}
		
		receiverReportHandler.handleRTPPacket(address, track, data, offset, len); 
		
	    // verify SSRC
	    if (!checkRTPSSRC(address, track, data, offset, len))
	    	return;				    	
	    
	    // end of the payload without the RTP padding
	    int payloadEnd = removeRTPPadding(data, offset, len);
	    rtpSequence.handleRTPPacket(track, data, offset, payloadEnd);
	    int timescale = track.getTimescale();
	    
	    long recvTimestamp = (BufferUtils.byteArrayToLong(data, offset + 4, 4));
	    this.timestamp.set(recvTimestamp);

	    setVideoCodecId(track, 11);

		long recvTS = this.timestamp.get();
		adjTimecode = recvTS;
		// a new timestamp completes the previous frame
		if (currentPacket != null && currentPacket.getTimecode() != recvTS)
		{
			if (!firstPacket)
			{
				// Uses the closed frame's own timecode, not the new packet's.
				long adjustedTimestamp = rtcpHandler.convertTimeSyncTimecode(currentPacket.getTimecode(), timescale);
				if (codecConfig == null)
				{
					// Extraction is retried at each boundary until it succeeds, and no frame is
					// written before then.
					codecConfig = MPEG2Utils.extractCodecBytes(currentPacket);
					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(11 * 29, "") + configInfo.toString());
					}
				}
	
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					// The configuration goes out at the converted timecode of the frame it was
					// found in, ahead of that frame.
					RTPUtils.writeCodecConfig(track, 11, adjustedTimestamp, codecConfig);
					codecConfigPending = false;
				}
				
				// This runs even when codecConfig is null, but the frame is written only when a
				// configuration exists and formatting succeeded.
				boolean success = MPEG2Utils.formatPacket(currentPacket, codecConfig);
				if (codecConfig != null && success)
				{
					currentPacket.write(track, adjustedTimestamp);
					if (dumpFrames)
					{
						try
						{
							File sf = new File(dumpFilePath);
							RandomAccessFile raf = new RandomAccessFile(sf, FileChunk.getChars(250 / 76, ""));
							// Seeking to the end makes each call append, so frames build up in the
							// file.
							raf.seek(raf.length());

							for (IPacketFragment fragment : currentPacket.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							
							raf.close();
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			
			// The closed frame is released whether or not it was written, and a fresh one starts
			// at the new timestamp.
			firstPacket = false;
			currentPacket = null;
		}		
		
		if (this.currentPacket == null)
			this.currentPacket = getOrCreatePacket(recvTS);

	    int headerLen = 12;
	    try
	    {
	    	int rtpHdrExtLen = skipRTPExtensions(data, offset, payloadEnd, headerLen);
	    	int p = rtpHdrExtLen;
	    		
	    	// MPEG video-specific header: 4 bytes, followed by an optional 4 byte extension
	    	boolean hasExtensionFlag = ((data[offset+p+0] & 4) >> 2) == 1;
	    	p += 1;
	    		
	    	// Each ++p steps one header byte and stops at the payload end, so a packet too short
	    	// for the full 4-byte header adds nothing.
	    	if (++p < payloadEnd)
	    	{
	    		boolean sequenceHeaderCodeFlag = (data[offset+p+0] >> 7 & 1) == 0x01;
	    		boolean sequenceHeaderFlag = (data[offset+p+0] >> 6 & 1) == 0x01;
	    		boolean sequenceErrorFlag = (data[offset+p+0] >> 5 & 1) == 0x01;
	    		boolean extensionFlag = (data[offset+p+0] >> 4 & 1) == 0x01;
	    		boolean copyrightFlag = (data[offset+p+0] >> 3 & 1) == 0x01;
	    		// The low 3 bits of the third header byte choose the frame type below.
	    		int sourceFormat = data[offset+p+0] & 7;
		        	
	    		if (++p < payloadEnd)
	    		{
	    			boolean concealmentFlag = (data[offset+p+0] >> 7 & 1) == 0x01;
	    			int recoveryReferenceFsn = (data[offset+p+0] >> 4) & 7;
	    			boolean needsLastSequenceFlag = (data[offset+p+0] >> 3 & 1) == 0x01;
	    			int temporalReference = data[offset+p+0] & 7;
			    		
	    			if (++p < payloadEnd)
	    			{
	    				if (hasExtensionFlag)
	    				{
	    					// Bit 6 of the extension's first byte announces a timecode block, and
	    					// bit 6 of its fourth byte announces a further 4-byte block.
	    					boolean timecodeFlag = (data[offset+p+0] >> 6 & 1) == 1;
	    					boolean codingExtFlag = (data[offset+p+3] >> 6 & 1) == 1;
	    					p += 4;
			        		
	    					// Running past the payload end while skipping extensions returns
	    					// without adding any data.
	    					if (p >= payloadEnd)
	    						return;
			        		
	    					if (codingExtFlag)
	    					{
	    						p+=4;
				        		
	    						if (p >= payloadEnd)
	    							return;
	    					}
	
	    					if (timecodeFlag)
	    					{
	    						// The length byte counts 4-byte words, so a value of 3 skips 12
	    						// more bytes.
	    						p += (data[offset+p] & 0xff) << 2;
	
	    						if (p >= payloadEnd)
	    							return;
	    					}
	    				}
		
	    				if (this.currentPacket != null)
	    				{
	    					int outFrameType = 2;
	    					// Source format 1 gives frame type 1, 3 or 4 give 3, and anything else
	    					// keeps 2; the frame takes the type of its last parsed packet.
	    					switch(sourceFormat)
	    					{
	    					case 1:
	    						outFrameType = 1;
	    						break;
	    					case 3:
	    					case 4:
	    						outFrameType = 3;
	    						break;
	    					}
		                
	    					this.currentPacket.setFrameType(outFrameType);
	            	
	    					boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, this.currentPacket.getTimecode());
	    					if (!timeSyncReady)
	    					{
	    						if (!timeSyncReady)
	    							checkRTCPMissingWarning();
	    					}
	    					else
	    					{
	    						// Everything after the headers is frame data; an empty remainder
	    						// adds no fragment.
	    						int size = payloadEnd-(p);
	    						if (size > 0)
	    							this.currentPacket.addFragment(new PacketFragment(data, offset+p, size));
	    					}
	    				}
	    			}
	    		}
	    	}
	    }
	    catch(Exception e)
	    {
	    	// An exception, for example from reading extension bytes past the array end, is logged
	    	// and the packet's payload is dropped; fields changed before the failure stay changed.
	    	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 14 - -48) + e.toString());	    	
	    }
	}
	
	/**
	 * Registers the generic RTCP listener with this object as its timecode source, then sets up
	 * the application-level RTCP handler.
	 */
	public void startup(RTPTrack track){
		this.waitForFirstEnd = track.isWaitForFirstEnd();
		
		genericRtcpHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(genericRtcpHandler);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}
	
	/**
	 * Returns -1 until a packet has arrived and time sync is ready for its timestamp.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (adjTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(track, adjTimecode) == true)
			{
				return rtcpHandler.convertTimeSyncTimecode(adjTimecode, track.getTimescale());
			}
		}
		
		return -1;
	}

}
