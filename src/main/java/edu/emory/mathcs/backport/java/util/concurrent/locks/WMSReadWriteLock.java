/*
 * Read/write lock contract: one lock for shared readers, one for an exclusive writer.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

import java.util.concurrent.locks.Lock;

// the product's read/write lock type (kept in the package its callers import it from)
public interface WMSReadWriteLock
{
	public Lock readLock();

	public Lock writeLock();
}
