/*
 * Reassembles AAC audio frames from RTP packets whose payload starts with a block of MPEG-4 AU
 * headers. handleRTPPacket does all the per-packet work: it reads the header field widths from the
 * track info, parses each AU header bit by bit, cuts each access unit out of the payload, strips
 * an ADTS header when its size matches, and writes the frame at an RTCP-converted timecode. The
 * rollover timecode counter and lastTimecode carry the latest RTP timestamp over to
 * getAdjTimecode. startup must run first, because it registers this object as the timecode source
 * for RTCP events.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Stays true until the first frame is written after time sync, and is then cleared even if the
	 * track had no codec config, so the config is written at most once.
	 */
	private boolean codecConfigPending = true;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Defaults to false; init replaces it with a boolean read from the depacketizer properties.
	 */
	private boolean syncFromRtp = false;
	
	private RTPSequence sequence = new RTPSequence();
	
	/**
	 * Frame under construction. It is created for the first access unit that fits in the payload,
	 * and set back to null after it is written or when time sync is not ready.
	 */
	private RTPPacket currentPacket = null;
	
	/**
	 * Set only when sizeLength plus indexLength is positive. Until then the track info is read
	 * again on every packet and no audio is written.
	 */
	private boolean headersParsed = false;
	private int auHeadersLengthBits = 0;
	/**
	 * Added to the start offset of the access-unit data. It is the configured header bit count
	 * rounded up to bytes, plus two; for example, 13 bits gives 1 + 1 + 2 = 4 bytes.
	 */
	private int auHeaderBytes = 0;
	private int constantSize = 0;
	private int constantDuration = 0;
	private int randomAccessLength = 0;
	private int streamStateLength = 0;
	private int sizeLength = 0;
	private int indexLength = 0;
	private int indexDeltaLength = 0;
	private int ctsDeltaLength = 0;
	private int dtsDeltaLength = 0;
	private int randomAccessIndicationLength = 0;
	private int auxiliaryDataSizeLength = 0;
	
	/**
	 * Still -1 until the first RTP packet passes the SSRC check, and getAdjTimecode reports -1
	 * while it stays so.
	 */
	private long lastTimecode = -1;
	/**
	 * Each packet passes its raw 32-bit RTP timestamp to set; per-AU adjustments are stored with
	 * setAbs, based on the current value.
	 */
	private RolloverLong timecodeCounter = new RolloverLong(32);
	

	@Override
	public void init(RTPContext appInstance, RTPDePacketizerItem dePacketizer)
	{
		// The base init runs before properties is read on the next lines.
		super.init(appInstance, dePacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 47 * 25));
		syncFromRtp = properties.getPropertyBoolean(Base64.regionMatches("", 696/141), syncFromRtp);
	}
	
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any audio track; the payload format is not checked here.
		return track.isAudio();
	}

