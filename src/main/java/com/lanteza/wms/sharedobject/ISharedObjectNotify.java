package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Receives a shared object's lifecycle events: creation, destruction, and each client connecting
 * to or disconnecting from it.
 */
public interface ISharedObjectNotify
{
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
}
