/*
 * Queues pass-through data packets and onMetadata packets for one transcoder destination and
 * forwards them from a single worker loop. The add methods append a holder to frameQueue under the
 * session data lock set in init, so init must run before any of them, and each add then calls
 * runIfNeeded. run pops holders in arrival order. A data packet goes through the session packet
 * sorter when one exists, or straight to the destination publisher otherwise. An onMetadata packet
 * is applied to the session destination, and after every holder the destination is asked to send a
 * metadata update.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.LinkedList;
import java.util.List;

public class TranscoderWorkerDataEncoder extends TranscoderWorkerBase
{
	private String destinationName = null;
	private TranscoderStreamDestinationData destinationData = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	private long lastTimecode = -1;
	private List<TranscoderEncodeFrameHolder> frameQueue = new LinkedList<TranscoderEncodeFrameHolder>();
	/**
	 * Defaults to true until init copies the destination's own setting.
	 */
	private boolean passThrough = true;

	private ITranscoderWorkerSorterSender sorterSender = null;
	
	public TranscoderWorkerDataEncoder()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationData destinationData)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destinationData.getDestination().getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.sorterSender = transcodingSession.getSortAdderWorker(destinationName);
		// The lock comes from the session data, the same source TranscoderWorkerSortAdder uses, so
		// within one session both workers' queues are guarded by one monitor.
		this.lock = sessionData.getLock();
		this.passThrough = destinationData.isPassThrough();
		this.destinationData = destinationData;
	}

	public void addPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket, timecode, isSetDataFrame));
			runIfNeeded();
		}
	}

	public void addPassThroughOnMetadataUpdate(AMFPacket onMetadataPacket)
	{
		synchronized(lock)
		{
			frameQueue.add(new TranscoderEncodeFrameHolder(onMetadataPacket));
			runIfNeeded();
		}
	}

	public void addPassThroughPacket(AMFPacket packet)
	{
		// Packets recognised as onMetadata are dropped here without being queued; metadata reaches
		// the destination only through addPassThroughOnMetadataPacket or
		// addPassThroughOnMetadataUpdate.
		if(!FLVUtils.isOnMetadataPacket(packet))
		{
			synchronized(lock)
			{
				frameQueue.add(new TranscoderEncodeFrameHolder(packet));
				runIfNeeded();
			}
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return frameQueue.size()>0;
		}
	}

	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	}

	public boolean sendPassThroughOnMetadataPacket(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		boolean isValid = false;
		try
		{
			// An exception from the destination update is logged with the destination name and
			// leaves the result false; nothing is rethrown.
			sessionDestination.updateOnMetadata(onMetadataPacket, timecode, isSetDataFrame);
			isValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(362 / 70, "") + destinationName + FileChunk.getChars(1079 / 179, "") + e.toString());
			e.printStackTrace();
		}
		return isValid;
	}

	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean isValid = false;
		try
		{
			TranscoderPacketSorterSession sortQueue = transcodingSession.getPacketSorter();
			// With a sorter, the packet is wrapped as type 18, the type TranscoderWorkerSortAdder
			// routes to addData. The holder is stamped with the absolute timecode, tagged with
			// this destination's sort-adder worker as sender, and filed under the destination
			// name.
			if (sortQueue != null)
			{
				TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sorterSender, 18, packet.getAbsTimecode());
				sortPacket.addFragment(packet.getData(), 0, packet.getSize());
				sortQueue.addDataPacket(destinationName, sortPacket);
			}
			else
			{
				// Without a sorter the packet is written at once under the destination lock. A
				// missing publisher drops the packet, yet the method still reports success.
				synchronized(sessionDestination.getLock())
				{
					Publisher pub = sessionDestination.getPublisher();
					if (pub != null)
						pub.addDataData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());			
				}
			}
			isValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches("", 37 + 87) + destinationName + FileChunk.getChars(116 + 94, "") + e.toString());
			e.printStackTrace();
		}
		return isValid;
	}

	public void run()
	{
		int cycleCount = 0;
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder packet = null;
				synchronized(lock)
				{
					boolean doExit = false;
					// The loop exits on deactivation, on an empty queue, or once cycleCount passes
					// maxCycleCount. Because the test is strict, a maxCycleCount of 2 lets three
					// holders through (counts 0, 1, 2), and the fourth pass exits.
					if (!active || cycleCount > maxCycleCount)
						doExit = true;
					else if (frameQueue.size() > 0)
					{
						packet = frameQueue.remove(0);
						cycleCount++;
					}
					else
						doExit = true;
					if(doExit)
					{
						// isRunning is cleared before runIfNeeded is called, both still inside the
						// lock, so that check sees the worker as stopped.
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				// Sending happens outside the lock, so producers can keep queueing meanwhile. The
				// data packet and the onMetadata packet fields are checked independently.
				if (packet.packet != null)
					sendPassThroughPacket(packet.packet);
				if (packet.onMetadataPacket != null)
					sendPassThroughOnMetadataPacket(packet.onMetadataPacket, packet.timecode, packet.isSetDataFrame);
				// The metadata update is requested after every holder, including plain data
				// packets.
				sessionDestination.sendOnMetadataUpdate();
			}
			catch(Exception e)
			{
				// Exceptions are logged and the loop goes on to the next holder.
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches("", 110 - 11) + e.toString());
				e.printStackTrace();
			}
		}
		
	}

	public boolean isPassThrough()
	{
		return passThrough;
	}

}
