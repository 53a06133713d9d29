/*
 * Rebuilds video frames for codec id 9 from the RTP packets of a video track whose sample type
 * starts with a fixed prefix. Each packet first passes through the receiver report handler, then
 * the SSRC check, padding removal and sequence tracking. A change of RTP timestamp sends the frame
 * collected so far and starts a new one. A two-byte payload header is decoded for flags and a skip
 * length. The remaining bytes are appended as a fragment, but only once RTCP time sync is ready
 * for the frame's timecode. The frame type comes from a header decoded from the first payload of
 * each frame, and if no keyframe appears within keyframeTimeoutFrames frames, every
 * forcedKeyframeInterval-th frame after that is marked as a keyframe.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer,
        IRTPTimecodeProvider
{

    private RTPSequence sequenceTracker = new RTPSequence();

    /**
     * Frame for the current RTP timestamp; it is flushed only when a packet with a different
     * timestamp arrives.
     */
    private RTPPacket pendingPacket = null;

    private byte[] frameBuffer = null;

    private BitWriter bitWriter = null;

    private long lastTimecode = -1;

    private int frameCountSinceKey = 0;

    private int groupCount = 0;

    private H263Frame currentFrame = null;

    private byte[] lastHeader = null;

    private byte[] lastPayload = null;

    private Object lock = new Object();

    /**
     * Overwritten with every packet's timestamp, and read by getAdjTimecode.
     */
    private long keyframeTimecode = -1;

    private long keyframeSequence = -1;

    private boolean waitingForKeyframe = false;

    private int groupIndex = 0;

    private boolean flagP = false;

    private int countQ = 0;

    private byte[] extraBuffer = null;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    private RolloverLong timestamp = new RolloverLong(32);

    private boolean flagU = false;

    private long lastTimestamp = -1;

    private RTPPacket spareRTPPacket = null;

    private boolean started = true;

    /**
     * Allocated in init; it is appended as a fragment whenever the prepend flag is set, so init
     * must run before packets.
     */
    private byte[] payloadHeader = null;

    /**
     * Count of frames sent, and the index compared against the keyframe timeout.
     */
    private long frameCounter = 0;

    /**
     * frameCounter value of the last frame decoded as type 1, or -1 if there has been none.
     */
    private long lastKeyframeFrame = -1;

    /**
     * Latches once the timeout passes with no keyframe; it is never cleared, even if a real
     * keyframe arrives later.
     */
    private boolean forceKeyframe = false;

    private int keyframeTimeoutFrames = 300;

    /**
     * With the defaults, forced keyframes fall on frames 300, 348, 396 and so on.
     */
    private int forcedKeyframeInterval = 48;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        super.init(rtpContext, dePacketizerItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(68 + 15, ""));

        payloadHeader = new byte[2];
    }

    public boolean canHandle(RTPTrack track)
    {
        if (track.isVideo())
        {
            String sampleType = track.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(59 * 45, "")))
            {
                return true;
            }
        }
        return false;
    }

    public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int ptr, int length)
    {
        if (debugLog)
        {
            int len = Math.min(length, 16);

            WMSLoggerFactory.getLogger(null).debug(
                    Base64.regionMatches("", 18 - -33) + track.getTrackId() + "" + length
                            + Base64.regionMatches("", 1327 / 196) + DebugUtils.formatBytesShort(buffer, ptr, len) + "");
        }

        if (!checkRTCPSSRC(address, track, buffer, ptr, length))
            return;

        rtcpHandler.handleRTCPPacket(address, track, buffer, ptr, length);
    };

    /**
     * New frames default to type 2 until a payload header is decoded.
     */
    private final RTPPacket getOrCreatePendingPacket(long timecode)
    {
        if (pendingPacket == null)
        {
            pendingPacket = new RTPPacket();
            pendingPacket.setType(9);
            pendingPacket.setCodec(9);
            pendingPacket.setFrameType(2);
            pendingPacket.setTimecode(timecode);
        }
        return pendingPacket;
    }

    public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int ptr, int length)
    {
        if (debugLog)
        {
            int len = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(
                    FileChunk.getChars(15 + 80, "") + track.getTrackId() + "" + length
                            + FileChunk.getChars(1139 / 214, "") + DebugUtils.formatBytesShort(buffer, ptr, len) + "");
        }

        receiverReportHandler.handleRTPPacket(address, track, buffer, ptr, length);

        if (!checkRTPSSRC(address, track, buffer, ptr, length))
            return;

        length = removeRTPPadding(buffer, ptr, length);

        sequenceTracker.handleRTPPacket(track, buffer, ptr, length);

        long rtpTs = BufferUtils.byteArrayToLong(buffer, ptr + 4, 4);
        timestamp.set(rtpTs);

        track.getTimescale();

        setVideoCodecId(track, 9);

        long timecode = timestamp.get();
        keyframeTimecode = timecode;

        // a new RTP timestamp starts a new frame: flush the one collected so far
        if (pendingPacket != null && pendingPacket.getTimecode() != timecode)
        {
            sendPacket(track, pendingPacket, false);
            frameCounter++;
            pendingPacket = null;
        }

        // After the flush above, this creates a frame stamped with the current packet's timecode.
        if (pendingPacket == null)
            pendingPacket = getOrCreatePendingPacket(timecode);

        try
        {
            int hdrPos = skipRTPExtensions(buffer, ptr, length, 12);

            int filePos = 0;

            // Flags sit in the low three bits of the first payload-header byte.
            boolean errFlag = (buffer[ptr + hdrPos + filePos] >> 1 & 0x01) == 0x01; // 1 bit
            boolean prependHeader = (buffer[ptr + hdrPos + filePos] >> 2 & 0x01) == 0x01; // 1 bit
            int eBit = buffer[ptr + hdrPos + filePos] & 0x01; // 1 bit
            filePos++;

            // Skip length is six bits: the first byte's low bit becomes bit 5, above the top five
            // bits of the second byte. E.g. low bit 1 and second byte 0x18 give 32 + 3 = 35 bytes.
            int mbapLen = (eBit << 5) + (buffer[ptr + hdrPos + filePos] >> 3 & 0x1f);
            int lastMbap = buffer[ptr + hdrPos + filePos] & 0x07;
            filePos++;

            // The error flag adds one more header byte to skip.
            if (errFlag)
                filePos++;

            if (pendingPacket != null)
            {
                boolean sync = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());

                // Without time sync for the frame's timecode, this packet's payload is dropped and
                // a missing-RTCP warning may be raised.
                if (!sync)
                {
                    if (!sync)
                        checkRTCPMissingWarning();
                    return;
                }

                if (mbapLen > 0)
                    filePos += mbapLen;

                // Measured before any prepended fragment is added, so it tells whether this packet
                // begins the frame's data.
                boolean payloadStart = pendingPacket.getSize() <= 0;

                if (prependHeader)
                {
                    pendingPacket.addFragment(new PacketFragment(payloadHeader));
                }

                int payloadLen = length - (hdrPos + filePos);

                if (payloadLen > 0)
                {
                    // The frame type is decoded only from a frame's first payload of at least five
                    // bytes; a null decode keeps type 2.
                    if (payloadStart && payloadLen >= 5)
                    {
                        int frameType = 2;

                        H263Frame frameHeader = H263Utils.decodeH263Header(buffer, ptr + hdrPos + filePos, payloadLen);
                        if (frameHeader != null)
                        {
                            frameType = frameHeader.frameType;
                        }

                        if (frameType == 1)
                        {
                            lastKeyframeFrame = frameCounter;
                        }

                        // no keyframe seen after the timeout: start marking frames as keyframes periodically
                        if (lastKeyframeFrame < 0 && frameCounter == keyframeTimeoutFrames)
                        {
                            WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches("", 645 / 197) + keyframeTimeoutFrames);
                            forceKeyframe = true;
                        }

                        // E.g. frameCounter 348: (348 - 300) % 48 == 0, so that frame is marked as
                        // a keyframe.
                        if (forceKeyframe && ((frameCounter - keyframeTimeoutFrames) % forcedKeyframeInterval) == 0)
                        {
                            frameType = 1;
                        }

                        pendingPacket.setFrameType(frameType);
                    }

                    pendingPacket.addFragment(new PacketFragment(buffer, ptr + hdrPos + filePos, payloadLen));
                }
            }
        }
        catch (Exception e)
        {
            // A failure is logged, and the rest of this packet's payload is lost while the pending
            // frame stays open.
            WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(788 / 250, "") + e.toString());
        }
    }

    public void startup(RTPTrack track)
    {
        waitingForKeyframe = track.isWaitForFirstEnd();

        rtcpEventHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
    }

    public void shutdown(RTPTrack track)
    {
    }

    public long getAdjTimecode(RTPTrack track)
    {
        // Returns -1 until time sync is ready for the latest timestamp; otherwise the timestamp is
        // converted into the track's timescale.
        if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
            return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
        return -1;
    }
}
