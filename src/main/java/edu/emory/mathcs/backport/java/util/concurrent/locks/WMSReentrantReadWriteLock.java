/*
 * Backs the lock contract with one JDK ReentrantReadWriteLock, so the read lock and write lock
 * share state and both can be taken again by a thread that already holds them.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class WMSReentrantReadWriteLock implements WMSReadWriteLock
{
	private ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	public Lock readLock()
	{
		// Each call returns the same read view of the one underlying lock.
		return lock.readLock();
	}

	public Lock writeLock()
	{
		return lock.writeLock();
	}
}