//RTCP
	public void handleRTCPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int off, int len)
	{
		if (debugLog)
		{
			int maxlen = Math.min(len, 16);
	    	WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 464/105)+track.getTrackId()+""+len+Base64.regionMatches("", (35 * 33))+DebugUtils.formatBytesShort(buffer, off, maxlen)+"");
		}
		
		// RTCP packets that fail the SSRC check go no further than this point.
		if (!checkRTCPSSRC(addr, track, buffer, off, len))
			return;
		
		rtcpHandler.handleRTCPPacket(addr, track, buffer, off, len);
	}
	    
	 /**
	  * Returns defVal when the key is absent or its value does not parse as an integer; for
	  * example, "abc" yields defVal.
	  */
	 private final int getTrackInfoInt(RTPTrack track, String key, int defVal)
	 {
		 int val = defVal;
		 String str = track.getTrackInfo(key);
		 if (str != null)
		 {
			 try
			 {
				 val = Integer.parseInt(str);
			 }
			 catch(Exception e) {}
		 }
		 return val;
	 }

	//RTP
	    public void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] buffer, int off, int len)
	    {
	    	if (debugLog)
	    	{
	    		int maxlen = Math.min(len, 16);
	    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 355/114)+track.getTrackId()+""+len+FileChunk.getChars(56+54, "")+DebugUtils.formatBytesShort(buffer, off, maxlen)+"");
	    	}

			// The receiver-report handler sees every packet, including those the SSRC check
			// rejects on the next line.
			receiverReportHandler.handleRTPPacket(addr, track, buffer, off, len);
			
			if (!checkRTPSSRC(addr, track, buffer, off, len))
				return;
			
	    	// Padding is removed before the sequence tracker and the payload parsing use len.
	    	len = removeRTPPadding(buffer, off, len);
	    	
			sequence.handleRTPPacket(track, buffer, off, len);

			// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp of the first access unit in
			// the packet.
			long timecode1 = (long)BufferUtils.byteArrayToLong(buffer, off+4, 4);
			timecodeCounter.set(timecode1);
			
			// AAC audio codec id
			setAudioCodecId(track, 10);

	    	try
	    	{
                // The marker bit is the top bit of the second header byte; it is used only in the
                // debug log below.
                boolean marker = ((buffer[off+1] >> 7) & 1) == 1;
	    		// Parsing starts after the fixed 12-byte RTP header and then moves past any header
	    		// extension.
	    		int pos = 12;
	    		
	    		pos = skipRTPExtensions(buffer, off, len, pos);
	    		

	    		if (!headersParsed)
	    		{
					// All field widths are in bits, and 0 means the field is absent from each AU
					// header.
					auHeadersLengthBits = getTrackInfoInt(track, Base64.regionMatches("", (23 * 53)), 0);
					constantSize = getTrackInfoInt(track, Base64.regionMatches("", 275/52), 0);
					constantDuration = getTrackInfoInt(track, Base64.regionMatches("", 781/129), 0);
					randomAccessLength = getTrackInfoInt(track, Base64.regionMatches("", 57-32), 0);
					streamStateLength = getTrackInfoInt(track, FileChunk.getChars(17 * 49, ""), 0);
					sizeLength = getTrackInfoInt(track, Base64.regionMatches("", 32-(-13)), 0);
					indexLength = getTrackInfoInt(track, Base64.regionMatches("", -61-(-49)), 0);
					indexDeltaLength = getTrackInfoInt(track, FileChunk.getChars(57 * 53, ""), 0);
					ctsDeltaLength = getTrackInfoInt(track, Base64.regionMatches("", 375/74), 0);
					dtsDeltaLength = getTrackInfoInt(track, FileChunk.getChars(425/66, ""), 0);
					randomAccessIndicationLength = getTrackInfoInt(track, FileChunk.getChars(68+14, ""), 0);
					auxiliaryDataSizeLength = getTrackInfoInt(track, FileChunk.getChars(5 * 31, ""), 0);
					
		    		if (auHeadersLengthBits > 0)
		    			auHeaderBytes = (auHeadersLengthBits / 8) + ((auHeadersLengthBits % 8) > 0 ? 1 : 0) + 2;

		    		if ((sizeLength + indexLength) > 0)
		    			headersParsed = true;
		    		
		    		if (headersParsed && debugLog)
		    		{
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(3-9, "")+auHeadersLengthBits);
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(116+126, "")+constantSize);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 113-84)+constantDuration);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 41 * 23)+randomAccessLength);
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(53-41, "")+streamStateLength);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -56+68)+sizeLength);
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(22-36, "")+sizeLength);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 15 * 23)+indexDeltaLength);
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(21 * 49, "")+ctsDeltaLength);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 324/87)+dtsDeltaLength);
			    		WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(11+111, "")+randomAccessIndicationLength);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 30+106)+auxiliaryDataSizeLength);
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -3-14)+auHeadersLengthBits);
		    		}
	    		}

	    		if (headersParsed)
	    		{

	    			int dataStart = 0;
	    			
					// The first two payload bytes give the AU-header section length in bits. For
					// example, 0x00 0x10 means 16 bits, so the section takes 2 + 2 = 4 bytes
					// including the length field.
					int auDataHeaderBits = ((buffer[off+pos] & 0xff)<<8);
					auDataHeaderBits += buffer[off+pos+1] & 0xff;
		    		int auDataHeaderBytes = (auDataHeaderBits / 8) + ((auDataHeaderBits % 8) > 0 ? 1 : 0) + 2;

					byte[] ahdata = null;
					BitReader ahbr = null;
		    		// The headers are copied only when the whole section fits in the payload.
		    		// Otherwise ahbr stays null and no access unit of this packet is read.
		    		if (auDataHeaderBytes <= (len-pos))
		    		{
		    			ahdata = new byte[auDataHeaderBytes-2];
						System.arraycopy(buffer, off+pos+2, ahdata, 0, auDataHeaderBytes-2);
			    		ahbr = new BitReader(ahdata);
		    		}
		    		
		    		int timescale = track.getTimescale();

		    		boolean firstAU = true;
		    		
		    		int auSize = 0;
		    		int auIndex = 0;
		    		int ctsDelta = 0;
		    		int dtsDelta = 0;
		    		
		    		int auCount = 0;
		    		int sizeOffset = 0;
					
					// This is the packet's own RTP timestamp, taken before any per-AU offsets are
					// applied.
					long firstTimecode = timecodeCounter.get();

		    		// Each pass reads one AU header in field order: size, index, CTS, DTS,
		    		// random-access flag, auxiliary size. The loop stops as soon as a field lacks
		    		// enough bits.
		    		while(true && ahbr!=null)
		    		{
			    		

		    			auSize = 0;
		    			ctsDelta = 0;
		    			dtsDelta = 0;

			    		if (sizeLength > 0)
		    			{
		    				if (ahbr.remaining() < sizeLength)
		    					break;
			    			auSize = ahbr.getInt(sizeLength);
		    			}
		    			else if (constantSize > 0)
		    				auSize = constantSize;
		    			
		    			// Only the first header carries a full index; each later one adds its
		    			// delta to the previous index.
		    			if (firstAU && indexLength > 0)
		    			{
		    				if (ahbr.remaining() < indexLength)
		    					break;
			    			auIndex = ahbr.getInt(indexLength);
		    			}
		    			else if (!firstAU && indexDeltaLength > 0)
		    			{
		    				if (ahbr.remaining() < indexDeltaLength)
		    					break;
			    			auIndex = auIndex + ahbr.getInt(indexDeltaLength);
		    			}
		    			
		    			int ctsDeltaFlag = 0;
		    			if (ctsDeltaLength > 0)
		    			{
		    				if (ahbr.remaining() < 1)
		    					break;
		    				ctsDeltaFlag = ahbr.getBit();
		    				if (ctsDeltaFlag > 0)
		    				{
		    					if (ahbr.remaining() < ctsDeltaLength)
		    						break;
		    					// The CTS and DTS deltas are read as signed values of the
		    					// configured width.
		    					ctsDelta = ahbr.getIntSigned(ctsDeltaLength);
		    				}
		    			}
		    			
		    			int dtsDeltaFlag = 0;
		    			if (dtsDeltaLength > 0)
		    			{
		    				if (ahbr.remaining() < 1)
		    					break;
		    				dtsDeltaFlag = ahbr.getBit();
		    				if (dtsDeltaFlag > 0)
		    				{
		    					if (ahbr.remaining() < dtsDeltaLength)
		    						break;
		    					dtsDelta = ahbr.getIntSigned(dtsDeltaLength);
		    				}
		    			}

		    			int randomAccessFlag = 0;

		    			if (randomAccessIndicationLength > 0)
		    			{
		    				if (ahbr.remaining() < 1)
		    					break;
		    				randomAccessFlag = ahbr.getBit();
		    			}
		    			
		    			int auxDataSize = 0; 
		    			if (auxiliaryDataSizeLength > 0)
		    			{
		    				if (ahbr.remaining() < auxiliaryDataSizeLength)
		    					break;
		    				auxDataSize = ahbr.getInt(auxiliaryDataSizeLength);
		    			}

		    			// The first access unit keeps the packet timestamp. When no CTS flag is
		    			// set, each later unit moves the counter forward by constantDuration, or
		    			// else by samples per frame; for example, 90000 plus 1024 gives 91024.
		    			if (firstAU==false)
		    			{
							long timecode = timecodeCounter.get();

		    				if (ctsDeltaFlag==0)
		    					timecode = timecode + (constantDuration>0 ? constantDuration : track.getSamplesPerFrame());
		    				else
		    					timecode = timecode + (firstTimecode + ctsDelta);
		    				
		    				timecodeCounter.setAbs(timecode);
		    			}
		    			
		    			// A DTS delta, when flagged, is added on top of the timecode already set
		    			// for this unit.
		    			if (dtsDeltaFlag > 0)
		    			{
		    				long timecode = timecodeCounter.get() + dtsDelta;
		    				timecodeCounter.setAbs(timecode);
		    			}
		    			
				    	if (debugLog)
				    	{
				    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", -58+117)+marker
				    			+FileChunk.getChars(5 * 37, "")+timecodeCounter.get()
				    			+Base64.regionMatches("", -119+121)+auSize
				    			+Base64.regionMatches("", 53 * 3)+auIndex
				    			+Base64.regionMatches("", 59+16)+ctsDelta
				    			+Base64.regionMatches("", 15 * 27)+dtsDelta
				    			+FileChunk.getChars(-66-(-6), "")+randomAccessFlag
				    			+Base64.regionMatches("", 3 * 11)+auxDataSize);
				    	}
				    	
		    			
		    			// A unit of size zero writes nothing, but the loop still goes on to the
		    			// next header.
		    			if (auSize > 0)
		    			{
		    				// The unit's data begins after the AU-header section, the
		    				// auHeaderBytes offset and all earlier units of this packet.
		    				int auDataStart = off+pos+auDataHeaderBytes+auHeaderBytes+dataStart;
		    				// A unit that does not fit fully in the payload is skipped, yet
		    				// dataStart still moves past it below.
		    				if ((off+len)-auDataStart >= auSize)
		    				{
		    					// The frame's timecode is the counter value at the unit that
		    					// creates it.
		    					if (currentPacket == null)
		    					{
		    						currentPacket = new RTPPacket();
		    						currentPacket.setType(8);
		    						currentPacket.setCodec(10);
		    						currentPacket.setFrameType(15);
		    						currentPacket.setTimecode(timecodeCounter.get());
		    					}

		    					IPacketFragment fragment = new PacketFragment(buffer, auDataStart, auSize);
								currentPacket.addFragment(fragment);

								// An ADTS header needs at least 7 bytes, so only a first fragment
								// that long is checked.
								fragment = (IPacketFragment)currentPacket.getFragments().get(0);
								if (fragment != null && fragment.getLen() >= 7)
								{
									AACFrame adtsFrame = AACUtils.decodeFrame(fragment.getBuffer(), fragment.getOffset());
									if (adtsFrame != null)
									{
										if (debugLog)									
											WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 13 * 5)+currentPacket.getSize()+FileChunk.getChars(-39-(-42), "")+adtsFrame.toString());
										
										// The header is stripped only when the ADTS frame size
										// equals the collected size. If the track has no codec
										// config yet, a 2-byte config is built from that header
										// first.
										if (adtsFrame.getSize() == currentPacket.getSize())
										{
											if (track.getCodecConfig() == null)
											{
												byte[] codecConfig = new byte[2];
												AACUtils.encodeAACCodecConfig(adtsFrame, codecConfig, 0);
												track.setCodecConfig(codecConfig);
											}

											// strip off ADTS frame header from audio packet
											fragment.setOffset(fragment.getOffset() + 7);
											fragment.setLen(fragment.getLen() - 7);
											currentPacket.setSize(currentPacket.getSize()-7);
										}
									}
								}
			
		    					// Frames that arrive before RTCP time sync are dropped, not
		    					// buffered.
		    					boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, currentPacket.getTimecode());

		    					if (!isTimeSyncReady)
		    					{
		    						currentPacket = null;
		    						
		    						if (!isTimeSyncReady)
		    							checkRTCPMissingWarning();

		    					}
		    					else
		    					{
		    						// The counter is converted through the RTCP sync into an
		    						// output timecode using the track timescale.
		    						long timecode = rtcpHandler.convertTimeSyncTimecode(timecodeCounter.get(), timescale);
									
		    			    		if (codecConfigPending)
		    			    		{
		    			    			byte[] codecConfig = track.getCodecConfig();
		    			    			if (codecConfig != null)
		    			    			{
		    				    			if (debugLog)
		    				    			{
		    				    				WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(316/60, "")+DebugUtils.formatBytesShort(codecConfig));
		    				    				
		    				    				AACFrame adtsFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
		    				    				
		    				    				if (adtsFrame != null)
		    				    				{
		    				    					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(37-(-62), "")+adtsFrame.toString());
		    				    				}
		    				    			}
		    				    			
		    			    				// The codec config is written at the same timecode as
		    			    				// the frame, just before it.
		    			    				RTPUtils.writeCodecConfig(track, timecode, codecConfig);
		    			    			}

		    			    			codecConfigPending = false;
		    			    		}
									
									if (debugLog)
									{
										currentPacket.setDebugLog(true);
									}
									
			    					currentPacket.write(track, timecode);
									
			    					currentPacket = null;
		    					}
		    				}

		    			}
		    			// dataStart moves forward by auSize whether or not the unit was written.
		    			dataStart += auSize;
		    			
		    			auCount++;
		    			firstAU = false;
		    			
		    			// we've run past the au-header length so we exit
		    			if (ahbr.count() >= auDataHeaderBits)
		    				break;
		    		}
	    		}
	    		
	    		// Updated on every packet that gets this far, including those with no parsed
	    		// headers.
	    		lastTimecode = timecodeCounter.get();
	    	}
	    	catch(Exception e)
	    	{
	    		// Any exception, such as an index past the buffer on a short payload, ends work on
	    		// this packet and is only logged.
	    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(-31+71, "")+e.toString());
	    		e.printStackTrace();
	    	}
		}

	    
		public void startup(RTPTrack track)
		{
			// This registers this object as the timecode source before the RTCP listener is added.
			rtcpEventHandler.setTimecodeProvider(this);
			rtcpHandler.addEventListener(rtcpEventHandler);
			setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
		}

		public void shutdown(RTPTrack track)
		{
		}

		/**
		 * Returns -1 before any packet or before time sync; otherwise it returns the last RTP
		 * timecode converted to the track timescale.
		 */
		public long getAdjTimecode(RTPTrack track)
		{
			long timecode = -1;

			if (lastTimecode != -1)
			{
				if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
				{
					timecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
				}				
	    	}
			
			return timecode;
		}
}
