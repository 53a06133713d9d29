/*
 * Keeps two flags under the object lock so a use is counted once: the first grabConnection wins,
 * and releaseConnection resets both flags so that a later grab can succeed.
 */
package com.lanteza.wms.client;

// one licensed use (stream, recorder, transcode): counted at most once, released once
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	// true the first time: the caller counts this holder as accepted or rejected
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// [0]: was counted, [1]: was counted as accepted
	public synchronized boolean[] releaseConnection()
	{
		// A rejected grab releases as {true, false}; a release with no grab returns {false,
		// false}.
		boolean[] ret = new boolean[] {grabbed, grabbed && accepted};
		grabbed = false;
		accepted = false;
		return ret;
	}

	public synchronized boolean isValid()
	{
		return grabbed && accepted;
	}
}
