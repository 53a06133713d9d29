/*
 * Keeps running totals of messages and bytes going in, going out and lost, plus file bytes in and
 * out, and turns them into per-second rates. The totals fall into three groups, and each group has
 * its own lock. The increments, getters and rate getters of a group take that group's lock, so
 * work on one group does not block the others. The rate getters share four per-slot arrays with
 * computeRate, which measures against a base sample that slides forward over time. clone, add,
 * addDifference and doSet copy or combine whole counters one group at a time.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * These are slot indexes into the four rate arrays, one per counter. MAX_BASE_ID is the array
	 * length, so a new counter needs a new index below it and MAX_BASE_ID raised to match.
	 */
	private static final int BASE_MESSAGES_IN_COUNT = 0;
	private static final int BASE_MESSAGES_OUT_COUNT = 1;
	private static final int BASE_MESSAGES_LOSS_COUNT = 2;
	private static final int BASE_MESSAGES_IN_BYTES = 3;
	private static final int BASE_MESSAGES_OUT_BYTES = 4;
	private static final int BASE_MESSAGES_LOSS_BYTES = 5;
	private static final int BASE_FILE_IN_BYTES = 6;
	private static final int BASE_FILE_OUT_BYTES = 7;
	private static final int MAX_BASE_ID = 8;
	
	/**
	 * When true, the in and out message and byte increments print a line to standard output before
	 * they update. The loss and file increments never print.
	 */
	private boolean debugLog = false;
    private long messagesInCount = 0;
    private long messagesOutCount = 0;
    private long messagesLossCount = 0;
    
    private long messagesInBytes = 0;
    private long fileInBytes = 0;
    private long messagesOutBytes = 0;
    private long fileOutBytes = 0;
    private long messagesLossBytes = 0;
    
	/**
	 * inLock guards message-in count, message-in bytes and file-in bytes with their rate slots.
	 * outLock guards the matching out fields, and lossLock guards the two loss fields.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();	
	
	/**
	 * A base or pending sample must be older than this many milliseconds before computeRate moves
	 * it forward.
	 */
	private long rateIntervalMillis = 2000;
 	/**
 	 * For each slot, baseCounts and baseTimes hold the sample that rates are measured from.
 	 * pendingCounts and pendingTimes hold the next base, and a pendingTimes of -1 means no pending
 	 * sample yet.
 	 */
 	private long baseCounts[] = new long[MAX_BASE_ID];
 	private long pendingCounts[] = new long[MAX_BASE_ID];
 	private long baseTimes[] = new long[MAX_BASE_ID];
 	private long pendingTimes[] = new long[MAX_BASE_ID];
	
	public IOPerformanceCounter()
	{
		super();	
		
		// Every slot starts with a count of zero, a base time equal to construction time and no
		// pending sample, so the first rate read measures from creation.
		long now = System.currentTimeMillis();
		
		for(int i=0;i<baseTimes.length;i++)
		{
			baseCounts[i] = 0;
			pendingCounts[i] = 0;
			baseTimes[i] = now;
			pendingTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one slot's rate state into another counter. The caller holds the lock of that slot's
	 * group.
	 */
	private final void copySlotTo(int slot, IOPerformanceCounter chartData)
	{
		chartData.baseCounts[slot] = baseCounts[slot];
		chartData.pendingCounts[slot] = pendingCounts[slot];
		chartData.baseTimes[slot] = baseTimes[slot];
		chartData.pendingTimes[slot] = pendingTimes[slot];
	}
	
	/**
	 * Builds a new plain IOPerformanceCounter, never a subclass, holding these totals and rate
	 * state. Each group is copied under its own lock in turn, so each group is consistent with
	 * itself, but the three groups may come from slightly different moments. debugLog is not
	 * copied and stays false.
	 */
	@Override
	@NoMBean
    public IOPerformanceCounter clone()
    {
		IOPerformanceCounter chartData = new IOPerformanceCounter();
		synchronized(inLock)
		{
			chartData.messagesInCount = this.messagesInCount;
			chartData.messagesInBytes = this.messagesInBytes;
			chartData.fileInBytes = this.fileInBytes;
			copySlotTo(BASE_MESSAGES_IN_COUNT, chartData);
			copySlotTo(BASE_MESSAGES_IN_BYTES, chartData);
			copySlotTo(BASE_FILE_IN_BYTES, chartData);
		}
		synchronized(outLock)
		{
			chartData.messagesOutCount = this.messagesOutCount;
			chartData.messagesOutBytes = this.messagesOutBytes;
			chartData.fileOutBytes = this.fileOutBytes;
			copySlotTo(BASE_MESSAGES_OUT_COUNT, chartData);
			copySlotTo(BASE_MESSAGES_OUT_BYTES, chartData);
			copySlotTo(BASE_FILE_OUT_BYTES, chartData);
		}
		synchronized(lossLock)
		{
			chartData.messagesLossCount = this.messagesLossCount;
			chartData.messagesLossBytes = this.messagesLossBytes;
			copySlotTo(BASE_MESSAGES_LOSS_COUNT, chartData);
			copySlotTo(BASE_MESSAGES_LOSS_BYTES, chartData);
		}
		
		return chartData;
    }
	
	/**
	 * For each total, this += newData - prevPerfData. A null prevPerfData counts as zero, so all
	 * of newData is added. Example: an in-count of 10, newData 50 and prev 40 gives 20. The two
	 * arguments' fields are read directly, without their locks, and rate slots are left alone.
	 */
	@NoMBean
	public void addDifference(IOPerformanceCounter newData, IOPerformanceCounter prevPerfData)
	{
		synchronized(inLock)
		{
			messagesInCount += newData.messagesInCount - (prevPerfData != null?prevPerfData.messagesInCount:0);
			messagesInBytes += newData.messagesInBytes - (prevPerfData != null?prevPerfData.messagesInBytes:0);
			fileInBytes += newData.fileInBytes - (prevPerfData != null?prevPerfData.fileInBytes:0);
		}
		synchronized(outLock)
		{
			messagesOutCount += newData.messagesOutCount - (prevPerfData != null?prevPerfData.messagesOutCount:0);
			messagesOutBytes += newData.messagesOutBytes - (prevPerfData != null?prevPerfData.messagesOutBytes:0);
			fileOutBytes += newData.fileOutBytes - (prevPerfData != null?prevPerfData.fileOutBytes:0);
		}
		synchronized(lossLock)
		{
			messagesLossCount += newData.messagesLossCount - (prevPerfData != null?prevPerfData.messagesLossCount:0);
			messagesLossBytes += newData.messagesLossBytes - (prevPerfData != null?prevPerfData.messagesLossBytes:0);
		}		
	}
	
	/**
	 * Zeroes the totals one group at a time. The rate arrays keep their base and pending samples.
	 */
	@NoMBean
	public void clear()
	{
		synchronized(inLock)
		{
			messagesInCount = 0;
			messagesInBytes = 0;
			fileInBytes = 0;
		}
		synchronized(outLock)
		{
			messagesOutCount = 0;
			messagesOutBytes = 0;
			fileOutBytes = 0;
		}
		synchronized(lossLock)
		{
			messagesLossCount = 0;
			messagesLossBytes = 0;
		}				
	}
	
	/**
	 * Adds each total of ioPerf into this counter. The getters take ioPerf's lock for the same
	 * group while this object's lock is held, so the two locks nest in this-then-argument order.
	 */
	@NoMBean
	public void add(IOPerformanceCounter ioPerf)
	{
		synchronized(inLock)
		{
			this.messagesInCount += ioPerf.getMessagesInCount();
			this.messagesInBytes += ioPerf.getMessagesInBytes();
			this.fileInBytes += ioPerf.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount += ioPerf.getMessagesOutCount();
			this.messagesOutBytes += ioPerf.getMessagesOutBytes();
			this.fileOutBytes += ioPerf.getFileOutBytes();
		}
		synchronized(lossLock)
		{	
			this.messagesLossCount += ioPerf.getMessagesLossCount();
			this.messagesLossBytes += ioPerf.getMessagesLossBytes();
		}
	}
	
	/**
	 * Overwrites the totals with inPerfData's values, read through its getters. Rate slots and
	 * debugLog keep their current values.
	 */
	@NoMBean
	public void doSet(IOPerformanceCounter inPerfData)
	{
		synchronized(inLock)
		{
			this.messagesInCount = inPerfData.getMessagesInCount();
			this.messagesInBytes = inPerfData.getMessagesInBytes();
			this.fileInBytes = inPerfData.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount = inPerfData.getMessagesOutCount();
			this.messagesOutBytes = inPerfData.getMessagesOutBytes();
			this.fileOutBytes = inPerfData.getFileOutBytes();
		}
		synchronized(lossLock)
		{	
			this.messagesLossCount = inPerfData.getMessagesLossCount();
			this.messagesLossBytes = inPerfData.getMessagesLossBytes();
		}
	}
	
	/**
	 * Counts one incoming message and adds its bytes. It returns the new in-byte total, not the
	 * count.
	 */
	@NoMBean
	public long incrementMessagesIn(long messageBytes)
	{
		if (debugLog)
			System.out.println(Base64.regionMatches("", -28 - -10) + messageBytes + "" + (this.messagesInBytes + messageBytes));
		synchronized(inLock)
		{
			this.messagesInCount++;
			this.messagesInBytes += messageBytes;
			return this.messagesInBytes;
		}
	}

	/**
	 * File bytes are a total separate from message bytes and have their own rate slot.
	 */
	@NoMBean
	public long incrementFileIn(long fileBytes)
	{
		synchronized(inLock)
		{
			this.fileInBytes += fileBytes;
			return this.fileInBytes;
		}
	}

	/**
	 * Adds a batch of messageCount messages carrying messageBytes bytes in all, and returns the
	 * in-byte total.
	 */
	@NoMBean
	public long incrementMessagesIn(long messageBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(53 * 55, "") + messageBytes + "" + (this.messagesInBytes + messageBytes));
		synchronized(inLock)
		{
			this.messagesInCount += messageCount;
			this.messagesInBytes += messageBytes;
			return this.messagesInBytes;
		}
	}
	
	/**
	 * Adds to the in-byte total without changing the message count.
	 */
	@NoMBean
	public long incrementBytesIn(long messageBytes)
	{
		if (debugLog)
			System.out.println(Base64.regionMatches("", 57 * 35) + messageBytes + "" + (this.messagesInBytes + messageBytes));
			
		synchronized(inLock)
		{
			this.messagesInBytes += messageBytes;
			return this.messagesInBytes;
		}
	}
	
	/**
	 * Returns the new message count, whereas the overloads that take bytes return the byte total.
	 */
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			this.messagesInCount++;
			return this.messagesInCount;
		}
	}
	
	/**
	 * This is the out counterpart of incrementMessagesIn(long): one message plus its bytes, and it
	 * returns the out-byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(57 + 119, "") + messageBytes + "" + (this.messagesOutBytes + messageBytes));
			
		synchronized(outLock)
		{
    		this.messagesOutCount++;
    		this.messagesOutBytes += messageBytes;
			return this.messagesOutBytes;
		}
	}

	@NoMBean
	public long incrementFileOut(long fileBytes)
	{
		synchronized(outLock)
		{
			this.fileOutBytes += fileBytes;
			return this.fileOutBytes;
		}
	}

	/**
	 * Loss increments never print a debug line. This one returns the loss-byte total.
	 */
	@NoMBean
	public long incrementMessagesLoss(long messageBytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			this.messagesLossBytes += messageBytes;
			return this.messagesLossBytes;
		}
	}
	
	/**
	 * Adds a batch of messageCount outgoing messages and messageBytes bytes, and returns the
	 * out-byte total.
	 */
	@NoMBean
	public long incrementMessagesOut(long messageBytes, long messageCount)
	{
		if (debugLog)
			System.out.println(Base64.regionMatches("", 306 / 72) + messageBytes + "" + (this.messagesOutBytes + messageBytes));
		synchronized(outLock)
		{
    		this.messagesOutCount += messageCount;
    		this.messagesOutBytes += messageBytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long messageBytes, long messageCount)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount += messageCount;
			this.messagesLossBytes += messageBytes;
			return this.messagesLossBytes;
		}
	}

	
	/**
	 * Adds to the out-byte total without counting a message.
	 */
	@NoMBean
	public long incrementBytesOut(long messageBytes)
	{
		if (debugLog)
			System.out.println(FileChunk.getChars(598 / 155, "") + messageBytes + "" + (this.messagesOutBytes + messageBytes));
		
		synchronized(outLock)
		{
			this.messagesOutBytes += messageBytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long messageBytes)
	{
		synchronized(lossLock)
		{
			this.messagesLossBytes += messageBytes;
			return this.messagesLossBytes;
		}
	}

	
	/**
	 * Returns the new out count, not bytes.
	 */
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}
	
	/**
	 * Reading under the group lock means a 64-bit total is never seen half-written by a concurrent
	 * increment.
	 */
	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return messagesInCount;
		}
	}

	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return messagesOutCount;
		}
	}
	
	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return messagesLossCount;
		}
	}
	
	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return messagesInBytes;
		}
	}
	
	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return messagesOutBytes;
		}
	}
	
	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return messagesLossBytes;
		}
	}
	
	// per-second rate since the base sample; the base moves forward through a pending sample every rateIntervalMillis
	private final long computeRate(int baseId, long currentValue)
	{
		// The caller must hold the lock of baseId's group, because this method reads and moves
		// that slot's samples. The rate is (currentValue - base count) * 1000 / elapsed ms,
		// rounded. If no time has elapsed, or elapsed time is negative, it returns 0.
		long rate = 0L;
		long now = System.currentTimeMillis();
		
		if (baseTimes[baseId] == -1L)
		{
			baseCounts[baseId] = currentValue;
			baseTimes[baseId] = now;
		}
		else 
		{
			// Example: a base of 1000 at 0 ms and a current value of 5000 at 2000 ms gives
			// round(1000 * 4000 / 2000) = 2000 per second.
			long deltaTime = now - baseTimes[baseId];
			if (deltaTime > 0)
			{
				rate = Math.round(1000.0 * (double)(currentValue-baseCounts[baseId])/deltaTime);
			}
			
			// advance
			if (pendingTimes[baseId] == -1L)
			{
				// Once the base is older than the interval, the current value becomes the pending
				// sample. With 2000 ms, a base at 0 and a call at 2100, pending becomes that value
				// at 2100.
				if (now - baseTimes[baseId] > rateIntervalMillis)
				{
					pendingCounts[baseId] = currentValue;
					pendingTimes[baseId] = now;
				}
			}
			else // increment base to catch up with pending
			{
				// The pending sample becomes the base once it is itself older than the interval;
				// in the example, a call at 4200 moves the base to 2100. With frequent reads the
				// base stays about 2 to 4 seconds behind. Samples move only when a rate getter
				// runs.
				if (now - pendingTimes[baseId] > rateIntervalMillis)
				{
					baseCounts[baseId] = pendingCounts[baseId];
					baseTimes[baseId] = pendingTimes[baseId];
					pendingCounts[baseId] = 0L;
					pendingTimes[baseId] = -1L;
				}
			}
		}
		return rate;
	}

	/**
	 * Count rates come back as long. The byte-rate getters widen the same rounded long to double,
	 * so they never carry a fraction.
	 */
	public long getMessagesInCountRate()
	{
		long rate = 0L;
		synchronized(inLock)
		{
			rate = computeRate(BASE_MESSAGES_IN_COUNT, messagesInCount);
		}
		return rate;
	}

	public long getMessagesOutCountRate()
	{
		long rate = 0L;
		synchronized(outLock)
		{
			rate = computeRate(BASE_MESSAGES_OUT_COUNT, messagesOutCount);
		}
		return rate;
	}
	
	public long getMessagesLossCountRate()
	{
		long rate = 0L;
		synchronized(lossLock)
		{
			rate = computeRate(BASE_MESSAGES_LOSS_COUNT, messagesLossCount);
		}
		return rate;
	}

	public double getMessagesInBytesRate()
	{
		double rate = 0.0;
		synchronized(inLock)
		{
			rate = computeRate(BASE_MESSAGES_IN_BYTES, messagesInBytes);
		}
		return rate;
	}

	public double getFileInBytesRate()
	{
		double rate = 0.0;
		synchronized(inLock)
		{
			rate = computeRate(BASE_FILE_IN_BYTES, fileInBytes);
		}
		return rate;
	}

	public double getMessagesOutBytesRate()
	{
		double rate = 0.0;
		synchronized(outLock)
		{
			rate = computeRate(BASE_MESSAGES_OUT_BYTES, messagesOutBytes);
		}
		return rate;
	}

	@NoMBean
	public double getFileOutBytesRate()
	{
		double rate = 0.0;
		synchronized(outLock)
		{
			rate = computeRate(BASE_FILE_OUT_BYTES, fileOutBytes);
		}
		return rate;
	}

	public double getMessagesLossBytesRate()
	{
		double rate = 0.0;
		synchronized(lossLock)
		{
			rate = computeRate(BASE_MESSAGES_LOSS_BYTES, messagesLossBytes);
		}
		return rate;
	}
	
	public void dummy()
	{
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
	
}
