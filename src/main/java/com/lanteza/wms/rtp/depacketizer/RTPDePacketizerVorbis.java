/*
 * Turns the RTP packets of one Vorbis-typed audio track into whole output packets for sendPacket.
 * Each accepted packet's payload, minus its first byte, is added as a fragment to a pending
 * packet, and the packet is flushed when the RTP marker bit is set. Sequence numbers are checked
 * for gaps: a late packet is dropped, while a forward jump or a run of more than 30 gaps switches
 * to a waiting state that discards packets up to the next marked one. The RTP timestamp of the
 * last accepted packet becomes the anchor that getAdjTimecode converts through the RTCP handler.
 * startup sets the waiting state and registers the RTCP timecode listener, so it runs before
 * packets arrive.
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

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

    /**
     * Fed every packet that passes the SSRC check; its longValue is compared with
     * lastSequenceNumber to find gaps.
     */
    private RTPSequence sequence = new RTPSequence();

    /**
     * Output packet being assembled from fragments; created lazily by ensurePacket and cleared
     * after a send or on resync.
     */
    private RTPPacket currentPacket = null;

    private byte[] pendingBytes = null;
    private byte[] pendingHeader = null;

    private Object lock = new Object();

    /**
     * Timestamp of the last accepted packet; -1 until one is accepted, and getAdjTimecode returns
     * -1 while it is -1.
     */
    private long anchorTimestamp = -1;
    /**
     * -1 means no reference yet, so the first packet is never treated as a gap.
     */
    private long lastSequenceNumber = -1;

    /**
     * While true, each packet is counted and discarded until one carries the marker bit.
     */
    private boolean waitingForFirstEnd = false;

    private int frameCount = 0;

    private boolean unusedFlag = false;
    private int unusedCounter = 0;

    private byte[] buffer = null;

    private RTCPEventHandlerGeneric timecodeHandler = new RTCPEventHandlerGeneric();
    /**
     * Receives each packet's 32-bit RTP timestamp; its get value becomes both the packet timecode
     * and the anchor.
     */
    private RolloverLong rolloverTimestamp = new RolloverLong(32);
    private boolean discontinuityFlag = false;
    private long lastTimestamp = -1;

    private long syncTimestamp = -1;

    private RTPPacket pendingPacket = null;
    private int outOfOrderCount = 0;

    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

    public static final int FLAGS_ISFIRST = 0x80;
    public static final int FLAGS_ISLAST = 0x40;
    public static final int FLAGS_ISKEY = 0x01;

    public RTPDePacketizerVorbis()
    {
        super();
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        super.init(rtpContext, dePacketizerItem);

        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 20 - -57));
    }

    /**
     * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a null
     * sample type is rejected.
     */
    public boolean canHandle(RTPTrack rtpTrack)
    {
        if (rtpTrack.isAudio())
        {
            String sampleType = rtpTrack.getSampleType();
            if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(9 - 57, "")))
                return true;
        }

        return false;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        if (debugLog)
        {
            int dumpSize = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(54 - 26, "") + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(36 + 102, "") + DebugUtils.formatBytesShort(data, offset, dumpSize) + "");
        }

        // RTCP packets that fail the SSRC check never reach rtcpHandler, which also drives the
        // timecode listener added in startup.
        if (!checkRTCPSSRC(remoteAddress, rtpTrack, data, offset, length))
            return;

        rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, length);
    }

    /**
     * Creates a packet only when none is pending, so fragments from several RTP packets collect
     * into one whose timecode comes from the first.
     */
    private final void ensurePacket(long timecode)
    {
        if (currentPacket == null)
        {
            currentPacket = new RTPPacket();
            currentPacket.setType(8);
            currentPacket.setCodec(9);
            currentPacket.setTimecode(timecode);
        }
    }

    /**
     * Builds a log prefix from the stream name, or a fixed text when the track is null, plus the
     * current time in the default zone and locale.
     */
    public static String logTimeContext(RTPTrack rtpTrack)
    {
        String logStrTweak = "";

        Date now = new Date();
        FastDateFormat fdf = FastDateFormat.getInstance(FileChunk.getChars(-57 - 10, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

        String context = rtpTrack == null ? FileChunk.getChars(12 + 84, "") : rtpTrack.getStream().getStreamName();
        return context + FileChunk.getChars(271 / 71, "") + fdf.format(now) + FileChunk.getChars(577 / 192, "");
    }


    public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        if (debugLog)
        {
            int dumpSize = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 391 / 58) + rtpTrack.getTrackId() + "" + length + FileChunk.getChars(127 + 108, "") + DebugUtils.formatBytesShort(data, offset, dumpSize) + "");
        }

        // Runs before the SSRC check, so receiver statistics also count packets rejected below.
        receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, data, offset, length);

        if (!checkRTPSSRC(remoteAddress, rtpTrack, data, offset, length))
            return;

        // Padding is stripped first so every later length check excludes RTP padding bytes.
        length = removeRTPPadding(data, offset, length);

        sequence.handleRTPPacket(rtpTrack, data, offset, length);

        // Set the timecode for this packet
        long timecode = BufferUtils.byteArrayToLong(data, offset + 4, 4);
        // Set before any drop decision, so even discarded packets advance the rollover value.
        rolloverTimestamp.set(timecode);

        setAudioCodecId(rtpTrack, 9);

        try
        {
            int cursor;
            // Starts at 12, the fixed RTP header size, and moves past any header extension.
            cursor = skipRTPExtensions(data, offset, length, 12);

            // Bit 7 of header byte 1 is the RTP marker bit; the sign-extended byte still works,
            // e.g. 0x80 gives -128 >> 7 = -1, and -1 & 1 = 1.
            int frameType = data[offset + 1];
            boolean end = ((frameType >> 7) & 1) == 1;

            // Marked packet ends the wait: its timestamp and sequence become the reference, so the
            // next packet is checked for contiguity against it.
            if (waitingForFirstEnd)
            {
                if (end)
                {
                    anchorTimestamp = rolloverTimestamp.get();
                    lastSequenceNumber = sequence.longValue();
                    waitingForFirstEnd = false;
                }

                frameCount++;
                currentPacket = null;

                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", 59 * 7) + frameCount);

                return;
            }


            // Holds the current sequence, not a difference; with last 100, current 101 passes, 103
            // is a forward gap, and 99 is late.
            long diff = sequence.longValue();
            if (lastSequenceNumber != -1 && (lastSequenceNumber + 1) != diff)
            {
                outOfOrderCount++;

                // Were receiving a string of out of order packets.  Lets just refresh so we don't lockup
                if (outOfOrderCount > 30)
                {
                    if (debugLog)
                        WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", -12 - -11) + diff + FileChunk.getChars(42 - 22, "") + lastSequenceNumber + Base64.regionMatches("", 89 + 8) + outOfOrderCount);

                    waitingForFirstEnd = true;
                    frameCount = 0;
                }
                else
                {
                    // A forward jump means fragments of the current frame may be missing, so
                    // resync at the next marked packet.
                    if (diff > lastSequenceNumber)
                    {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", 48 + 121) + diff + Base64.regionMatches("", 455 / 106) + lastSequenceNumber + FileChunk.getChars(97 - 27, "") + outOfOrderCount);

                        waitingForFirstEnd = true;
                        frameCount = 0;
                    }
                    else
                    {
                        if (debugLog)
                            WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches("", -31 - -54) + diff + FileChunk.getChars(17 - 24, "") + lastSequenceNumber + FileChunk.getChars(47 * 59, "") + outOfOrderCount);

                        // A late packet is dropped without touching the reference or the
                        // out-of-order count.
                        return;
                    }
                }

                // Both resync cases drop the partial packet and take this sequence as the
                // reference.
                if (waitingForFirstEnd)
                {
                    currentPacket = null;
                    lastSequenceNumber = sequence.longValue();
                    return;
                }
            }

            // Reached only by a contiguous or first packet; resetting the counter means only
            // consecutive gaps can reach the limit of 30.
            anchorTimestamp = rolloverTimestamp.get();
            lastSequenceNumber = sequence.longValue();
            outOfOrderCount = 0;

            // The first payload byte is stepped over; a payload of one byte or less adds no
            // fragment and, even when marked, does not flush.
            if (cursor < length)
            {
                int nalUnitType = data[offset + cursor];
                cursor++;
                if (cursor < length)
                {
                    ensurePacket(rolloverTimestamp.get());
                    PacketFragment fragment = new PacketFragment(data, offset + cursor, length - cursor);
                    currentPacket.addFragment(fragment);
                    // The marker bit closes the frame: all collected fragments go out as one
                    // packet and the next packet starts a new one.
                    if (end)
                    {
                        if (currentPacket != null)
                            sendPacket(rtpTrack, currentPacket, false);
                        currentPacket = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(FileChunk.getChars(1152 / 239, "") + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Must run before packets arrive: sets the initial waiting state from the track and registers
     * this object as timecode provider on the RTCP handler.
     */
    public void startup(RTPTrack rtpTrack)
    {
        waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();
        timecodeHandler.setTimecodeProvider(this);
        rtcpHandler.addEventListener(timecodeHandler);
        setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
    }

    public void shutdown(RTPTrack rtpTrack)
    {
    }

    /**
     * Returns -1 until a packet is accepted and RTCP time sync is ready for the anchor; otherwise
     * it converts the anchor to the track's timescale.
     */
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
        if (anchorTimestamp == -1)
            return -1;

        if (!rtcpHandler.isTimeSyncReady(rtpTrack, anchorTimestamp))
            return -1;

        long syncTimecode = rtcpHandler.convertTimeSyncTimecode(anchorTimestamp, rtpTrack.getTimescale());
        return syncTimecode;
    }

}
