/*
 * Collects a vhost's host ports under the instance lock, and readers get a snapshot copy, so an
 * add never disturbs a list a caller already holds.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.List;

// the host ports a vhost listens on
public class HostPortList
{
	private List<HostPort> hostPorts = new ArrayList<HostPort>();

	public synchronized void add(HostPort hostPort)
	{
		hostPorts.add(hostPort);
	}

	public synchronized List<HostPort> getHostPorts()
	{
		// Copies the list while holding the lock, so callers can iterate the result without
		// locking.
		return new ArrayList<HostPort>(hostPorts);
	}
}
