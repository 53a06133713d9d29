/*
 * Pairs one client with a version that starts at -1 and changes only through setVersion.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

// a client subscribed to a shared object, with the version of it that client has
public class SharedObjectClient
{
	private IClient client = null;
	private int version = -1; // -1: the client has had no update yet

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
