package com.lanteza.wms.client;

// hands out increasing ids starting at a base value
public class ClientID
{
	private int nextId = 0;

	public ClientID(int start)
	{
		this.nextId = start;
	}

	public synchronized int getNextId()
	{
		return nextId++;
	}
}
