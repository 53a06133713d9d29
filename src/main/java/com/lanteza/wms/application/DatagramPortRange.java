/*
 * Tests whether a port lies between start and end, both ends included; createAllPorts accepts
 * every port from 0 to 65535.
 */
package com.lanteza.wms.application;

// an inclusive range of UDP ports from which incoming RTP is accepted
public class DatagramPortRange
{
	private int start = 0;
	private int end = 65535;

	public DatagramPortRange(int start, int end)
	{
		this.start = start;
		this.end = end;
	}

	public static DatagramPortRange createAllPorts()
	{
		return new DatagramPortRange(0, 65535);
	}

	public boolean isValid(int port)
	{
		// When start is greater than end, no port passes.
		return port >= start && port <= end;
	}
}
