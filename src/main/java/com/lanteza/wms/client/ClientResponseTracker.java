/*
 * Counts the bytes queued for one response. incTotalSize raises both the total and the remaining
 * count, and decRemaingSize lowers only the remaining count as bytes go out; getSent is the
 * difference between the two.
 */
package com.lanteza.wms.client;

import java.util.HashMap;
import java.util.Map;

// tracks how much of one response has gone out on the socket, with player info attached
public class ClientResponseTracker
{
	private long size = 0;
	private long remaining = 0;
	private int packetCount = 0;
	private Map<String, Object> info = new HashMap<String, Object>();

	public synchronized long incTotalSize(int bytes)
	{
		size += bytes;
		remaining += bytes;
		return size;
	}

	public synchronized void decRemaingSize(long bytes)
	{
		remaining -= bytes;
	}

	public synchronized long getSize() { return size; }
	public synchronized long getRemaining() { return remaining; }
	/**
	 * Example: 1000 bytes queued and 600 written leaves remaining at 400, and getSent returns 600.
	 */
	public synchronized long getSent() { return size - remaining; }
	public synchronized void incPacketCount() { packetCount++; }
	public synchronized void decPacketCount() { packetCount--; }
	public synchronized int getPacketCount() { return packetCount; }
	/**
	 * The send and completion times are accepted but not stored.
	 */
	public synchronized void setSendTime(long sendTime) { }
	public synchronized void setCompleteTime(long completeTime) { }
	public synchronized Object getInfo(String key) { return info.get(key); }
	public synchronized void putInfo(String key, Object value) { info.put(key, value); }
}
