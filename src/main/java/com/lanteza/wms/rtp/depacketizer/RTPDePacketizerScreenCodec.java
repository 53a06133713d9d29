/*
 * Rebuilds frames of a screen video stream from RTP payloads that begin with a two-byte header.
 * The first header byte carries keyframe, end-of-frame, frame-type and version bits. After the
 * first packet or any sequence gap, payloads are discarded until a keyframe packet arrives. The
 * rest of each payload is then appended to the current RTPPacket. On the end-of-frame bit, the
 * frame is written with an absolute timecode if RTCP time sync is ready, and dropped if not.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private long syncTimestamp = -1;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean waitForFirstEnd = false;
	private RTPPacket currentPacket = null;
	private long lastSequence = -1;
	/**
	 * Starts true, so the stream waits for a keyframe before anything is collected.
	 */
	private boolean needResync = true;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem inputPacketizer)
	{
		super.init(rtpContext, inputPacketizer);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 491 / 78));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			// Only video tracks whose lower-cased sample type starts with the expected prefix are
			// accepted.
			if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(-48 - -31, "")))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceSocket, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int postDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 61 * 37) + track.getTrackId() + "" + len + FileChunk.getChars(57 * 55, "") + DebugUtils.formatBytesShort(data, offset, postDataLen) + "");
		}

		if (!checkRTCPSSRC(sourceSocket, track, data, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(sourceSocket, track, data, offset, len);
	}

	private final void clearPacket() {
		currentPacket = null;
	}
	
	/**
	 * Version 0 maps to codec 3 and any other version to 6. Codec, frame type and timecode come
	 * from the first packet of the frame only.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int codecVersion, int frameType) {
		// only create the packet for one timecode
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(9);
			currentPacket.setCodec(codecVersion==0 ? 3 : 6);
			currentPacket.setFrameType(frameType);
			currentPacket.setTimecode(timecode);
		}

		return currentPacket;
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceSocket, RTPTrack track, byte[] data, int offset, int len)
	{
		if (debugLog)
		{
			int postDataLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 * 55, "") + track.getTrackId() + "" + len + FileChunk.getChars(-29 - -39, "") + DebugUtils.formatBytesShort(data, offset, postDataLen) + "");
		}

		receiverReportHandler.handleRTPPacket(sourceSocket, track, data, offset, len);

		if (!checkRTPSSRC(sourceSocket, track, data, offset, len))
			return;

		len = removeRTPPadding(data, offset, len);

		sequence.handleRTPPacket(track, data, offset, len);
		long rtpTimecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestamp.set(rtpTimecode);
		int keyFrame = 0;
		boolean markerFlag = false;

		int timescale = track.getTimescale();

		try
		{
			int nal0Offset = skipRTPExtensions(data, offset, len, 12);

			// Example: first byte 0x68 gives keyframe 1, end-of-frame true, frame type 1 and
			// version 0, so codec 3.
			keyFrame = (data[offset + nal0Offset + 0] & 0x40) == 0x40 ? 1 : 0;
			markerFlag = (data[offset + nal0Offset + 0] & 0x20) == 0x20 ? true : false;
			int debugText = (data[offset + nal0Offset + 0] >> 3) & 3;
			int screenVersion = (data[offset + nal0Offset + 0] >> 1) & 3;
			// Both header bytes are skipped; the second is not read.
			nal0Offset += 2;

			setVideoCodecId(track, screenVersion==0 ? 3 : 6);

			RTPPacket packet = null;
		
			// A keyframe packet clears the resync at once, so even the packet right after a gap
			// can start a frame. Non-key packets keep being dropped until a keyframe arrives.
			if (lastSequence == -1 || ((lastSequence + 1) != sequence.longValue())) {
				needResync = true;
			}
			
			if (needResync && keyFrame == 1) {
				needResync = false;
			}
			
			if (needResync) {
				clearPacket();
			}
			else {
				packet = getOrCreatePacket(timestamp.get(), screenVersion, debugText);

				PacketFragment fragment = new PacketFragment(data, offset + nal0Offset, len - nal0Offset);
				packet.addFragment(fragment);
			}

			if (packet != null && markerFlag) 
			{
				// The end-of-frame bit completes the frame; without time sync it is discarded and
				// a missing-RTCP warning check runs.
				boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!timeSyncReady) 
				{
					clearPacket();
					// check to see if RTCP is missing time sync
					if (!timeSyncReady)
						checkRTCPMissingWarning();
				}
				else 
				{
					long absTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
					if (debugLog) {
						packet.setDebugLog(true);
					}
					packet.write(track, absTimecode);
	
					clearPacket();
				}
			}

			// Updated for every parsed packet, dropped ones included, so a gap is flagged only
			// once.
			lastSequence = sequence.longValue();
			syncTimestamp = timestamp.get();

		}
		catch (Exception e)
		{
			// When an exception is thrown, lastSequence is not updated, so the next packet is seen
			// as a gap.
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-48 - -11, "") + e.toString());
		}
	}

	public void startup(RTPTrack track)
	{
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
		// Returns -1 until a packet has been parsed and RTCP sync covers its timestamp.
		if (syncTimestamp == -1 || !rtcpHandler.isTimeSyncReady(track, syncTimestamp))
			return -1;
		return rtcpHandler.convertTimeSyncTimecode(syncTimestamp, track.getTimescale());
	}
}
