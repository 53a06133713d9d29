/*
 * Listener told by IdleWorkersUtil as each worker starts and is halted.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
