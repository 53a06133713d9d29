/*
 * Synchronized counter: each call returns the current value and then increments it, so the first
 * id handed out is startId.
 */
package com.lanteza.wms.netconnection;

// hands out increasing ids for outgoing net connections
public class NetConnectionID
{
	private int nextId = 0;

	public NetConnectionID(int startId)
	{
		this.nextId = startId;
	}

	public synchronized int incNetConnectionID()
	{
		return nextId++;
	}
}
