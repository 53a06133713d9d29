/*
 * Adds the client and a connection type to LicenseHolder's once-only counting; the client is fixed
 * at construction, while the type can be changed later.
 */
package com.lanteza.wms.client;

// one connection (client, RTP or HTTP session): counted at most once, released once
public class ConnectionHolder extends LicenseHolder
{
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public int getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}
