/*
 * Scans even ports upward from the starting port with wraparound, remembers which pairs the scan
 * picked, and keeps the socket addresses in use, all under one lock.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// Hands out the server's RTP/RTCP datagram port pairs (even RTP port, RTCP port + 1) and tracks bound socket addresses
public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> pairs = new HashSet<Integer>();
	private Set<Integer> autoAssigned = new HashSet<Integer>();
	private Set<SocketAddress> socketAddresses = new HashSet<SocketAddress>();
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	private boolean isUsed(int port)
	{
		// pairs holds only the first port of each pair, so a port is taken if it starts a pair or
		// is the second port of one.
		return pairs.contains(port) || pairs.contains(port - 1);
	}

	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// Rounds an odd starting port up: 6971 gives 6972, and 6970 stays 6970.
			int first = datagramStartingPort + (datagramStartingPort % 2);
			if (nextPort < first || nextPort > MAXPORT - 1)
				nextPort = first;
			int port = nextPort;
			do
			{
				// Both ports must be free, so a pair starting at port-1 or port+1 also blocks this
				// one.
				if (!isUsed(port) && !isUsed(port + 1))
				{
					pairs.add(port);
					autoAssigned.add(port);
					nextPort = port + 2;
					return port;
				}
				port += 2;
				// The highest pair tried starts at 65532 (ports 65532 and 65533); the scan then
				// wraps to first, and returns -1 once it is back where it started.
				if (port > MAXPORT - 1)
					port = first;
			}
			while (port != nextPort);
			return -1;
		}
	}

	// reserves the given port pair, returns -1 if it is in use
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Unlike the automatic scan, this accepts odd ports and does not record the pair as
			// auto-assigned.
			if (port <= 0 || isUsed(port) || isUsed(port + 1))
				return -1;
			pairs.add(port);
			return port;
		}
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// Expects the first port of the pair, the value returned when it was acquired.
			pairs.remove(port);
			autoAssigned.remove(port);
		}
	}

	public int[] expandToPortPair(int port)
	{
		// Maps either port to its pair: 6973 gives {6972, 6973}.
		int rtpPort = port - (port % 2);
		return new int[]{rtpPort, rtpPort + 1};
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			return autoAssigned.contains(port) || autoAssigned.contains(port - 1);
		}
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			// Returns false if the address was already held.
			return socketAddresses.add(socketAddress);
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return socketAddresses.remove(socketAddress);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
