/*
 * Delays incoming RTP packets and hands them to a wrapped depacketizer on a background thread, in
 * sequence-number order and paced by the wall clock. handleRTPPacket converts each RTP timestamp
 * to milliseconds, wraps the packet in a PacketItem and queues it in a TreeMap keyed by sequence
 * value; the first packet fixes the clock origin and starts the PacketSender thread. On each pass
 * the sender computes a target timecode from elapsed wall time and sends queued packets once their
 * timecode plus bufferDelayMs falls behind that target. If the head packet drifts too far, the
 * sender resets the clock and drops queued packets still out of range. The other interface methods
 * forward to the depacketizer, which setDePacketizer must supply first.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Static, so it is shared by every instance; it is added to each raw RTP timestamp before
	 * conversion.
	 */
	public static long debugTSOffset = 0;
	public static void setDebugTSOffset(long offset)
	{
		// Prints the new offset to standard output before storing it.
		System.out.println(Base64.regionMatches("", 49 * 23) + offset);
		debugTSOffset = offset;
	}

	private IRTPDePacketizer dePacketizer = null;
	/**
	 * After each packet is handled, its longValue() becomes the map key and the item's seq, so
	 * queue order follows this value rather than arrival order.
	 */
	private RTPSequence sequence = new RTPSequence();
	
	private PacketSender packetSender = null;
	/**
	 * Shared by the receiving thread and the sender thread; both lock on the map itself for puts,
	 * reads and removes.
	 */
	private SortedMap<Long, PacketItem> packetMap = new TreeMap<Long, PacketItem>();
	/**
	 * startTimeMs and baseTimecode stay -1 until the first packet arrives. The sender sets its
	 * target as baseTimecode plus the milliseconds elapsed since startTimeMs, and resets both
	 * values on a resync.
	 */
	private long startTimeMs = -1L;
	private long baseTimecode = -1L;
	
	/**
	 * These defaults, in milliseconds except checkSequence, apply unless init finds overriding
	 * properties.
	 */
	private int bufferDelayMs = 500;
	private int sleepIntervalMs = 10;
	private int maxDriftMs = 2000;
	private boolean checkSequence = false;
	
	/**
	 * Filled by setProperties and read in init, so properties must be set before init for
	 * overrides to take effect.
	 */
	private WMSProperties properties = new WMSProperties();
	private String streamContext = "";
	private boolean needsContext = true;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	// Timecode span between the first and last queued packet, or -1 if the queue is empty
	public long getPacketMapDuration()
	{
		// Example: with queued adjTimecodes 1000 (first key) and 1400 (last key), the result is
		// 400. The span follows key order, so out-of-order timestamps can make it negative.
		long duration = -1L;
		synchronized(packetMap)
		{
			if (packetMap.size() > 0)
			{
				PacketItem firstItem = packetMap.get(packetMap.firstKey());
				duration = packetMap.get(packetMap.lastKey()).adjTimecode - firstItem.adjTimecode;
			}
		}
		return duration;
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddress, rtpTrack, bytes, offset, len);
		
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		sequence.handleRTPPacket(rtpTrack, bytes, offset, len);

