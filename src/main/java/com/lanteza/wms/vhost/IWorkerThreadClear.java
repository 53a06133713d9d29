/*
 * Hook that a worker thread implements to drop its per-task state.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	void clear();
}
