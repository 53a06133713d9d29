package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public int size();
	public ISharedObject get(String name);
	public ISharedObject getOrCreate(String name);
	public List<String> getObjectNames();
	public void put(String name, ISharedObject sharedObject);
	public ISharedObject removeInternal(String name);
	public void remove(String name);
	public boolean exists(String name);
	public boolean exists(ISharedObject sharedObject);
	public boolean isPersistent();
	public void setPersistent(boolean isPersistent);
	public void removeClient(IClient client);
	public void flush();
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener);
	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener);
	public void notifySharedObjectCreate(ISharedObject sharedObject);
	public void notifySharedObjectDestroy(ISharedObject sharedObject);
	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void load();
}
