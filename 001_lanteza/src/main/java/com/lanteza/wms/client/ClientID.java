package com.lanteza.wms.client;

// hands out increasing ids starting at a base value
public class ClientID
{
	public ClientID(int start)
	{
	}
}
