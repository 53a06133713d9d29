/*
 * Callback interface for idle clients that IdleWorkersUtil assigns to its worker threads.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
