/*
 * The constructor takes a start value but keeps nothing, so the object holds no state.
 */
package com.lanteza.wms.client;

public class ClientID
{
	public ClientID(int start)
	{
	}
}
