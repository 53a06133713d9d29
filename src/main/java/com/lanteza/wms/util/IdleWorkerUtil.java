/*
 * Runs as a named thread that calls onIdle on every registered client, then sleeps out the rest of
 * a poll interval, recording how long each pass took. Registration, unregistration and halt
 * synchronize on the worker, and run copies the client list under the same lock, so changes made
 * during a pass take effect on the next pass. halt only clears a flag. The loop checks that flag
 * after each client and before and after sleeping, so the thread ends at the next check rather
 * than at once.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	/**
	 * Milliseconds, because run passes the computed delay to Thread.sleep.
	 */
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;

	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		// The thread name is a fixed prefix followed by the worker's index.
		super(Base64.regionMatches("", 846 / 203)+index);
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public synchronized void halt()
	{
		running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify client)
	{
		idleClients.add(client);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		idleClients.remove(client);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int waitTime)
	{
		this.minimumWaitTime = waitTime;
	}
	
	public int getIndex()
	{
		return index;
	}	
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}

	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}

	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		// This copy is reused on every pass, so clients can be registered or removed while onIdle
		// calls run without holding the lock.
		List<IIdleNotify> workerClients = new ArrayList<IIdleNotify>();
		while (true)
		{
			try
			{
				workerClients.clear();
				synchronized(this)
				{
					workerClients.addAll(idleClients);
				}

				// Every client in one pass receives the same start timestamp.
				long startTs = System.currentTimeMillis();
				for (IIdleNotify client : workerClients)
				{
					if (client == null)
						continue;
					try
					{
						client.onIdle(startTs);
					}
					catch (Exception ex)
					{
						// A failing client is logged, and the pass continues with the next one.
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(FileChunk.getChars(17 * 51, "") + ex.toString());
					}
					if (!running)
						break;
				}
				lastProcessingTime = (int)(System.currentTimeMillis() - startTs);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;

				// wait out the rest of the poll interval, but at least the minimum wait time
				int delay = pollFreq - lastProcessingTime;
				// For example, with pollFreq 100 and minimum 5, a 30 ms pass sleeps 70 ms. A 98 ms
				// pass gives a delay of 2, which is below 5, so fellBehindCount rises and the
				// thread sleeps 5 ms. With a minimum of 0, a 120 ms pass is counted and does not
				// sleep.
				int minWaitTime = getMinimumWaitTime();
				if (delay < minWaitTime)
				{
					fellBehindCount++;
					delay = minWaitTime;
				}
				if (!running)
					break;

				// Clearing before the sleep drops this pass's references to clients while the
				// thread waits.
				workerClients.clear();

				if (delay > 0)
					sleep(delay);

				if (!running)
					break;
			}
			catch (InterruptedException ex)
			{
				// An interrupt is logged and the loop carries on, so only a cleared running flag
				// ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.regionMatches("", -40 - -19) + ex.toString());
			}
		}
	}
}
