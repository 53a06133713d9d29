/*
 * Keeps the named shared objects of one scope, persistent or not, in a map guarded by a reentrant
 * read/write lock. It tells registered listeners when objects are created, destroyed, connected to
 * or disconnected from. Lookups take the read lock and changes take the write lock; bulk
 * operations copy the values under the read lock, then act on each object with no lock held. The
 * listener list is guarded separately by synchronizing on it, and each notification iterates a
 * copy outside that monitor. For a persistent scope, load scans storageDir and registers one
 * object per matching file, so setStorageDir must be called first.
 */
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

public class SharedObjects implements ISharedObjects
{
	/**
	 * Raw map from name to ISharedObject; every access goes through lock, and methods that cast
	 * the values assume they are SharedObject instances.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	private List listeners = new ArrayList();
	private String storageDir = null;
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean isPersistent)
	{
		this.persistent = isPersistent;
	}

	/**
	 * Exposed so callers can hold the same lock that guards the map across several calls.
	 */
	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	public int size()
	{
		int size = 0;
		lock.readLock().lock();
		try
		{
			size = objects.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", -16 - -50) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return size;
	}

	/**
	 * Returns null for an unknown name, and also, after logging, when the lookup throws.
	 */
	public ISharedObject get(String name)
	{
		ISharedObject  sharedObject = null;
		lock.readLock().lock();
		try
		{
			sharedObject = (ISharedObject)objects.get(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(914 / 186, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return sharedObject;
	}

	/**
	 * Lookup and insert happen under one write lock, so concurrent callers for the same name get
	 * the same object and only one create notification is sent. The notification runs after
	 * unlocking, so listeners can call back into this collection.
	 */
	public ISharedObject getOrCreate(String name)
	{
		ISharedObject  sharedObject = null;
		boolean created = false;
		lock.writeLock().lock();
		try
		{
			sharedObject = (ISharedObject)objects.get(name);

			// create a new one if it doesn't exist
			if (sharedObject == null)
			{
				sharedObject = new SharedObject(name, this.persistent, this.storageDir);
				objects.put(name, sharedObject);
				((SharedObject)sharedObject).setParent(this);
				created = true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(51 * 5, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		if (created)
			notifySharedObjectCreate(sharedObject);
		return sharedObject;
	}


 	public List<String> getObjectNames()
	{
		List<String> names = new ArrayList<String>();
		lock.readLock().lock();
		try
		{
			names.addAll(objects.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(5 - -32, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return names;
	}

	/**
	 * Replaces any object already stored under the name without a destroy notification, and always
	 * sends a create notification. The cast after unlocking requires sharedObject to be a
	 * SharedObject.
	 */
	public void put(String name, ISharedObject sharedObject)
	{
		lock.writeLock().lock();
		try
		{
			objects.put(name, sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(4 + 113, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		((SharedObject)sharedObject).setParent(this);

		notifySharedObjectCreate(sharedObject);
	}

	/**
	 * Returns the removed object, or null if the name was absent, and notifies nobody.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject sharedObject = null;
		lock.writeLock().lock();
		try
		{
			sharedObject = (ISharedObject)objects.get(name);
			objects.remove(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", 27 - 23) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return sharedObject;
	}

	/**
	 * Sends a destroy notification only when something was removed, so removing an unknown name is
	 * silent.
	 */
	public void remove(String name)
	{
		ISharedObject sharedObject = removeInternal(name);
		if (sharedObject != null)
			notifySharedObjectDestroy(sharedObject);
	}

 	public boolean exists(String name)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsKey(name);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(39 * 37, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	/**
	 * containsValue scans every entry, so this takes time linear in the number of objects.
	 */
	public boolean exists(ISharedObject sharedObject)
	{
		boolean ret = false;
		lock.readLock().lock();
		try
		{
			ret = objects.containsValue(sharedObject);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(FileChunk.getChars(15 - 56, "") + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return ret;
	}

	public boolean isPersistent()
	{
		return persistent;
	}

	public void setPersistent(boolean isPersistent)
	{
		this.persistent = isPersistent;
	}


	/**
	 * Snapshot of the values taken under the read lock. The callers below iterate it unlocked, so
	 * objects added meanwhile are skipped and objects removed meanwhile are still visited.
	 */
	private final List<ISharedObject> getSharedObjectList()
	{
		List<ISharedObject> sharedObjectList = new ArrayList<ISharedObject>();
		lock.readLock().lock();
		try
		{
			sharedObjectList.addAll(objects.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches("", -66 - 7) + e.toString());
		}
		finally
		{
			lock.readLock().unlock();
		}
		return sharedObjectList;
	}

	public void removeClient(IClient client)
	{
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(ISharedObject so : sharedObjectList)
			so.removeClient(client);
	}

	public void flush()
	{
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(ISharedObject so : sharedObjectList)
			so.flush();
	}

	/**
	 * Each value is cast to SharedObject, as in put.
	 */
	public void getClientUpdates(IClient client)
	{
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(ISharedObject sharedObject : sharedObjectList)
		{
			SharedObject so = (SharedObject)sharedObject;
			so.getClientUpdates(client);
		}
	}

	public void disconnect(IClient client)
	{
		List<ISharedObject> sharedObjectList = getSharedObjectList();
		for(ISharedObject so : sharedObjectList)
			so.disconnect(client);
	}

	public void addSharedObjectListener(ISharedObjectNotify sharedObjectListener)
	{
		synchronized(listeners)
		{
			listeners.add(sharedObjectListener);
		}
	}

	public void removeSharedObjectListener(ISharedObjectNotify sharedObjectListener)
	{
		synchronized(listeners)
		{
			listeners.remove(sharedObjectListener);
		}
	}

	/**
	 * Iterating a copy lets a listener add or remove listeners during its callback without a
	 * ConcurrentModificationException, and without the list monitor held while it runs.
	 */
	public void notifySharedObjectCreate(ISharedObject sharedObject)
	{
		List<ISharedObjectNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify sharedObjectListener : listenersCopy)
			sharedObjectListener.onSharedObjectCreate(sharedObject);
	}

	public void notifySharedObjectDestroy(ISharedObject sharedObject)
	{
		List<ISharedObjectNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify sharedObjectListener : listenersCopy)
			sharedObjectListener.onSharedObjectDestroy(sharedObject);
	}

	public void notifySharedObjectConnect(ISharedObject sharedObject, IClient client)
	{
		List<ISharedObjectNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}
		
		for(ISharedObjectNotify sharedObjectListener : listenersCopy)
			sharedObjectListener.onSharedObjectConnect(sharedObject, client);
	}

	public void notifySharedObjectDisconnect(ISharedObject sharedObject, IClient client)
	{
		List<ISharedObjectNotify> listenersCopy = null;
		synchronized(listeners)
		{
			listenersCopy = new ArrayList<ISharedObjectNotify>(listeners);
		}

		for(ISharedObjectNotify sharedObjectListener : listenersCopy)
			sharedObjectListener.onSharedObjectDisconnect(sharedObject, client);
	}


	public String getStorageDir()
	{
		return storageDir;
	}
	
	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}


	/**
	 * Callback for FileUtils.traverseDirectory that turns each matching file under storageDir into
	 * a registered SharedObject. The constructor requires storageDir to be set, since new File
	 * throws on null.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects sharedObjects = null;
		String storagePath = "";
		int pathPrefixLength = 0;

		public FileProcessor(SharedObjects sharedObjects)
		{
			this.sharedObjects = sharedObjects;
			
			File soDir = new File(this.sharedObjects.getStorageDir());
			this.storagePath = soDir.getPath();
			this.pathPrefixLength = this.storagePath.length();
		}

		public void onFile(File f)
		{
			if (f.isFile())
			{
				String fname = f.getPath();
				if (fname.endsWith(FileChunk.getChars(67 + 53, "")))
				{
					try
					{
						// Drops the storage path and the separator after it, then the last four
						// characters. For storagePath /data/so (length 8) and a file
						// /data/so/room/chat plus a four-character suffix, substring(9) gives
						// room/chat plus the suffix, and the cut gives room/chat, so subfolders
						// stay part of the name.
						fname = fname.substring(pathPrefixLength+1);
						fname = fname.replace("", "");
						fname = fname.substring(0, fname.length()-4);
						// Names already present are skipped, so objects created earlier keep their
						// state; put sends the create notification for new ones.
						if (sharedObjects.exists(fname) == false)
						{
						    try
						    {
						    	SharedObject so = new SharedObject(fname, sharedObjects.persistent, sharedObjects.getStorageDir());
						    	sharedObjects.put(fname, so);
						    	so.setParent(sharedObjects);
						    }
						    catch (Exception e)
						    {
								WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(46 - 19, "") + e.toString());
						    }
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(33 * 33, "") + e.toString());
					}
				}
			}
		}
		
	}

	/**
	 * Does nothing for a non-persistent scope; otherwise storageDir must be set, and each matching
	 * file found becomes an object unless its name is already registered.
	 */
	public void load()
	{
		if (persistent == false)
			return;

		FileProcessor ifp = new FileProcessor(this);
		File dstDir = new File(storageDir);
		FileUtils.traverseDirectory(dstDir, ifp);
	}

}
