/*
 * Each size counted in raises both the total and the remaining bytes, while written sizes lower
 * only the remaining. Remaining therefore falls to zero once everything is written, and all
 * methods share the instance lock.
 */
package com.lanteza.wms.rtp.model;

// Tracks the bytes and packets of one RTP response until all are written
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remaining = 0;
	private int packetCount = 0;

	public synchronized long incTotalSize(int size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	/**
	 * For example, after adding 100 and then 50, writing 120 leaves a remaining of 30.
	 */
	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
	}

	public synchronized void setCompleteTime(long completeTime)
	{
	}
}
