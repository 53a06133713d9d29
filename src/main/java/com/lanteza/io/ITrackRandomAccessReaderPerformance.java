/*
 * Lets a reader accept client and stream IOPerformanceCounter trackers.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

public interface ITrackRandomAccessReaderPerformance
{
	public void setClientIOTracker(IOPerformanceCounter ioperf);
	public void setStreamIOTracker(IOPerformanceCounter ioperf);
}
