/*
 * Purges a store as its DVR time advances; init binds the store before any times are fed in.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public abstract void init(IDvrStreamStore dvrStreamStore);
	public abstract void setCurrentDvrTime(long dvrTime);
	public abstract long getCurrentTime();
	public abstract long getLastPurgeTime();
}