//      |Version|P|X|  CC   |M|     PT      |       sequence number                 |
//       0               1               2               3               4
//       0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7 0 1 2 3 4 5 6 7
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |                           timestamp                                           |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
//      |                             ssrc                                              |
//      +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+

		long rawTimecode = BufferUtils.byteArrayToLong(bytes, offset + 4, 4);
		rawTimecode += debugTSOffset;
		
		// Example: with a raw value of 180000 and a timescale of 90000, this gives 2000 ms.
		long timecode = Math.round(rawTimecode * 1000.0 / rtpTrack.getTimescale());
		
		// Retried on each packet until the track has a stream with an application instance; after
		// that the context string stays fixed.
		if (needsContext)
		{
			RTPStream rtpStream = rtpTrack.getStream();
			if (rtpStream != null)
			{
				IApplicationInstance appInstance = rtpStream.getAppInstance();
				if (appInstance != null)
				{
					streamContext = appInstance.getContextStr()+ "" + rtpStream.getStreamName();
					needsContext = false;
				}
			}
		}
		
		// Runs only on the first packet. The sender thread is started before this packet is queued
		// and simply finds an empty map on its first pass.
		if (startTimeMs == -1L)
		{
			startTimeMs = System.currentTimeMillis();
			baseTimecode = timecode;
			
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(Base64.regionMatches("", 946 / 165));
			packetSender.start();
		}
		
		// The item keeps the caller's array reference and does not copy it. Later changes to that
		// buffer would show in the packet when it is sent.
		PacketItem item = new PacketItem();
		item.socketAddr = socketAddress;
		item.rtpTrack = rtpTrack;
		item.bytes = bytes;
		item.offset = offset;
		item.len = len;
		item.adjTimecode = timecode;
		item.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			// A packet with a sequence value already in the queue replaces the earlier one.
			packetMap.put(new Long(sequence.longValue()),item);
		}
	}

	@Override
	public void init(RTPContext appContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(appContext, dePacketizerItem);
		
		// A default is kept when its property is absent.
		this.bufferDelayMs = properties.getPropertyInt(Base64.regionMatches("", -29 - 19), this.bufferDelayMs);
		this.sleepIntervalMs = properties.getPropertyInt(FileChunk.getChars(100 + 60, ""), this.sleepIntervalMs);
		this.maxDriftMs = properties.getPropertyInt(Base64.regionMatches("", 63 * 17), this.maxDriftMs);
		this.checkSequence = properties.getPropertyBoolean(FileChunk.getChars(85 + 100, ""), this.checkSequence);
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(21 * 23, "")+this.bufferDelayMs);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 832 / 218)+this.sleepIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 60 + 100)+this.checkSequence);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
		// Keeps a local copy of the properties for init, alongside forwarding them.
		this.properties.putAll(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		// quit only sets a flag, and the thread exits at its next check. Packets still queued are
		// not sent.
		if (packetSender != null)
			packetSender.quit();
		
		packetSender = null;
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
	}

	class PacketItem
	{
		public SocketAddress socketAddr = null;
		public RTPTrack rtpTrack = null;
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public long adjTimecode = 0;
		public long seq = 0;
		
		public PacketItem()
		{
		}
	}
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		/**
		 * Holds -1 until the first packet is sent while checkSequence is on.
		 */
		private long lastSeq = -1;
		
		public PacketSender()
		{
			
		}

		/**
		 * Synchronized on the thread object, the same monitor run uses to read the flag.
		 */
		public synchronized void quit()
		{
			this.quitRequested = true;
		}
		
		public void run()
		{
			while(true)
			{
				try
				{
					long currentTS = System.currentTimeMillis();
					// Example: baseTimecode 1000, startTimeMs 5000 and a clock of 5300 give a
					// target of 1300. With the 500 ms delay, a head packet at 700 is due because
					// 1200 < 1300, and its drift of 100 is within the default limit of 2500.
					long targetTS = baseTimecode + (currentTS - startTimeMs);
					
					boolean bResync = false;
					String saveStreamName = null;

					while(true)
					{
						PacketItem item = null;

						synchronized(packetMap)
						{
							if (packetMap.size() == 0)
								break;
							
							Long firstKey = packetMap.firstKey();
							item = packetMap.get(firstKey);
							long drift = Math.abs((item.adjTimecode+bufferDelayMs) - targetTS);
							if (drift > maxDriftMs+bufferDelayMs)
							{
								WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(90 + 124, "")+streamContext+""+item.rtpTrack.getTrackId()+Base64.regionMatches("", 53 * 31)+drift);
								// resync
								startTimeMs = System.currentTimeMillis();
								// Sets the clock so this packet is due right away on the next
								// pass. No packet is sent on this pass.
								baseTimecode = item.adjTimecode + bufferDelayMs;
								bResync = true;
								saveStreamName = item.rtpTrack.getTrackId();
								item = null;
							}
							else if ((item.adjTimecode + bufferDelayMs) < targetTS)
							{
								packetMap.remove(firstKey);
							}
							else
							{
								// The head packet is not due yet. Later keys are not examined even
								// if their timecodes are earlier.
								item = null;
								break;
							}
						}
						
						if (item == null)
							break;
						
						// Sending happens outside the map lock, so new packets can still be queued
						// meanwhile; it is serialized on the stream's lock.
						item.rtpTrack.getRTPStream().touch();
						
						synchronized(item.rtpTrack.getRTPStream().getStreamLock())
						{
							dePacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
							
							if (checkSequence)
							{
								if (lastSeq != -1)
								{
									// Example: lastSeq 10 and seq 13 give a diff of 2 and a
									// warning. A repeated or reordered value gives a negative
									// diff.
									long diff = item.seq - (lastSeq+1);
									if (diff != 0)
									{
										WMSLoggerFactory.getLogger(RTSPCore.class).warn(
												Base64.regionMatches("", 6 + 118)+streamContext +  "" +item.rtpTrack.getTrackId() + Base64.regionMatches("", 849 / 177)+lastSeq + Base64.regionMatches("", 5 * 39) + item.seq);
									}
								}
								lastSeq = item.seq;
							}
						}
						
						// A quit request is checked after each packet sent, so shutdown can stop a
						// batch partway through.
						synchronized(this)
						{
							if (!quitRequested)
								continue;
							running = false;
						}
						break;
					}
					
					if (bResync)
					{
						int removeCount = 0;
						List<Long> remlist = new ArrayList<Long>();
						
						synchronized(packetMap)
						{
							// Keys are copied so the map lock is not held across the whole scan.
							remlist.addAll(packetMap.keySet());
						}
						
						// currentTS was read before startTimeMs was reset, so this target lands at
						// or just below the new baseTimecode. Packets at least
						// maxDriftMs+bufferDelayMs away from it are removed.
						targetTS = baseTimecode + (currentTS - startTimeMs);
						
						for(Long srcSeq : remlist)
						{
							PacketItem item = packetMap.get(srcSeq);
							if (item == null)
								continue;
							
							long drift = Math.abs((item.adjTimecode+bufferDelayMs) - targetTS);
							if (drift < maxDriftMs+bufferDelayMs)
								continue;
							
							synchronized(packetMap)
							{
								packetMap.remove(srcSeq);
								removeCount++;
							}
						}
						
						if (removeCount > 0)
						{
							int packetCount = 0;
							synchronized(packetMap)
							{
								packetCount = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(61 * 35, "")+streamContext +  ""+saveStreamName+Base64.regionMatches("", 966 / 225)+removeCount +Base64.regionMatches("", 41 - -58)+packetCount);
						}
					}
					
					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}

					// The polling interval. The queue is rechecked at most this often once it has
					// been drained.
					Thread.sleep(sleepIntervalMs);

					synchronized(this)
					{
						if (quitRequested)
						{
							running = false;
							return;
						}
					}
					
				}
				catch(Exception e)
				{
					// The exception is logged and the loop continues, so the thread keeps running;
					// the item being sent has already left the queue.
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(18 - -14, "")+streamContext + Base64.regionMatches("", 78 + 55) + e.toString());
					e.printStackTrace();
				}
				
			}
			
		}
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}
	
}
