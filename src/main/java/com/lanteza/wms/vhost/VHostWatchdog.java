/*
 * Runs a virtual host's periodic maintenance on its own thread. Each pass counts itself, calls
 * doWatchdog on the host, then sleeps for interval milliseconds. Another thread stops it with
 * halt, which clears the running flag under the object's lock. The loop reads that flag under the
 * same lock only after a sleep, so a stop takes effect once the current pass and sleep finish.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{
	private VHost vHost = null;
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	/**
	 * Counts loop passes, including passes whose host call or sleep threw.
	 */
	private long runCount = 0;
	
	public VHostWatchdog(VHost vHost, int interval)
	{
		super(vHost);
		this.vHost = vHost;
		this.interval = interval;
	}
	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(255, ""));
		this.running = false;
	}
	
	public long getRunCount()
	{
		return runCount;
	}
	
	public void run() 
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", -10));
		
		// Only a cleared running flag ends the loop. Any exception, including an
		// InterruptedException from the sleep, is caught, and the next pass starts at once without
		// reaching the flag check.
		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(19, "") + vHost);
				
				runCount++;

				if (vHost != null)
					this.vHost.doWatchdog();
	
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 325) + interval);
	
				Thread.sleep(this.interval);
	
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 319) + running);
				
				synchronized(this)
				{
					if (!running)
						break;
				}
			}
			catch(Exception e)
			{
				if (debug) WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(-66, "") + e.toString());
			}
		}
		
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("", 55));		
	}
}
