/*
 * Wraps another depacketizer and hands it RTP packets in sequence order after a delay.
 * handleRTPPacket only queues each packet, under a shared lock, in an arrival-order list and a
 * sequence-keyed map. A daemon PacketSender thread wakes every sleepIntervalMs, releases packets
 * once the oldest has waited sortDelayMs, and records skipped sequence numbers as lost so late
 * copies are dropped until lostPacketTimeoutMs passes. Delivery to the wrapped depacketizer
 * happens outside the lock. setDePacketizer must come first, and setProperties before init, since
 * init reads the stored properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{
    private IRTPDePacketizer dePacketizer = null;
    private WMSProperties properties = new WMSProperties();

    /**
     * Defaults that init can override from properties.
     */
    private int sortDelayMs = 500;
    private int sleepIntervalMs = 10;
    /**
     * Placeholder; init sets it to three times sortDelayMs unless a property overrides it, e.g.
     * 500 gives 1500 ms.
     */
    private int lostPacketTimeoutMs = -1;
    /**
     * Bounds the lost entries recorded for one gap; the do-while stops after maxLostPerGap + 1
     * entries, 31 with the default.
     */
    private int maxLostPerGap = 30;
    private boolean logLostPackets = false;
    private String contextName = "";
    /**
     * Stays true until an application context is found; while true, each packet also checks that
     * the sender thread exists.
     */
    private boolean needsContext = true;

    private PacketSender packetSender = null;

    /**
     * Guards the four pending and lost collections shared by the receiving thread and
     * PacketSender.
     */
    private Object lock = new Object();

    /**
     * Same packets twice: the list keeps arrival order for the delay check, and the map orders
     * them by sequence for release.
     */
    private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
    private SortedMap<Integer, SortedRTPPacket> pendingBySequence = new TreeMap<Integer, SortedRTPPacket>();

    /**
     * Lost entries in detection order for timed purging, plus lookup by sequence number.
     */
    private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
    private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();

    /**
     * Cleared by the first packet starting with 0x47, so its warning is logged once.
     */
    private boolean running = true;

    public RTPDePacketizerWrapperPacketSorter()
    {
        super();
    }

    /**
     * Holds the arguments of a deferred handleRTPPacket call; the data array is kept by reference,
     * not copied, until the packet is released.
     */
    class SortedRTPPacket
    {
        int sequenceNumber = 0;
        SocketAddress remoteAddress = null;
        RTPTrack track = null;
        byte[] data = null;
        int offset = 0;
        int length = 0;
        long arrivalMillis = 0;
    }

    class LostPacket
    {
        int sequenceNumber = 0;
        long lostAtMillis = 0;

        public LostPacket(int sequenceNumber, long lostAtMillis)
        {
            this.sequenceNumber = sequenceNumber;
            this.lostAtMillis = lostAtMillis;
        }
    }

    public void setDePacketizer(IRTPDePacketizer dePacketizer)
    {
        this.dePacketizer = dePacketizer;
    }

    public boolean canHandle(RTPTrack rtpTrack)
    {
        return dePacketizer.canHandle(rtpTrack);
    }

    /**
     * Passes the properties to the wrapped depacketizer first, then copies them here for init to
     * read.
     */
    public void setProperties(WMSProperties properties)
    {
        dePacketizer.setProperties(properties);
        this.properties.putAll(properties);
    }

    public WMSProperties getProperties()
    {
        return this.properties;
    }

    public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
    {
        dePacketizer.init(rtpContext, dePacketizerItem);

        sortDelayMs = properties.getPropertyInt(Base64.regionMatches("", 49 * 59), sortDelayMs);
        sleepIntervalMs = properties.getPropertyInt(FileChunk.getChars(15 - -56, ""), sleepIntervalMs);

        logLostPackets = properties.getPropertyBoolean(FileChunk.getChars(1686 / 245, ""), logLostPackets);
        // Default lost timeout, e.g. 500 ms delay gives 1500 ms; a property read next can override
        // it.
        lostPacketTimeoutMs = sortDelayMs * 3;

        lostPacketTimeoutMs = properties.getPropertyInt(Base64.regionMatches("", 27 * 43), lostPacketTimeoutMs);
        maxLostPerGap = properties.getPropertyInt(Base64.regionMatches("", 59 + 79), maxLostPerGap);

        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(284 / 73, "") + sortDelayMs);
        WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(59 * 13, "") + sleepIntervalMs);
        WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -11 - -28) + logLostPackets);
    }

    public void startup(RTPTrack rtpTrack)
    {
        dePacketizer.startup(rtpTrack);
    }

    public RTPReceiverReportHandler getReceiverReportHandler()
    {
        return dePacketizer.getReceiverReportHandler();
    }

    /**
     * Asks the sender thread to stop; it exits at its next quit check, within about one sleep
     * interval.
     */
    public void shutdown(RTPTrack rtpTrack)
    {
        dePacketizer.shutdown(rtpTrack);
        if (packetSender != null)
            packetSender.quit();
        packetSender = null;
    }

    public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        dePacketizer.handleRTCPPacket(remoteAddress, rtpTrack, data, offset, length);
    }

    public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int length)
    {
        long now = System.currentTimeMillis();

        // Data starting with 0x47 (MPEG-TS sync byte) is passed straight through unsorted
        if (data[offset] == 0x47)
        {
            dePacketizer.handleRTPPacket(remoteAddress, rtpTrack, data, offset, length);
            // Unsorted passthrough is warned about only once per wrapper.
            if (this.running)
            {
                WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 35 * 33) + contextName + "" + rtpTrack.getTrackId() + FileChunk.getChars(57 - 42, ""));
                this.running = false;
            }
            return;
        }

        // The sender thread is started on the first sorted packet; the null check keeps it single
        // while the context lookup repeats.
        if (needsContext)
        {
            RTPStream stream = rtpTrack.getStream();
            if (stream != null)
            {
                IApplicationInstance appInstance = stream.getAppInstance();
                if (appInstance != null)
                {
                    contextName = appInstance.getContextStr() + "" + stream.getStreamName();
                    needsContext = false;
                }
            }

            if (packetSender == null)
            {
                packetSender = new PacketSender();
                packetSender.setDaemon(true);
                packetSender.setName(Base64.regionMatches("", 35 * 7));
                packetSender.start();
            }
        }

        SortedRTPPacket sortedRTPPacket = new SortedRTPPacket();

        // sequence number
        int sequenceNumber = BufferUtils.byteArrayToInt(data, offset + 2, 2);

        sortedRTPPacket.sequenceNumber = sequenceNumber;
        sortedRTPPacket.remoteAddress = remoteAddress;
        sortedRTPPacket.track = rtpTrack;
        sortedRTPPacket.data = data;
        sortedRTPPacket.offset = offset;
        sortedRTPPacket.length = length;
        sortedRTPPacket.arrivalMillis = now;

        Integer sequenceNumberInteger = new Integer(sequenceNumber);
        // A packet whose sequence is already marked lost is dropped and its lost entry consumed; a
        // duplicate of a pending sequence is dropped too.
        synchronized (lock)
        {
            LostPacket lp = lostBySequence.remove(sequenceNumberInteger);
            if (lp == null && !pendingBySequence.containsKey(sequenceNumberInteger))
            {
                pendingPackets.add(sortedRTPPacket);
                pendingBySequence.put(sequenceNumberInteger, sortedRTPPacket);
            }
        }
    }


    /**
     * Background thread that releases queued packets in sequence order and tracks gaps.
     */
    class PacketSender extends Thread
    {
        private boolean running = true;
        private boolean quitRequested = false;

        private int nextSequenceNumber = -1;

        /**
         * Synchronized on the thread object, matching the checks in run.
         */
        public synchronized void quit()
        {
            quitRequested = true;
        }

        public void run()
        {
            List<SortedRTPPacket> resendPackets = new ArrayList<SortedRTPPacket>();
            List<String> warnList = new ArrayList<String>();
            while (true)
            {
                try
                {
                    long now = System.currentTimeMillis();
                    // Packets that arrived at or before this time are due for release.
                    long sendBefore = now - sortDelayMs;
                    long purgeLostBefore = now - lostPacketTimeoutMs;

                    synchronized (lock)
                    {
                        SortedMap<Integer, SortedRTPPacket> matchingMap = null;

                        // Search starts at the expected next number; if nothing is at or above it,
                        // e.g. after a wrap, the whole map is used.
                        if (nextSequenceNumber < 0)
                            matchingMap = pendingBySequence;
                        else
                        {
                            matchingMap = pendingBySequence.tailMap(nextSequenceNumber);
                            if (matchingMap.size() <= 0)
                            {
                                matchingMap = pendingBySequence;
                            }
                        }

                        // Purge lost list over time
                        if (lostQueue.size() > 0)
                        {
                            // The queue is in time order, so purging stops at the first unexpired
                            // entry.
                            while (lostQueue.size() > 0)
                            {
                                if (lostQueue.peek().lostAtMillis <= purgeLostBefore)
                                {
                                    LostPacket lp = lostQueue.remove();
                                    lostBySequence.remove(new Integer(lp.sequenceNumber));
                                }
                                else
                                    break;
                            }
                        }

                        while (pendingPackets.size() > 0)
                        {
                            // The delay is checked on the oldest arrival, not on the packet
                            // released; once it is due, the lowest sequence in the map goes out
                            // even if it arrived recently.
                            if (pendingPackets.peek().arrivalMillis <= sendBefore
                                    && matchingMap.size() > 0)
                            {
                                SortedRTPPacket rtpPacket = matchingMap.remove(matchingMap.firstKey());
                                pendingPackets.remove(rtpPacket);

                                resendPackets.add(rtpPacket);

                                // The first release sets the baseline; later a mismatch records
                                // every skipped number as lost, e.g. expected 65535 and actual 1
                                // records 65535 and 0.
                                if (nextSequenceNumber < 0)
                                    nextSequenceNumber = rtpPacket.sequenceNumber;
                                else if (nextSequenceNumber != rtpPacket.sequenceNumber)
                                {
                                    if (logLostPackets)
                                        warnList.add(FileChunk.getChars(-14 - -28, "") + contextName + "" + rtpPacket.track.getTrackId() + Base64.regionMatches("", -61 - -49) + nextSequenceNumber + Base64.regionMatches("", 103 - 65) + rtpPacket.sequenceNumber);

                                    int seqNum = nextSequenceNumber;
                                    int lostCount = 0;
                                    do
                                    {
                                        // Lost packet
                                        LostPacket lp = new LostPacket(seqNum, now);
                                        lostBySequence.put(new Integer(seqNum), lp);
                                        lostQueue.add(lp);

                                        // Wraps at 65536 to match the 16-bit RTP sequence number.
                                        seqNum = (seqNum + 1) % 65536;
                                        lostCount++;
                                    } while (seqNum != rtpPacket.sequenceNumber
                                            && lostCount <= maxLostPerGap);
                                }
                                // E.g. releasing 65535 makes the next number 0, and the map lookup
                                // is redone from 0.
                                nextSequenceNumber = (rtpPacket.sequenceNumber + 1) % 65536;
                                if (nextSequenceNumber == 0) // we've wrapped the rtp sequence, so re-get
                                    matchingMap = pendingBySequence.tailMap(nextSequenceNumber);
                            }
                            else
                                break;
                        }
                    }

                    // Delivered outside the lock so downstream work does not block the receiving
                    // thread; release order is kept.
                    if (!resendPackets.isEmpty())
                    {
                        for (SortedRTPPacket rtpPacket : resendPackets)
                            dePacketizer.handleRTPPacket(rtpPacket.remoteAddress, rtpPacket.track, rtpPacket.data, rtpPacket.offset, rtpPacket.length);
                        resendPackets.clear();
                    }

                    if (warnList.size() > 0)
                    {
                        for (String warnString : warnList)
                        {
                            WMSLoggerFactory.getLogger(RTSPCore.class).warn(warnString);
                        }
                        warnList.clear();
                    }

                    // Quit is checked before and after sleeping, so shutdown is not delayed by an
                    // extra pass.
                    synchronized (this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            return;
                        }
                    }

                    sleep(sleepIntervalMs);

                    synchronized (this)
                    {
                        if (quitRequested)
                        {
                            running = false;
                            return;
                        }
                    }
                }
                catch (Exception e)
                {
                    // The exception is logged and the loop continues, so one bad packet does not
                    // stop the thread.
                    WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(21 - -42, "") + contextName + Base64.regionMatches("", 4 + 39) + e.toString());
                    e.printStackTrace();
                }
            }
        }
    }
}
