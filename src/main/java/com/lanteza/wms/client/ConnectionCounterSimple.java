/*
 * Keeps running connection statistics: totals of accepted and rejected attempts, a count per
 * rejection reason, the number currently open, and the time of the last accept, reject and
 * disconnect as both a Date and a millisecond stamp. Callers supply every time value. Each update
 * and each getter holds this object's monitor, so a reader never sees an update half applied. No
 * listeners, validator or key checks take part.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
    private long total = 0; 
    private long totalAccepted = 0;
    private long totalRejected = 0;
    /**
     * Indexed by rejection reason and sized 2, so only reasons 0 and 1 are valid; any other value
     * throws ArrayIndexOutOfBoundsException in incrementReject and in the by-reason getters.
     */
    private long rejectedCountByReason[] = new long[2];
    /**
     * Rises on each accepted connection and falls only on a decrement whose netConnectionCounted
     * flag is true.
     */
    private long current = 0;       
    private Date lastConnectAcceptedTime = null;
    private long lastConnectAcceptedStamp = 0;
    private Date lastConnectRejectedTime = null;
    private long lastConnectRejectedStamp = 0;
    private Date lastDisconnectTime = null;
    private long lastDisconnectStamp = 0;
    private Date lastConnectRejectedByReasonTimes[] = new Date[2];
    private long lastConnectRejectedByReasonStamps[] = new long[2];
    
    public ConnectionCounterSimple()
	{
    	initCounters();
	}

    /**
     * Resets each per-reason slot to zero or null; the loop bound comes from
     * rejectedCountByReason, so the three per-reason arrays must keep the same length.
     */
    private final void initCounters()
    {
		for (int i=0;i<rejectedCountByReason.length;i++)
		{
			rejectedCountByReason[i]                    = 0;
			lastConnectRejectedByReasonTimes[i]            = null;
			lastConnectRejectedByReasonStamps[i]        = 0;
		}
    }
    
	@NoMBean
	public void incrementAccept(com.lanteza.wms.client.ConnectionHolder holder,java.util.Date stampTime,long stamp) {
		// The stamps and all three counters change under one lock, so a synchronized reader always
		// sees total equal to totalAccepted plus totalRejected.
		synchronized(this)
		{
			this.lastConnectAcceptedTime = stampTime;
			this.lastConnectAcceptedStamp = stamp;
			this.total++;
			this.totalAccepted++;
			this.current++;
		}
	}
	
	@NoMBean
	public void incrementReject(com.lanteza.wms.client.ConnectionHolder holder,int reason,java.util.Date stampTime,long stamp) {
		synchronized(this)
		{
			this.lastConnectRejectedTime = stampTime;
			this.lastConnectRejectedStamp = stamp;
			this.lastConnectRejectedByReasonTimes[reason] = stampTime;
			this.lastConnectRejectedByReasonStamps[reason] = stamp;
			this.rejectedCountByReason[reason]++;
			this.total++;
			this.totalRejected++;
		}
	}

	/**
	 * The caller's values are stored as the last disconnect time even when netConnectionCounted is
	 * false; despite their names, these parameters carry the disconnect time.
	 */
	@NoMBean
	public void decrement(com.lanteza.wms.client.ConnectionHolder holder,boolean netConnectionCounted,java.util.Date lastConnectAcceptedTime,long lastConnectAcceptedStamp)
	{
		synchronized(this) 
		{
			this.lastDisconnectTime = lastConnectAcceptedTime;
			this.lastDisconnectStamp = lastConnectAcceptedStamp;
			if (netConnectionCounted)
				this.current--;
		}
	}
	
	// Getters
	public synchronized long getCurrent()                                                           { return current; }
	public synchronized long getLastConnectAcceptedStamp()											{ return lastConnectAcceptedStamp; }
	public synchronized String getLastConnectAcceptedStampString()									{ return formatStamp(lastConnectAcceptedStamp); }
	public synchronized Date getLastConnectAcceptedTime()											{ return lastConnectAcceptedTime; }
	public synchronized String getLastConnectAcceptedTimeString()									{ return formatDate(lastConnectAcceptedTime); }
	public synchronized long getLastConnectRejectedStamp()											{ return lastConnectRejectedStamp; }
	public synchronized String getLastConnectRejectedStampString()									{ return formatStamp(lastConnectRejectedStamp); }
	public synchronized Date getLastConnectRejectedTime()											{ return lastConnectRejectedTime; }
	public synchronized String getLastConnectRejectedTimeString()									{ return formatDate(lastConnectRejectedTime); }
	public synchronized String getLastConnectRejectedByReasonStampString(int reason)				{ return formatStamp(lastConnectRejectedByReasonStamps[reason]); }
	public synchronized long getLastConnectRejectedByReasonStamp(int reason)						{ return lastConnectRejectedByReasonStamps[reason]; }
	public synchronized Date getLastConnectRejectedByReasonTime(int reason)							{ return lastConnectRejectedByReasonTimes[reason]; }
	public synchronized String getLastConnectRejectedByReasonTimeString(int reason)					{ return formatDate(lastConnectRejectedByReasonTimes[reason]); }
	public synchronized String getLastDisconnectStampString()										{ return formatStamp(lastDisconnectStamp); }
	public synchronized long getLastDisconnectStamp()												{ return lastDisconnectStamp;   }
	public synchronized Date getLastDisconnectTime()												{ return lastDisconnectTime; }
	public synchronized String getLastDisconnectTimeString()										{ return formatDate(lastDisconnectTime); }
	public synchronized long getTotal()																{ return total; }
	public synchronized long getTotalAccepted()														{ return totalAccepted; }
	public synchronized long getTotalRejected()														{ return totalRejected; }
	
    /**
     * A never-set date gives a fixed placeholder; any other date is rendered by FastDateFormat
     * with the default time zone and locale from SystemUtils.
     */
    private final String formatDate(Date date)
    {
        if (date == null)
            return FileChunk.getChars(21-(-15), "j`pbz");
        else 
            return FastDateFormat.getInstance(Base64.regionMatches("YX[3 LON$a&~qps+DE4b}+a`4O", 25-(-3)), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);      
    }
    
    /**
     * A stamp of zero means the event has not happened and gives a fixed placeholder; otherwise
     * the elapsed time is passed on, so a stamp taken 90000 ms ago becomes stampToString(90000).
     */
    private final String formatStamp(long stamp)
    {
        if (stamp == 0)
            return Base64.regionMatches("mascu", 615/173);
        else
            return StringUtils.stampToString(System.currentTimeMillis() - stamp);
    }

}
