/*
 * Measures how a response's bytes move through MINA writes. While a pending RTPResponseTracker
 * exists, each queued write request adds its size and a packet to it and is remembered by write
 * id. Bytes reported as written reduce the tracker's remaining size. When its last request
 * completes, any leftover remaining size is cleared and the completion time is stamped.
 * getPendingTracker creates the tracker on demand, and onResponseWriteStop detaches it so later
 * writes are not tracked. Every method synchronizes on the listener.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;

public class RTPWriteListener implements IWriteListener, IResponseListener
{

	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean closed = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}

	/**
	 * Drops all references and the id map, so later callbacks find no trackers.
	 */
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest request)
	{
		if (pendingTracker != null)
		{
			boolean trackIt = true;
			int packetByteCount = 0;
			Object message = request.getMessage();
			if (message instanceof ByteBuffer)
			{
				// A message that is not a ByteBuffer is logged, counted as 0 bytes, and still
				// counted as a packet.
				packetByteCount = ((ByteBuffer) message).limit();
			}
			else
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(43 + 78, ""));
			}

			if (trackIt)
			{
				long totalSize = pendingTracker.incTotalSize(packetByteCount);
				pendingTracker.incPacketCount();

				// Stamps the send time on the first packet only. For example, a first 1200-byte
				// packet gives a total of 1200, which matches, while a second one gives 2400,
				// which does not.
				if (totalSize == packetByteCount)
					pendingTracker.setSendTime(System.currentTimeMillis());

				trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
			}
		}
	}

	public synchronized void onWriteWriteRequest(IoFilter.WriteRequest request, long wroteByteCount)
	{
		long writeId = request.getWriteId();
		// Write requests with a negative id are ignored.
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(wroteByteCount);
			// Remembers the tracker that most recently had bytes written.
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// When its last packet completes, any remaining bytes are subtracted so the remaining
			// size ends at 0.
			if (tracker.getPacketCount() == 0)
			{
				long remainingSize = tracker.getRemaining();
				if (remainingSize != 0)
					tracker.decRemaingSize(remainingSize);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage message)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage message)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();
		return pendingTracker;
	}

}
