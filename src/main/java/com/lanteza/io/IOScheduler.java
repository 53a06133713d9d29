/*
 * Runs background jobs on an optional fixed pool of daemon threads. init creates the pool,
 * executeRaw hands jobs to it, and terminate shuts it down. Without a live pool, every job runs
 * inline on the caller's thread.
 */
package com.lanteza.io;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// the vhost's pool for file read-ahead work
public class IOScheduler
{
	private ExecutorService pool = null;

	public synchronized void init(int poolSize)
	{
		// A size of zero or less leaves pool null, so executeRaw runs everything inline.
		if (poolSize > 0)
			pool = Executors.newFixedThreadPool(poolSize, r -> {
				Thread t = new Thread(r, IOScheduler.class.getSimpleName());
				// Daemon threads do not keep the JVM alive at exit.
				t.setDaemon(true);
				return t;
			});
	}

	// runs the job in the pool, or in the calling thread when there is none
	public void executeRaw(Runnable job)
	{
		// Read once into a local, so the null check, the shutdown check and the call all see the
		// same executor.
		ExecutorService current = pool;
		if (current != null && !current.isShutdown())
			current.execute(job);
		else
			job.run();
	}

	public synchronized void terminate()
	{
		if (pool != null)
			pool.shutdown();
		// Jobs already queued still run after shutdown; new ones run inline because pool is now
		// null.
		pool = null;
	}
}
