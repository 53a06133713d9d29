/*
 * Time-based gate: doLog is synchronized, so threads sharing one instance let through one message
 * per 10000 ms window.
 */
package com.lanteza.wms.logging;

// lets a repeated message through at most once per interval
public class WMSLoggingThrottle
{
	private long interval = 10000;
	private long lastLog = -1;

	public WMSLoggingThrottle()
	{
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// lastLog -1 lets the first call through; calls at 0, 4000 and 10000 ms return true, false
		// and true.
		if (lastLog < 0 || now - lastLog >= interval)
		{
			lastLog = now;
			return true;
		}
		return false;
	}
}
