/*
 * Background thread that calls the module's doWork over and over, sleeping interval milliseconds
 * between calls, until stopWorker clears running.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class BuyDRMWorker extends Thread
{
	private boolean running = true;
	private int interval = 500;
	private ModuleDRMBuyDRM module = null;
		
	public BuyDRMWorker(ModuleDRMBuyDRM module)
	{
		this.module = module;
	}
	
	public void stopWorker()
	{
		synchronized(this)
		{
			running = false;
		}
	}
	
	public int getInterval()
	{
		return interval;
	}
	
	public void setInterval(int interval)
	{
		this.interval = interval;
	}
	
	/**
	 * running is checked before and after each doWork, so a stop takes effect at the next check.
	 * Exceptions from doWork or an interrupted sleep are logged and the loop continues.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			synchronized(this)
			{
				if (!running)	
					break;
			}
			try
			{
				module.doWork();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.regionMatches("", 23 + 103) + e.toString());
			}
			synchronized(this)
			{
				if (!running)	
					break;
			}
			try
			{
				Thread.sleep(interval);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(BuyDRMWorker.class).error(Base64.regionMatches("", 63 - 1) + e.toString());
			}
		}
	}
}
