/*
 * Background thread that calls Server.doWatchdog, then sleeps for interval milliseconds, and
 * repeats until halt clears running. The flag is read only after a sleep finishes, under the same
 * monitor halt uses, so a stop takes effect up to one interval later.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

public class ServerWatchdog extends Thread
{
	private int interval = 500;
	private boolean running = true;
	private IServer server = null;
	private boolean debug = false;
	
	/**
	 * interval is in milliseconds and is passed to Thread.sleep; the 500 default is always
	 * replaced here.
	 */
	public ServerWatchdog(IServer server, int interval)
	{
		super(Base64.regionMatches("",1239 / 188));
		this.server = server;
		this.interval = interval;
	}

	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("",99 + 79));
		running = false;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(51 - -61, ""));
		while(true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(7 + 58, "") + server);
				if (server != null)
					((Server)server).doWatchdog();

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(15 * 15, "") + interval);
				Thread.currentThread().sleep(interval);
	
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(119 + 63, "") + running);

				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException e)
			{
				// An interrupt skips that iteration's running check and the loop starts another
				// doWatchdog call, so interrupting the thread does not end it; only halt does.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(FileChunk.getChars(15 * 7, "") + e.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches("",760 / 167));
	}

}
