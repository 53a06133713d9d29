/*
 * Converts packet timecodes to DVR time by a fixed offset from one anchor pair. Until setMapping
 * is called, or after resetNextDvrTime, only the next DVR time is known and conversion gives -1.
 */
package com.lanteza.wms.dvr;

/**
 * Maps packet time to DVR time: the DVR time a mapping starts at and the packet time it starts from.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 marks that no mapping is set yet.
	 */
	private long packetTime = -1;

	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	// DVR time of a packet time, -1 before a mapping is set
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			return -1;
		// For example, an anchor of DVR 5000 at packet 2000 maps packet 2500 to 5500; earlier
		// packets give smaller values.
		return dvrTime + (packetTime - this.packetTime);
	}
}
