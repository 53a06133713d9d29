/*
 * Assigns one client's outgoing socket writes to per-response trackers. A caller gets the current
 * tracker from getPendingTracker. While it is set, each queued write request adds its size and one
 * packet to it and is mapped by write id. As bytes go out, onWriteWriteRequest subtracts them from
 * that tracker's remaining size. onCompleteWriteRequest drops the mapping and, when the tracker's
 * last packet completes, clears any leftover remainder and stamps the completion time.
 * onResponseWriteStop ends the current response, so the next getPendingTracker call creates a new
 * tracker.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener,IResponseListener
{
	private IClient client = null;
	private ClientResponseTracker currentTracker = null;
	private ClientResponseTracker lastTracker = null;
	/**
	 * Entries live from queueing until completion, so several in-flight writes can share one
	 * tracker.
	 */
	private Map<Long,ClientResponseTracker> trackersByWriteId = new HashMap<Long,ClientResponseTracker>();
	/**
	 * Limits the client-id mismatch debug message to once per listener.
	 */
	private boolean loggedClientMismatch = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		// Writes queued while no response is active are not tracked.
		if (this.currentTracker != null)
		{
			boolean add = true;
			
			int dataSize = 0;
			Object m = writeRequest.getMessage();
			if (m instanceof ByteBuffer)
			{
				ByteBuffer buf = (ByteBuffer)m;
				// A plain buffer counts its limit, unless it carries a FastMinaMessage, whose own
				// size is used instead.
				dataSize = buf.limit();
				
				Object bufExtra = buf.getExtra();
				if (bufExtra != null && bufExtra instanceof FastMinaMessage)
				{
					dataSize = ((FastMinaMessage)bufExtra).getSize();
				}
			}
			else if (m instanceof RtmpResponseMessage)
			{
				RtmpResponseMessage rtmpWriteMessage = (RtmpResponseMessage)m;
				RtmpResponseEncoder encoder = null;
				// Counts the header length returned by outputHeader plus the body length.
				dataSize = RtmpResponseEncoder.outputHeader(rtmpWriteMessage, encoder) + rtmpWriteMessage.getBodyLength();
				// Tagging the request with this client's id lets the write and complete callbacks
				// ignore other clients' requests; a message for another client is not counted.
				if (rtmpWriteMessage.getClientId() == this.client.getClientId())
					writeRequest.setClientId(this.client.getClientId());
				else
				{
					add = false;
					if (!this.loggedClientMismatch)
					{
						WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.getChars(39-1,"")+rtmpWriteMessage.getClientId()+Base64.regionMatches("",629/139)+this.client.getClientId()+Base64.regionMatches("",13- -17)+this.client.getProtocol());
						this.loggedClientMismatch = true;
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.getChars(472/100,""));
			
			if (add)
			{
				long totalSize = this.currentTracker.incTotalSize(dataSize);
				this.currentTracker.incPacketCount();
				// The send time is stamped when the running total equals this write's size, as
				// when the tracker held nothing before: 0 plus 300 gives 300.
				if (totalSize == dataSize)
					this.currentTracker.setSendTime(System.currentTimeMillis());
				
				this.trackersByWriteId.put(new Long(writeRequest.getWriteId()), this.currentTracker);
			}
			
		}
	}

	/**
	 * Skips negative write ids and requests tagged for another client; a client id below zero
	 * counts as untagged and is still processed.
	 */
	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;
		
		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != this.client.getClientId())
			return;
		
		ClientResponseTracker tracker = (ClientResponseTracker)this.trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			// Subtracts the bytes just written and records this tracker as the most recent one
			// with progress, which getLastTracker returns.
			tracker.decRemaingSize(writeSize);
			this.lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest)
	{
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;
		
		int clientId = writeRequest.getClientId();
		if (clientId >= 0 && clientId != this.client.getClientId())
			return;
		
		// The mapping is removed, so a second completion for the same id finds nothing.
		ClientResponseTracker tracker = (ClientResponseTracker)this.trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// Only the last outstanding packet closes the tracker; any unsent remainder is
			// subtracted so that remaining ends at zero.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage writeMessage)
	{
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage writeMessage)
	{
		// Later writes go untracked until getPendingTracker creates a new tracker, while the old
		// tracker keeps receiving progress through trackersByWriteId.
		this.currentTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker()
	{
		return this.lastTracker;
	}
	
	/**
	 * Creates the tracker on first use; repeated calls before onResponseWriteStop return the same
	 * instance.
	 */
	public synchronized ClientResponseTracker getPendingTracker()
	{
		if (this.currentTracker == null)
			this.currentTracker = new ClientResponseTracker();
		
		return this.currentTracker;
	}
}
