/*
 * Publishes packets that come out of the session packet sorter for one destination. Producers
 * place TranscoderPacketSorterHolder objects in sorterQueue through addSorterPacket, under the
 * session data lock. run takes them in order and dispatches on packetType: 8 to audio, 9 to video
 * and 18 to data. Each packet is written to the destination publisher as one start call followed
 * by one incremental call per fragment. run returns as soon as the queue is empty.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.List;

public class TranscoderWorkerSortAdder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
	/**
	 * Guarded by lock; package-private, as is destinationName.
	 */
	List<TranscoderPacketSorterHolder> sorterQueue = new ArrayList<TranscoderPacketSorterHolder>();
	String destinationName = null;
	private TranscoderSessionData sessionData = null;
	private TranscoderSessionDestination sessionDestination = null;

	public TranscoderWorkerSortAdder()
	{
		super();
	}

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestination destination)
	{
		super.init(liveStreamTranscoder);
		this.destinationName = destination.getName();
		this.sessionData = transcodingSession.getSessionData();
		this.sessionDestination = transcodingSession.getSessionDestination(destinationName);
		this.lock = sessionData.getLock();
	}

	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(lock)
		{
			if (!active)
				return false;
			return sorterQueue.size()>0;
		}
	}
	
	public void addSorterPacket(TranscoderPacketSorterHolder packet)
	{
		synchronized(lock)
		{
			// Only appends under the lock; this method does not call runIfNeeded itself.
			sorterQueue.add(packet);
		}
	}

	public boolean addVideo(TranscoderPacketSorterHolder packet)
	{
		boolean isValid = false;
		try
		{
			// The destination lock is held across the start call and every fragment, so no other
			// holder of that lock can write between the pieces of one packet. With no publisher
			// the packet is dropped and the method still returns true.
			synchronized(sessionDestination.getLock())
			{
				Publisher pub = sessionDestination.getPublisher();
				if (pub != null)
				{
					// The fragment count and packet timecode announce the packet before its
					// fragments are appended in list order.
					pub.startVideoData(packet.fragmentList.size(), packet.packetTimecode);
					// The double cast does not check element types. A wrong element would fail
					// inside the loop with a ClassCastException, which the catch below logs.
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragmentsInternal())
						pub.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isValid = true;
		}
		catch(Exception e)
		{
			// A failure is logged with the destination name and yields false; unlike addData, no
			// stack trace is printed.
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(FileChunk.getChars(17 * 19, "") + destinationName + FileChunk.getChars(39 * 31, "") + e.toString());
		}
		return isValid;
	}

	public boolean addAudio(TranscoderPacketSorterHolder packet)
	{
		boolean isValid = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher pub = sessionDestination.getPublisher();
				if (pub != null)
				{
					// Audio follows the same start-then-fragments sequence as addVideo, under the
					// destination lock.
					pub.startAudioData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragmentsInternal())
						pub.addAudioDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches("", 350 / 68) + destinationName + FileChunk.getChars(674 / 168, "") + e.toString());
		}
		return isValid;
	}

	public boolean addData(TranscoderPacketSorterHolder packet)
	{
		boolean isValid = false;
		try
		{
			synchronized(sessionDestination.getLock())
			{
				Publisher pub = sessionDestination.getPublisher();
				if (pub != null)
				{
					pub.startDataData(packet.fragmentList.size(), packet.packetTimecode);
					for(IPacketFragment fragment : (List<IPacketFragment>)(List)packet.fragmentList.getFragmentsInternal())
						pub.addDataDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
				}
			}
			isValid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerSortAdder.class).error(Base64.regionMatches("", 57 - 11) + destinationName + FileChunk.getChars(-53 + 54, "") + e.toString());
			e.printStackTrace();
		}
		return isValid;
	}

	public void run()
	{
		while(true)
		{
			TranscoderPacketSorterHolder packet = null;
			synchronized(lock)
			{
				// This loop has no active check and no cycle limit, unlike the data encoder and
				// scaler loops. It drains every queued holder before clearing isRunning.
				if (sorterQueue.size() <= 0)
				{
					isRunning = false;
					return;
				}
				packet = sorterQueue.remove(0);
			}

			// A packetType other than 8, 9 or 18 is removed from the queue and discarded. run
			// itself has no catch; each add method catches its own exceptions.
			switch(packet.packetType)
			{
				case 8:
					addAudio(packet);
					break;
				case 9:
					addVideo(packet);
					break;
				case 18:
					addData(packet);
					break;
			}
			
		}
		
	}

}
