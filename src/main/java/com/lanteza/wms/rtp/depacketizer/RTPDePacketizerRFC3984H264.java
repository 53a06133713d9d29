/*
 * Rebuilds H.264 video frames from RTP payloads, collecting every NAL unit that shares one RTP
 * timestamp into a single RTPPacket. Unless start-code conversion is enabled, each unit gets a
 * 4-byte big-endian length prefix. handleRTPPacket checks the SSRC, strips padding, tracks
 * sequence numbers and the timestamp, and flushes the open frame to sendPacket whenever the
 * timestamp changes. sendPacket holds one frame back so that an earlier timecode arriving later
 * can be retimed. Sequence gaps set waitForFirstEnd, which drops payloads until a new timestamp
 * begins. FU-A fragments spread over several packets share pendingLength and lengthHeader until
 * finishLengthHeader closes the unit.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being built for lastTimestamp; null means the next accepted NAL unit opens a new one
	 * through startPacket.
	 */
	private RTPPacket currentPacket = null;
	private byte[] pendingBytes = null;
	private byte[] scratchBytes = null;
	private Object lock = new Object();
	/**
	 * Timestamp of the last accepted packet; -1 until one is accepted, which makes getAdjTimecode
	 * return -1.
	 */
	private long syncTimestamp = -1;
	private long lastSequence = -1;
	/**
	 * While true, payloads are discarded until the first packet of a new timestamp arrives.
	 */
	private boolean waitForFirstEnd = false;
	private int droppedCount = 0;
	private boolean setupCompleted = false;
	
	/**
	 * Bytes counted so far for the open FU-A unit, including its rebuilt one-byte NAL header.
	 */
	private int pendingLength = 0;
	/**
	 * Five-byte fragment already in the frame: the first four bytes receive pendingLength in
	 * finishLengthHeader, and the fifth holds the NAL header.
	 */
	private byte[] lengthHeader = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	/**
	 * Receives each 32-bit RTP timestamp; its get() value is what frames are keyed and timed by.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last delivered packet, used to pick a midpoint when a later frame carries an
	 * earlier timecode.
	 */
	private long previousTimecode = -1;
	/**
	 * Timestamp of the current frame; -1 before the first packet, so that packet does not count as
	 * the start of a new frame.
	 */
	private long lastTimestamp = -1;
	/**
	 * One-frame delay buffer used by sendPacket.
	 */
	private RTPPacket heldPacket = null;
	/**
	 * Consecutive rejected sequence numbers; reset by every accepted packet.
	 */
	private int lossCount = 0;
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * When true, payloads are appended whole, and sendPacket converts start codes to lengths.
	 */
	private boolean convertStartCodes = false;
	private long maxPacketSize = 0;	// set to 0 to disable size check, default is disabled
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem inputPacketizer)
	{
		super.init(rtpContext, inputPacketizer);
		
		// Both settings keep their field defaults when the property is absent.
		convertStartCodes = properties.getPropertyBoolean(Base64.regionMatches("", 378 / 91), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(FileChunk.getChars(58 + 81, ""), maxPacketSize);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 283 / 68));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Accepts any video track; the payload format is not checked here.
		if (track.isVideo())
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceSocket, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int postDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 1566 / 228) + track.getTrackId() + "" + len + FileChunk.getChars(875 / 192, "") + DebugUtils.formatBytesShort(data, offset, postDataLen) + "");
		}

		if (!checkRTCPSSRC(sourceSocket, track, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sourceSocket, track, data, offset, len);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		// Sticky: once the track reports codec config, later false reports do not reset it.
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();

		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	// writes the accumulated NAL unit length into the pending 4 byte length header
	private final void finishLengthHeader()
	{
		// Example: an FU-A start at len 1412 with nal0Offset 12 sets 1399, and one further
		// same-size fragment adds 1398, giving 2797, which is written as 00 00 0A ED.
		if (lengthHeader != null)
		{
			lengthHeader[0] = (byte)((pendingLength >> 24) & 0xFF);
			lengthHeader[1] = (byte)((pendingLength >> 16) & 0xFF);
			lengthHeader[2] = (byte)((pendingLength >> 8) & 0xFF);
			lengthHeader[3] = (byte)((pendingLength) & 0xFF);
		}
		// Clearing here means a later fragment cannot overwrite a length that is already closed.
		lengthHeader = null;
		pendingLength = 0;
	}
	
	/**
	 * All NAL units with one timestamp land in the single packet created first; frame type is
	 * fixed at 1 whatever the unit types are.
	 */
	private final void startPacket(long timecode)
	{
		// only create the packet for one timecode
		if (currentPacket == null)
		{
			int frameType = 1;

			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(7);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}

		return;
	}

	public static String logTimeContext(RTPTrack track) {
		String tmpStrStreamName = "";
		Date now = new Date();
		// A formatter for the system default zone and locale is fetched on every call.
		FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.getChars(49 - -28, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		// A null track yields a fixed fallback name instead of a stream name.
		if(track == null) {
			tmpStrStreamName = Base64.regionMatches("", 39 * 27);
		} else {
			tmpStrStreamName = track.getStream().getStreamName();		
		}
		
		return tmpStrStreamName + Base64.regionMatches("", 492 / 83) + fastDateFormat.format(now) + FileChunk.getChars(820 / 140, "");	
	}

	public static String logContext(RTPTrack track) {
		String tmpStrStreamName = "";
		
		if(track == null) {
			tmpStrStreamName = FileChunk.getChars(5 * 29, "");
		} else {
			tmpStrStreamName = track.getStream().getStreamName();		
		}
		
		return tmpStrStreamName;	
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceSocket, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int postDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(787 / 184, "") + track.getTrackId() + "" + len + FileChunk.getChars(47 - 26, "") + DebugUtils.formatBytesShort(data, offset, postDataLen) + "");
		}

		// The receiver-report handler sees every packet, including ones the SSRC check then
		// rejects.
		receiverReportHandler.handleRTPPacket(sourceSocket, track, data, offset, len);

		if (!checkRTPSSRC(sourceSocket, track, data, offset, len))
			return;

		// From here len excludes padding, so every later bound uses the shortened length.
		len = removeRTPPadding(data, offset, len);

		sequence.handleRTPPacket(track, data, offset, len);
		// Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimecode);

		boolean marker = false;
		
		setVideoCodecId(track, 7);

		try
		{
			int nal0Offset = 0;
			int flags = (data[offset+1] >>> 7) & 0x01;
			marker = (flags == 1);

			
			boolean firstPacketInFrame = false;
			// rollover is complete
			if (timestamp.get() != lastTimestamp)
			{
				if (currentPacket != null)
				{
					finishLengthHeader();
					
					sendPacket(track, currentPacket, false);
				}

				// only create the packet for one timecode
				currentPacket = null;
				
				firstPacketInFrame = lastTimestamp >= 0;
				
				lastTimestamp = timestamp.get();
			}

			// Example: with maxPacketSize 500000, a frame that reaches 500001 bytes is discarded,
			// and the rest of its timestamp is skipped.
			if(currentPacket != null && maxPacketSize > 0 && currentPacket.getSize() > maxPacketSize) {
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 55 + 7) + logContext(track) + FileChunk.getChars(23 * 21, "") + currentPacket.getSize() + FileChunk.getChars(35 * 27, "") + maxPacketSize);
				finishLengthHeader();
				currentPacket = null;
				// drop the rest of this frame, wait for the first packet of the next frame
				waitForFirstEnd = true;
			}

			
			// Returns the payload start relative to offset, past the fixed 12-byte header and any
			// extensions.
			nal0Offset = skipRTPExtensions(data, offset, len, 12);
			
			// Packets of the same timestamp are counted and discarded while waiting. The first
			// packet of a new timestamp ends the wait, and lastSequence is set one below so the
			// gap check below passes.
			if (waitForFirstEnd && !firstPacketInFrame) {
				droppedCount++;

				currentPacket = null;

				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 43 * 29) + droppedCount);

				return;
			}
			else if (waitForFirstEnd) {
				syncTimestamp = timestamp.get();
				lastSequence = sequence.longValue() - 1;

				waitForFirstEnd = false;
			}

			long nowSequence = sequence.longValue();

			// Example: last 100, now 103 is a forward jump, so the frame is dropped and a resync
			// starts. Now 99 is only ignored, leaving lastSequence unchanged. The 31st consecutive
			// rejection forces a resync in either direction.
			if (lastSequence != -1 && lastSequence + 1 != nowSequence) {
				boolean goodResync = false;
				lossCount++;
				
				if (lossCount > 30) 
				{
					goodResync = true;						

					// wait for the first packet of the next frame
					waitForFirstEnd = true;
					droppedCount = 0;
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 104 + 44) + nowSequence + FileChunk.getChars(-37 + 95, "") + lastSequence + Base64.regionMatches("", 7 * 55) + lossCount);
					}
				}
				// the sequence number is bogus, ignore this packet
				else if (nowSequence <= lastSequence) {
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + FileChunk.getChars(45 - 7, "") + nowSequence + FileChunk.getChars(557 / 80, "") + lastSequence + FileChunk.getChars(26 - 6, "") + lossCount);
					}
					return;
				}
				else {
					goodResync = true;						

					// wait for the first packet of the next frame
					waitForFirstEnd = true;
					droppedCount = 0;
					
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", -11 - 36) + nowSequence + FileChunk.getChars(-4 - -3, "") + lastSequence + FileChunk.getChars(1374 / 224, "") + lossCount);
					}
				}

				// Both resync branches discard the partial frame and adopt the current sequence
				// number; this packet is dropped too.
				if (waitForFirstEnd) {
					currentPacket = null;
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Only accepted packets reach here, so lossCount counts consecutive rejections only.
			syncTimestamp = timestamp.get();
			lastSequence = sequence.longValue();
			lossCount = 0;
			
			if (nal0Offset < len)
			{
				if (convertStartCodes) 
				{
					// use the timecode here to handle timecode rollover at the same time
					startPacket(timestamp.get());
					
					PacketFragment fragment = new PacketFragment(data, offset + nal0Offset, len - nal0Offset);
					currentPacket.addFragment(fragment);
				}
				else 
				{				
					// The low five bits of the first payload byte give the NAL unit type.
					int header0 = data[offset + nal0Offset + 0] & 0x1f;

					// type 30: skip 12 bytes and read the real NAL header
					if (header0 == 30) {
						nal0Offset += 12;
						header0 = data[offset + nal0Offset + 0] & 0x1f;
					}

					// if the NAL unit is type 0->23 then this is an unfragmented unit of data from a single packet
					if (header0 >= 0 && header0 <= 23) // 24 is STAP-A, 28 is FU-A, 29 is FU-B
					{
						// put a 32 bit length in front of the packet before we put the VCL in the packetizer
						int packetLen = (len - nal0Offset);

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 242 / 64) + timestamp.get() + Base64.regionMatches("", -5 - -18) + packetLen);
							
						if (packetLen > 0)
						{
							// use the timecode here to handle timecode rollover at the same time
							startPacket(timestamp.get());

							// finish up the length header
							finishLengthHeader();
							// this will set the pendingLength to zero

							byte[] packetLengthBytes = new byte[4];
							packetLengthBytes[0] = (byte) ((packetLen >> 24) & 0xFF);
							packetLengthBytes[1] = (byte) ((packetLen >> 16) & 0xFF);
							packetLengthBytes[2] = (byte) ((packetLen >> 8) & 0xFF);
							packetLengthBytes[3] = (byte) ((packetLen) & 0xFF);

							PacketFragment fragment = new PacketFragment(packetLengthBytes, 0, packetLengthBytes.length);
							currentPacket.addFragment(fragment);

							fragment = new PacketFragment(data, offset + nal0Offset, len - nal0Offset);
							currentPacket.addFragment(fragment);
						}
					}
					else if (header0 == 24) 	// STAP-A
					{
						// Bytes after the STAP-A header byte; each aggregated unit is a 2-byte
						// size followed by the unit. Example: 00 05 plus 5 bytes, then 00 04 plus
						// 4 bytes, gives 13, and both units are emitted with length prefixes.
						int nalUnitLen = len - nal0Offset - 1;
						int nalUnitHeaderOffset = offset + nal0Offset + 1;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-38 - 27, "") + timestamp.get());

						int nalUnitOffset = 0;
						do
						{
							// get the aggregated NAL unit size
							if ((nalUnitLen - nalUnitOffset) < 2)
							{
								break;
							}
							int spsppsSize = BufferUtils.byteArrayToInt(data, nalUnitHeaderOffset + nalUnitOffset, 2);

							// check the NAL unit size
							if (spsppsSize == 0)
							{
								break;
							}
							nalUnitOffset += 2;
							// A size larger than the remaining bytes pushes nalUnitOffset past the
							// end, so the while condition exits.
							if (spsppsSize <= 0 || spsppsSize > nalUnitLen - nalUnitOffset)
							{
								nalUnitOffset += spsppsSize;
								continue;
							}

							// NAL unit type
							int header2 = data[nalUnitHeaderOffset + nalUnitOffset] & 0x1f;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(34 - 37, "") + timestamp.get() + FileChunk.getChars(367 / 74, "") + spsppsSize);
							// Units of type 1 to 23 other than 14 are kept; the rest are skipped,
							// with the offset still advanced.
							if ((header2 >= 1 && header2 <= 23) && header2 != 14)
							{
								startPacket(timestamp.get());

								// finish up the length header
								finishLengthHeader();
								// this will set the pendingLength to zero

								byte[] packetLengthBytes = new byte[4];
								packetLengthBytes[0] = (byte) ((spsppsSize >> 24) & 0xFF);
								packetLengthBytes[1] = (byte) ((spsppsSize >> 16) & 0xFF);
								packetLengthBytes[2] = (byte) ((spsppsSize >> 8) & 0xFF);
								packetLengthBytes[3] = (byte) ((spsppsSize) & 0xFF);

								PacketFragment fragment = new PacketFragment(packetLengthBytes, 0, packetLengthBytes.length);
								currentPacket.addFragment(fragment);

								fragment = new PacketFragment(data, nalUnitHeaderOffset + nalUnitOffset, spsppsSize);
								currentPacket.addFragment(fragment);
							}

							nalUnitOffset += spsppsSize;
						}
						while (nalUnitOffset < nalUnitLen);
					}
					else if (header0 == 28)
					{
						// len includes the 12 byte header
						int header1Offset = nal0Offset + 1;
						// The FU indicator sits at nal0Offset and the FU header follows; the top
						// bit of the FU header marks the first fragment.
						if (header1Offset < len)
						{
							boolean si = ((data[offset + header1Offset] >> 7) & 1) == 1;

							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 40 - -56) + timestamp.get() + FileChunk.getChars(-3 - 59, "") + si);

							startPacket(timestamp.get());

							// A start fragment opens a new unit whose length is filled in later.
							// Any other fragment only grows pendingLength. The unit closes at the
							// next finishLengthHeader call, from a later unit or the frame flush.
							if (si)
							{
								// finish up the length header
								finishLengthHeader();

								// rebuild the NAL header from the F/NRI bits of the FU indicator and the type of the FU header
								int nal_ref_idc = data[offset + nal0Offset + 0] & 0xff;
								int nal_unit_type = data[offset + header1Offset] & 0xff & 0x1f;

								int header = ((nal_ref_idc & 0xe0) | nal_unit_type);

								lengthHeader = new byte[5];
								pendingLength = len - nal0Offset - 2 + 1;

								lengthHeader[4] = (byte)(header & 0xff);

								PacketFragment fragment = new PacketFragment(lengthHeader, 0, lengthHeader.length);
								currentPacket.addFragment(fragment);
							}
							else
							{
								pendingLength += len - nal0Offset - 2;
							}
							// Payload after the two FU bytes is appended for every fragment.
							PacketFragment fragment = new PacketFragment(data, offset + nal0Offset + 2, len - nal0Offset - 2);
							currentPacket.addFragment(fragment);
						}
					}
					else if (header0 == 25)		// STAP-B
					{
						// STAP-B, MTAP and FU-B payloads are not added to the frame; they only
						// produce a throttled warning.
						if (logThrottle.doLog()) {
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(-11 - 20, ""));
						}
					}
					else if (header0 == 26)		// MTAP-16
					{
						if (logThrottle.doLog()) {
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(819 / 181, ""));
						}
					}
					else if (header0 == 27) 	// MTAP-24 
					{
						if (logThrottle.doLog()) {
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(12 + 97, ""));
						}
					}
					else if (header0 == 29) 	// FU-B
					{
						if (logThrottle.doLog()) {
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(FileChunk.getChars(61 - 13, ""));
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// An exception, such as indexing past a truncated payload, abandons this packet; state
			// already updated above stays changed.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(45 * 51, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// Registers the RTCP listener with this object as its timecode provider.
		waitForFirstEnd = track.isWaitForFirstEnd();

		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Converts the last accepted timestamp with the track timescale once RTCP sync covers it.
		if (syncTimestamp == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
	}
	
	// holds back one packet so an out of order timecode can be adjusted before delivery
	@Override
	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean markerFlag)
	{
		// Conversion runs on the incoming frame before it is held.
		if (convertStartCodes)
			nextPacket.h264StartCodesToLengths();
		
		RTPPacket deliverPacket = null;
		if (heldPacket != null)
		{
			deliverPacket = heldPacket;
			
			long thisTimecode = deliverPacket.getTimecode();
			long nextTimecode = nextPacket.getTimecode();
			
			// next timecode is less than this timecode (out of order packet)
			if (nextTimecode < thisTimecode)
			{
				long adjTimecode = nextTimecode;
				long reorderedTimecode = thisTimecode;
				if (previousTimecode != -1)
					adjTimecode = (previousTimecode + nextTimecode) / 2;
				
				int timescale = track.getTimescale();
				long absNextTimecode = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
				long absThisTimecode = rtcpHandler.convertTimeSyncTimecode(reorderedTimecode, timescale);
				long timeoffset = absThisTimecode - absNextTimecode;
				
				deliverPacket.setTimecode(adjTimecode);
				deliverPacket.setTimeoffset(timeoffset);
			}

		}
		
		// The newest frame is always held, so the last frame is delivered only when a later frame
		// is passed in.
		heldPacket = nextPacket;
		
		if (deliverPacket != null)
		{
			previousTimecode = deliverPacket.getTimecode();
			super.sendPacket(track, deliverPacket, markerFlag);
		}
	}

	
}
