/*
 * Rebuilds video frames for codec id 7 from the RTP packets of a video track whose sample type
 * starts with a fixed prefix. Each packet is first passed to the receiver report handler, then
 * checked by SSRC, stripped of padding, sequence-tracked, and has its 32-bit timestamp stored.
 * Next the four-byte payload header and its optional sections are skipped. One of those sections
 * can be gathered across consecutive packets into a description that yields the codec config. The
 * remaining payload bytes become fragments of a pending RTPPacket, which is sent when the marker
 * bit is set. Sequence gaps flush or drop the pending frame and can switch back to waiting for a
 * marker. startup must run before packets arrive, so that the RTCP listener is registered and the
 * wait flag takes the track's setting.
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
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer,
        IRTPTimecodeProvider
{

    /**
     * Extended sequence number of the latest packet, compared with keyframeSequence to detect gaps
     * and with pendingConfigSequence to chain description parts.
     */
    private RTPSequence sequenceTracker = new RTPSequence();

    /**
     * Frame being assembled from fragments; null between frames and whenever the depacketizer is
     * waiting.
     */
    private RTPPacket pendingPacket = null;

    /**
     * Description bytes collected so far from U sections; it is cleared after parsing or when a
     * section size is invalid.
     */
    private byte[] pendingConfig = null;

    /**
     * Sequence number of the last packet that added to pendingConfig, or -1 when no description is
     * being collected; a continuation is accepted only from the very next sequence.
     */
    private long pendingConfigSequence = -1;

    private Object codecConfigLock = new Object();

    /**
     * Set to the timestamp of every accepted packet and of the marker packet that ends a wait, so
     * it tracks the latest handled timestamp; -1 until then.
     */
    private long keyframeTimecode = -1;

    /**
     * Sequence number recorded alongside keyframeTimecode; -1 means no packet has been recorded
     * yet, which skips the gap check.
     */
    private long keyframeSequence = -1;

    /**
     * While true, payloads are discarded until a packet with the marker bit arrives; startup
     * replaces the initial value with the track's setting.
     */
    private boolean waitingForKeyframe = true;

    private int frameCount = 0;

    private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

    /**
     * Receives each packet's 32-bit RTP timestamp; its get() value is used as the frame timecode.
     */
    private RolloverLong timestamp = new RolloverLong(32);

    /**
     * Latches to true once a config is set or the track reports one; it is never reset, so
     * description collection stops for good.
     */
    private boolean codecConfigFound = false;

    @Override
    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        super.init(rtpContext, dePacketizerItem);
        if (debugLog)
            WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-62 - 5, ""));
    }

    public boolean canHandle(RTPTrack track)
    {
        if (track.isVideo())
        {
            String sampleType = track.getSampleType();
            // Matching is on a lower-cased prefix; a null sample type or a non-video track is
            // rejected.
            if (sampleType != null && sampleType.toLowerCase().startsWith(FileChunk.getChars(11 * 59, "")))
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
                    FileChunk.getChars(415 / 128, "") + track.getTrackId() + "" + length
                            + FileChunk.getChars(-17 - -39, "") + DebugUtils.formatBytesShort(buffer, ptr, len) + "");
        }

        // Packets that fail the SSRC check never reach rtcpHandler.
        if (!checkRTCPSSRC(address, track, buffer, ptr, length))
            return;

        rtcpHandler.handleRTCPPacket(address, track, buffer, ptr, length);
    }

    public void setCodecConfig(RTPTrack track, byte[] data, int ptr, int length)
    {
        synchronized (codecConfigLock)
        {
            // The slice is copied into a fresh array sized to length before it is handed to the
            // track; the update runs under codecConfigLock.
            byte[] codecConfig = new byte[length];
            System.arraycopy(data, ptr, codecConfig, 0, length);
            track.setCodecConfig(codecConfig);
            codecConfigFound = true;
        }
    }

    @Override
    protected boolean isCodecConfig(RTPTrack track)
    {
        if (!codecConfigFound)
            codecConfigFound = track.isCodecConfig();
        return codecConfigFound;
    }

    @Override
    protected byte[] getCodecConfig(RTPTrack track)
    {
        return track.getCodecConfig();
    }

    public static String logTimeContext(RTPTrack track)
    {
        String retValue = "";
        Date nowDate = new Date();
        FastDateFormat dateFormatStd = FastDateFormat.getInstance(FileChunk.getChars(-46 - 12, ""),
                SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

        // A null track gets fixed text in place of the stream name; the time is formatted in the
        // system default time zone and locale.
        retValue = (track == null ? FileChunk.getChars(57 * 51, "") : track.getStream().getStreamName())
                + FileChunk.getChars(58 - 14, "") + dateFormatStd.format(nowDate) + Base64.regionMatches("", 62 - 45);
        return retValue;
    }

    public void parsePayloadDescription(RTPTrack track, byte[] pkt)
    {
        String moovSubtype = "";
        // A buffer shorter than four bytes leaves the subtype empty, so the comparison below fails
        // and nothing is parsed.
        if (pkt.length >= 4)
            moovSubtype = BufferUtils.byteArrayToString(pkt, 0, 4);
        if (!moovSubtype.equals(Base64.regionMatches("", 31 * 31)))
            return;

        // Top-level entries start at offset 8, and each begins with a 2-byte length followed by a
        // 2-byte type; the loop advances by length plus that 4-byte header.
        int moovPtr = 8;
        while (moovPtr < pkt.length)
        {
            int subBoxLen = BufferUtils.byteArrayToInt(pkt, moovPtr, 2);
            String subBoxType = BufferUtils.byteArrayToString(pkt, moovPtr + 2, 2);
            try
            {
                if (subBoxType.equals(FileChunk.getChars(659 / 152, "")))
                {
                    int trakPtr = moovPtr + 4;
                    // trakLen is an absolute end offset: the entry start plus the 4-byte length
                    // stored there. It bounds the nested walk below.
                    int trakLen = trakPtr + BufferUtils.byteArrayToInt(pkt, trakPtr, 4);
                    String trakSubType = BufferUtils.byteArrayToString(pkt, trakPtr + 4, 4);
                    if (trakSubType.equals(FileChunk.getChars(-44 - -17, "")))
                    {
                        int mdiaPtr = trakPtr + 8;
                        // skip the fixed-size header fields that precede the length-prefixed name
                        int mediaLen = 8;
                        mediaLen += 4;
                        mediaLen += 4;
                        mediaLen += 4;
                        mediaLen += 4;
                        mediaLen += 2;
                        mediaLen += 2;

                        mediaLen += 4;
                        mediaLen += 4;
                        mediaLen += 4;

                        mediaLen += 2;

                        int nameLen = BufferUtils.byteArrayToInt(pkt, mdiaPtr + mediaLen, 1);
                        BufferUtils.byteArrayToString(pkt, mdiaPtr + mediaLen + 1, nameLen);
                        mediaLen += 1 + nameLen;

                        mediaLen += 30;

                        int minfPtr = mdiaPtr + mediaLen;
                        do
                        {
                            // Nested entries have a 4-byte length that includes their 8-byte
                            // header, followed by a 4-byte type.
                            int sbLen = BufferUtils.byteArrayToInt(pkt, minfPtr, 4);
                            // A zero length would keep minfPtr in place forever, so it ends the
                            // nested walk.
                            if (sbLen == 0)
                                break;

                            String minfLen = BufferUtils.byteArrayToString(pkt, minfPtr + 4, 4);

                            // The entry body after its 8-byte header becomes the codec config; a
                            // later matching entry overwrites an earlier one.
                            if (minfLen.equals(FileChunk.getChars(520 / 131, "")))
                                setCodecConfig(track, pkt, minfPtr + 8, sbLen - 8);

                            minfPtr += sbLen;
                        } while (minfPtr < trakLen);
                    }
                }
            }
            catch (Exception e)
            {
                // A read past the buffer in one entry is logged, and the walk still moves on to
                // the next top-level entry.
                WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(
                        FileChunk.getChars(125 - 75, "") + e.toString());
                e.printStackTrace();
            }

            moovPtr += subBoxLen + 4;
            // Stops when the next 4-byte entry header would not fit entirely, e.g. length 20 with
            // moovPtr 16 gives 20 >= 20 and ends the loop.
            if (moovPtr + 4 >= pkt.length)
                break;
        }
    }

    public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int ptr, int length)
    {
        if (debugLog)
        {
            int len = Math.min(length, 16);
            WMSLoggerFactory.getLogger(null).debug(
                    FileChunk.getChars(23 + 83, "") + track.getTrackId() + "" + length
                            + FileChunk.getChars(54 - 56, "") + DebugUtils.formatBytesShort(buffer, ptr, len) + "");
        }

        // Receiver reports count every packet, including those the SSRC check drops next.
        receiverReportHandler.handleRTPPacket(address, track, buffer, ptr, length);

        if (!checkRTPSSRC(address, track, buffer, ptr, length))
            return;

        // From here on, length excludes any RTP padding bytes.
        length = removeRTPPadding(buffer, ptr, length);

        sequenceTracker.handleRTPPacket(track, buffer, ptr, length);

        // The RTP timestamp occupies bytes 4 to 7 of the fixed header.
        long rtpTs = BufferUtils.byteArrayToLong(buffer, ptr + 4, 4);
        timestamp.set(rtpTs);

        setVideoCodecId(track, 7);

        try
        {
            // The marker bit is the top bit of the second RTP header byte; it ends a frame.
            boolean packetMarker = (buffer[ptr + 1] >> 7 & 0x01) == 0x01;
            // pos is the offset from ptr to the payload header, past the 12-byte RTP header and
            // any extension.
            int pos = skipRTPExtensions(buffer, ptr, length, 12);

            // The payload header is four bytes long; sections and media data start at pos + SL.
            int SL = 4;
            int FU_indicator_Type = (buffer[ptr + pos + 0] >> 2) & 0x03; // 2 bits
            boolean FU_indicator_S = ((buffer[ptr + pos + 0] >> 1) & 0x01) == 0x01; // 1 bit
            boolean FU_indicator_U = (buffer[ptr + pos + 0] & 0x01) == 0x01; // 1 bit
            boolean FU_indicator_P = (buffer[ptr + pos + 1] >> 7 & 0x01) == 0x01; // 1 bit
            boolean FU_indicator_C = (buffer[ptr + pos + 2] >> 7 & 0x01) == 0x01; // 1 bit

            int la_au_size = 0;
            int la_au_index = 0;
            int la_au_index_delta = 0;

            if (FU_indicator_U)
            {
                boolean la_au_index_F = (buffer[ptr + pos + SL + 0] >> 7 & 0x01) == 0x01;
                boolean la_au_index_L = (buffer[ptr + pos + SL + 0] >> 6 & 0x01) == 0x01;
                boolean la_au_index_I = (buffer[ptr + pos + SL + 0] >> 5 & 0x01) == 0x01;
                boolean la_au_index_B = (buffer[ptr + pos + SL + 0] >> 4 & 0x01) == 0x01;

                // The section size is read from its bytes 2 and 3 and rounded up to a multiple of
                // four, e.g. 13 gets pad 3 and becomes 16, while 16 gets pad 4, which is reset to
                // 0. The size includes the section's own 4-byte header, which is why the copies
                // below use la_au_size - 4.
                la_au_size = (((buffer[ptr + pos + SL + 2] & 255) << 8) + (buffer[ptr + pos + SL + 3] & 255));
                int la_au_pad = 4 - (la_au_size % 4);

                if (la_au_pad == 4)
                    la_au_pad = 0;

                la_au_size += la_au_pad;

                // A section that is too small or runs past the packet discards any partial
                // description and the whole packet.
                if (la_au_size < 4 || pos + SL + la_au_size > length)
                {
                    pendingConfig = null;
                    pendingConfigSequence = -1;
                    return;
                }

                if (!isCodecConfig(track))
                {
                    if (la_au_index_I)
                    {
                        pendingConfig = new byte[la_au_size - 4];
                        System.arraycopy(buffer, ptr + pos + SL + 4, pendingConfig, 0, pendingConfig.length);
                        pendingConfigSequence = sequenceTracker.longValue();
                    }
                    else if (pendingConfig != null && pendingConfigSequence != -1
                            && sequenceTracker.longValue() == pendingConfigSequence + 1)
                    {
                        byte[] data = new byte[pendingConfig.length + la_au_size - 4];
                        System.arraycopy(pendingConfig, 0, data, 0, pendingConfig.length);
                        System.arraycopy(buffer, ptr + pos + SL + 4, data, pendingConfig.length, la_au_size - 4);
                        pendingConfig = data;
                        pendingConfigSequence = sequenceTracker.longValue();
                    }

                    // The B flag ends the description: it is parsed if present, and collection
                    // state is reset either way.
                    if (la_au_index_B)
                    {
                        if (pendingConfig != null)
                        {
                            parsePayloadDescription(track, pendingConfig);
                            pendingConfig = null;
                        }
                        pendingConfigSequence = -1;
                    }
                }

                pos += la_au_size;
            }

            if (FU_indicator_P)
            {
                // The P section is skipped using the same size rounding, but the packet is dropped
                // if that section's 4-byte header does not fit.
                if (pos + SL + 4 > length)
                    return;
                int la_SL = (((buffer[ptr + pos + SL + 2] & 255) << 8) + (buffer[ptr + pos + SL + 3] & 255));
                int la_pad = 4 - (la_SL % 4);
                if (la_pad == 4)
                    la_pad = 0;
                la_SL += la_pad;
                pos += la_SL;
            }

            if (waitingForKeyframe)
            {
                // The marker packet ending the wait records its timestamp and sequence, so the
                // next packet passes the gap check and starts a fresh frame.
                if (packetMarker)
                {
                    keyframeTimecode = timestamp.get();
                    keyframeSequence = sequenceTracker.longValue();
                    waitingForKeyframe = false;
                }
                // frameCount only counts packets discarded while waiting, for the debug line, and
                // is reset when a wait begins.
                frameCount++;
                pendingPacket = null;
                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches("", 606 / 110) + frameCount);
            }
            else
            {

                long sequence = sequenceTracker.longValue();

                // keyframeSequence is still -1 only if no packet has been recorded, so the first
                // packet after startup with waiting off skips the gap check.
                if (keyframeSequence != -1)
                {
                    boolean resync = false;

                    if (keyframeSequence + 1 != sequence)
                    {
                        // A sequence equal to or below the last recorded one is a duplicate or
                        // late packet; it is dropped without changing any state.
                        if (sequence <= keyframeSequence)
                        {
                            if (debugLog)
                                WMSLoggerFactory.getLogger(null).debug(
                                        logTimeContext(track) + FileChunk.getChars(53 * 35, "") + sequence + Base64.regionMatches("", 47 * 27) + keyframeSequence);
                            return;
                        }

                        // A difference of exactly 2 means one packet was lost; larger gaps always
                        // fall through to the forced wait below.
                        if (keyframeSequence + 2 == sequence)
                        {
                            resync = true;
                            if (debugLog)
                                WMSLoggerFactory.getLogger(null).debug(
                                        logTimeContext(track) + Base64.regionMatches("", 916 / 176) + sequence + Base64.regionMatches("", 887 / 150) + keyframeSequence);

                            // a single lost packet only forces a wait for the next frame end when it cannot belong to the pending frame
                            if (keyframeTimecode == -1 || (pendingPacket == null || keyframeTimecode == timestamp.get()))
                            {
                                waitingForKeyframe = true;
                                frameCount = 0;
                            }
                        }
                        else
                        {
                            resync = true;
                            waitingForKeyframe = true;
                            frameCount = 0;
                            if (debugLog)
                                WMSLoggerFactory.getLogger(null).debug(
                                        logTimeContext(track) + FileChunk.getChars(34 + 50, "") + sequence + FileChunk.getChars(62 - -62, "") + keyframeSequence);
                        }
                        if (resync)
                        {
                            // On resync, the unfinished frame is still sent, with the third
                            // argument true, and is then discarded.
                            if (pendingPacket != null)
                            {
                                if (debugLog)
                                    WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)
                                            + FileChunk.getChars(850 / 139, ""));
                                sendPacket(track, pendingPacket, true);
                            }
                            pendingPacket = null;
                        }
                        // The current payload is discarded, and keyframeSequence keeps its old
                        // value while waiting continues.
                        if (waitingForKeyframe)
                        {
                            pendingPacket = null;
                            return;
                        }
                    }
                }

                // Recording this packet makes it the reference for the next packet's gap check and
                // for getAdjTimecode.
                keyframeTimecode = timestamp.get();
                keyframeSequence = sequenceTracker.longValue();

                if (debugLog)
                    WMSLoggerFactory.getLogger(null).debug(
                            FileChunk.getChars(910 / 202, "") + (length - (pos + SL)) + Base64.regionMatches("", 765 / 189) + timestamp + FileChunk.getChars(55 * 13, "")
                                    + packetMarker + FileChunk.getChars(478 / 125, "") + sequenceTracker.longValue());

                if (pos + SL < length)
                {
                    // A frame's type comes from the S bit of its first payload-carrying packet (1
                    // if set, otherwise 2), and its timecode from that packet's timestamp.
                    if (pendingPacket == null)
                    {
                        int frameType = FU_indicator_S ? 1 : 2;

                        pendingPacket = new RTPPacket();
                        pendingPacket.setType(9);
                        pendingPacket.setCodec(7);
                        pendingPacket.setFrameType(frameType);
                        pendingPacket.setTimecode(timestamp.get());
                    }
                    // The fragment covers everything after the payload header and sections, to the
                    // end of the unpadded packet.
                    PacketFragment fragment = new PacketFragment(buffer, ptr + pos + SL, length - (pos + SL));
                    pendingPacket.addFragment(fragment);
                }

                if (packetMarker)
                {
                    // The marker completes the frame, which is sent with false and cleared so the
                    // next payload starts a new one.
                    if (pendingPacket != null)
                    {
                        sendPacket(track, pendingPacket, false);
                        pendingPacket = null;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as an out-of-range read on a short packet, is logged; the state
            // set before the failure stays as it was.
            WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(
                    Base64.regionMatches("", -47 - 40) +

                    e.toString());
            e.printStackTrace();
        }
    }

    public void startup(RTPTrack track)
    {
        // Overrides the field's initial true with the track's setting, and wires this class as the
        // timecode provider for RTCP events.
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
        // Returns -1 until a timestamp has been recorded and RTCP time sync is ready for it;
        // otherwise the timestamp is converted into the track's timescale.
        if (keyframeTimecode != -1 && rtcpHandler.isTimeSyncReady(track, keyframeTimecode))
            return rtcpHandler.convertTimeSyncTimecode(keyframeTimecode, track.getTimescale());
        return -1;
    }
}
