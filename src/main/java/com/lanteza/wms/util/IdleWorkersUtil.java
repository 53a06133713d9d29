/*
 * Spreads idle clients over a pool of daemon worker threads. start creates workerCount
 * IdleWorkerUtil threads and tells the listeners. registerIdleClient hands each new client to the
 * next worker in round-robin order and records the choice, so unregisterIdleClient reaches the
 * same worker. halt stops every worker and forgets all clients.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// a set of idle worker threads; each idle client is served by one of them
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clients = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private Set<IIdleWorkerNotify> listeners = new HashSet<IIdleWorkerNotify>();
	private int nextWorker = 0;

	public void setWorkerCount(int workerCount)
	{
		// At least one worker is created, even for 0 or negative counts.
		this.workerCount = Math.max(1, workerCount);
	}

	public void setPollFreq(int pollFreq)
	{
		// pollFreq and minimumWaitTime only reach workers created by a later start().
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setMinimumWaitTime(minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		clients.clear();
	}

	public synchronized void registerIdleClient(IIdleNotify client)
	{
		// Before start, or for a client already registered, the call does nothing.
		if (workers.isEmpty() || clients.containsKey(client))
			return;
		// Workers are picked in turn: with 3 workers, clients go to workers 0, 1, 2, 0, and so on.
		IdleWorkerUtil worker = workers.get(nextWorker++ % workers.size());
		clients.put(client, worker);
		worker.registerIdleClient(client);
	}

	public synchronized void unregisterIdleClient(IIdleNotify client)
	{
		IdleWorkerUtil worker = clients.remove(client);
		if (worker != null)
			worker.unregisterIdleClient(client);
	}
}
