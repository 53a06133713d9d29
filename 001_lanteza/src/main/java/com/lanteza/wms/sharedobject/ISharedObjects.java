package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
