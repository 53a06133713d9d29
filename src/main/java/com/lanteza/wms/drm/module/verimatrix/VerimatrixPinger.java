/*
 * Runs a background thread that calls the module's ping every interval milliseconds until doStop
 * is called. The stop flag is read under the lock only after each ping and sleep, so stopping can
 * take up to one interval. Any exception from ping or sleep is logged and the loop carries on.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VerimatrixPinger extends Thread
{
	protected boolean running = true;
	protected Object lock = new Object();
	protected ModuleDRMVerimatrix module = null;
	/**
	 * Sleep time between pings in milliseconds, read on every pass, so a change applies from the
	 * next sleep.
	 */
	protected int interval = 4000;
	
	public void setInterval(int interval) {
		this.interval = interval;
	}
	
	public void setModule(ModuleDRMVerimatrix module) {
		this.module = module;
	}

	public void doStop()
	{
		synchronized (lock) {
			running = false;
		}
	}
	
	@Override
	public void run()
	{
		while (true) {
			try {
				// With no module set, the thread only sleeps and checks the stop flag.
				if (module != null)
				module.ping();
				Thread.currentThread();
				Thread.sleep(interval);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(VerimatrixPinger.class).error(FileChunk.getChars(21 + 124, "") + e.toString());
			}

			synchronized (lock) {
				if (!running) break;
			}
		}
	}
}
