package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * Describes a name-keyed collection of shared objects with listeners, a storage directory, a way
 * to drop one client from all objects, and a load call.
 */
public interface ISharedObjects
{
	public ISharedObject get(String name);
	public void put(String name, ISharedObject sharedObject);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
