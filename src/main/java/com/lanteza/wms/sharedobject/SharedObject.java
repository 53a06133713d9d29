package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Provides data support for the ISharedObject interface. This class manages the use of Shared Objects.
 */
public class SharedObject implements ISharedObject
{
	/**
	 * Constant used to designate read access security.
	 */
	public static final int READACCESS = 0;

	/**
	 * Constant used to designate write access security.
	 */
	public static final int WRITEACCESS = 1;

	private Map slots = new HashMap();
	private int version = 0;
	private boolean persistent = false;
	private String name;
	private List slotListeners = new ArrayList();
    private List versionHistory = new ArrayList();
    private String storageDir = null;
    private WMSReadWriteLock rwLock = new WMSReentrantReadWriteLock();
    private ISharedObjects parent = null;
    private Map clients = new HashMap();
    private int refCount = 0;
    private WMSReadWriteLock activeLock = null;
    
	/**
	 * Constructs an instance of the SharedObject class using the specified name.
	 * 
	 * @param name the name of the shared object.
	 */
    public SharedObject(String name)
    {
    	initialize(name, false, null);
    	activeLock = rwLock;
    }
    
	/**
	 * Constructs an instance of the SharedObject class.
	 * 
	 * @param name the name of the shared object.
	 * @param persistent whether the shared object has persistent values.
	 * @param storageDir the directory path to store the shared object.
	 */
	public SharedObject(String name, boolean persistent, String storageDir)
	{
    	initialize(name, persistent, storageDir);
    	activeLock = rwLock;
	}
	
	private final void initialize(String name, boolean persistent, String storageDir)
	{
    	rwLock.writeLock().lock();	
    	
    	try
		{
        	this.name = name;
    		this.persistent = persistent;
    		this.storageDir = storageDir;
    		
        	if (this.persistent)
        		load();
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 769 / 118) + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
    }

	/**
	 * Returns the size of this shared object. This is the number of property slots on the object.
	 * 
	 * @return an int containing the size of this shared object.
	 */
    public int size()
    {
		int result = 0;
		
		rwLock.readLock().lock();   
		
    	try
    	{

			for (Iterator i = slots.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3) // set value
					result++;
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(96 + 41, "") + e.toString());
    	}
    	finally
		{
    		rwLock.readLock().unlock();   	
		}
    	
    	return result;
    }

	/**
	 * Purges the shared object by removing deleted slots with a version number less than the specified version number.
	 * 
	 * @param beforeVersion the version number used to purge the object.
	 * @return an int indicating the number of property slots removed.
	 */
    public int purge(int beforeVersion)
    {
    	int counter = 0;
    	
    	rwLock.writeLock().lock();   	
    	
    	try
		{
			
			List deletes = new ArrayList();

			// Find all slot to delete
			for (Iterator i = slots.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);

				if (slot.getSoVersion() < beforeVersion && slot.getLastOperation() == 10) // deleted
					deletes.add(key);
			}

			// Actually remove them
			if (deletes.size() > 0)
			{
				for (Iterator i = deletes.iterator(); i.hasNext();)
				{
					String key = (String)i.next();

					slots.remove(key);
					counter ++;
				}
			}

		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(27 - -9, "") + e.toString());
    	}
    	finally
		{
			rwLock.writeLock().unlock();   	
		}

    	return counter;
    }

	/**
	 * Clears the contents of the shared object.
	 */
    public void clear()
    {
    	rwLock.writeLock().lock();   	
    	
    	try
    	{
			for (Iterator i = slots.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
				{
					version++;
					slot.setLastOperation(10);
					slot.setLastClientId(0);
					slot.incSlotVersion();
					slot.setSoVersion(version);
					slot.setData((byte[])null);

					notifySlotDelete(slot);
				}
			}

	    	version++;
			versionHistory.add(new Integer(version));
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(35 - 10, "") + e.toString());
    	}
    	finally
		{
    		rwLock.writeLock().unlock();   	
		}
    }

	/**
	 * Returns a list of individual property slots from the shared object.
	 * 
	 * @return a list of shared object property slots.
	 */
	public List<ISharedObjectSlot> getSlots()
	{
		List result = new ArrayList();
		
		rwLock.readLock().lock();   	
		
		try
		{
			for (Iterator i = slots.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					result.add(slot);
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 42 - 2) + e.toString());
    	}
    	finally
		{
    		rwLock.readLock().unlock();   	
		}
    	
		return result;
	}

	public List<String> getSlotNames()
	{
		List result = new ArrayList();
		
		rwLock.readLock().lock();   	
		
		try
		{
			for (Iterator i = slots.keySet().iterator(); i.hasNext();)
			{
				String key = (String)i.next();
				ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
				if (slot.getLastOperation() == 3)
					result.add(key);
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1076 / 154, "") + e.toString());
    	}
    	finally
		{
    		rwLock.readLock().unlock();   	
		}
    	
		return result;
	}
	
	/**
	 * Gets the specified slot from the shared object.
	 * 
	 * @param key the name of the property slot.
	 * @return the specified shared object property slot.
	 */
	public ISharedObjectSlot getSlot(String key)
	{
		ISharedObjectSlot result = null;
		
		rwLock.readLock().lock();   	
		
    	try
		{
    		result = (ISharedObjectSlot)slots.get(key);
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(66 + 53, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();   	    		
    	}
    	
		return result;
	}
	
	/**
	 * Enters a specified named property slot into the shared object.
	 * 
	 * @param key the key for the property slot.
	 * @param slot a shared object property slot.
	 */
	public void putSlot(String key, ISharedObjectSlot slot)
	{
		rwLock.writeLock().lock(); 
		
		try
    	{
			slots.put(key, slot);
		}
		catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(29 - 33, "") + e.toString());
    	}
		finally
		{
			rwLock.writeLock().unlock();    			
		}
	}

	/**
	 * Returns a list of SharedObjectClient objects that have subscribed to the object.
	 * 
	 * @return a list of all subscribed clients.
	 */
	public List<SharedObjectClient> getClients()
	{
		List result = new ArrayList();
		
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();   	
	
		try
		{
			result.addAll(clients.values());
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(5 * 5, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();   	
    	}
		
		return result;
	}
	
	/**
	 * Is this client a shared object client?
	 * 
	 * @param client a client object to be tested as to whether its a shared object client.
	 * @return <code>true</code> if the object passed in is a client of the shared object; <code>false</code> otherwise.
	 */
	public boolean isClient(IClient client)
	{
		boolean result = false;
	
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();   	
	
		try
		{
			return clients.containsKey(new Integer(client.getClientId()));
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 44 - 21) + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();   	
    	}
		
		return result;
	}

	/**
	 * Adds a specified client to this shared object.
	 * 
	 * @param client the client to be subscribed to the shared object.
	 */
	public void addClient(IClient client)
	{
		boolean doRegister=false;
		WMSReadWriteLock lock = activeLock;
		lock.writeLock().lock();   	
		
		try
		{
			Integer clientId = new Integer(client.getClientId());
			if (!clients.containsKey(clientId))
			{
				clients.put(clientId, new SharedObjectClient(client));
				refCount++;
				doRegister = true;
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(22 + 102, "") + e.toString());
    	}
    	finally
    	{
    		lock.writeLock().unlock();   	
    	}
		
    	if (doRegister)
    		((Client)client).registerSharedObject(this);
    	
    	if (doRegister && parent != null)
    		((SharedObjects)parent).notifySharedObjectConnect(this, client);
	}

	/**
	 * Removes a specified client from this shared object.
	 * 
	 * @param client the client to be removed from the shared object.
	 */
    public void removeClient(IClient client)
    {
    	boolean doUnregister=false;
    	boolean doDestroy=false;
    	
    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();

    	try
    	{
    		Integer clientId = new Integer(client.getClientId());
    		if (clients.containsKey(clientId))
    		{
    			clients.remove(new Integer(client.getClientId()));
    			refCount--;
    			
    			doUnregister=true;

			    if (refCount == 0 && persistent)
			    	flush();

			    if (refCount == 0)
			    {
			    	doDestroy=true;
			    	if (parent != null)
			    		((SharedObjects)parent).removeInternal(getName());
			    }
    		}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 61 * 27) + e.toString());
    	}
    	finally
    	{    		
    		lock.writeLock().unlock();
    	}
    	
    	if (doUnregister)
    		((Client)client).unregisterSharedObject(this);
    	
    	if (doUnregister && parent != null)
    		((SharedObjects)parent).notifySharedObjectDisconnect(this, client);
    	
    	if (doDestroy && parent != null)
    		((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

    public void acquire()
    {
    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
	    
		try
		{
			refCount++;
		}
		catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", -32 - 46) + e.toString());
    	}
		finally
		{
			lock.writeLock().unlock();
		}
    }

    public void release()
    {
    	boolean doDestroy=false;

    	WMSReadWriteLock lock = activeLock;
    	lock.writeLock().lock();
    	
    	try
    	{
    		refCount--;
    		
		    if (refCount == 0 && persistent)
		    	flush();

		    if (refCount == 0)
		    {
		    	doDestroy=true;
		    	if (parent != null)
		    		((SharedObjects)parent).removeInternal(getName());
		    }
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 996 / 157) + e.toString());
    	}
		finally
		{
			lock.writeLock().unlock();
		}
			
    	if (doDestroy && parent != null)
    		((SharedObjects)parent).notifySharedObjectDestroy(this);
    }

    public int getRefCount()
    {
    	int result = 0;
    	
		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();   	
		
    	try
    	{
	    	result = refCount;
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 297 / 53) + e.toString());
    	}
		finally
		{
			lock.readLock().unlock();
		}
			
    	
    	return result;
    }
    
	/**
	 * Returns whether the objects slot values are persistent across client connections.
	 * 
	 * @return <code>true</code> if the shared object is persistent; <code>false</code> otherwise.
	 */
	public boolean isPersistent()
	{
		boolean result = false;
		
		rwLock.readLock().lock();   	
		
    	try
		{
			result = persistent;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(13 - -10, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();   	
    	}
    	
		return result;
	}
	
	/**
	 * Set whether the objects slot values are persistent across client connections.
	 * 
	 * @param persistent if <code>true</code> the shared object is persistent; else <code>false</code>.
	 */
	public void setPersistent(boolean persistent)
	{
		rwLock.writeLock().lock();   	
		
    	try
		{
			this.persistent = persistent;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1640 / 244, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
    	
	}
	
	/**
	 * Gets the version number of the shared object. This is the overall object version number, which is the 
	 * most recent update to the shared object.
	 * 
	 * @return an int containing the latest version of the shared object.
	 */
	public int getVersion()
	{
		int result = 0;
		
		rwLock.readLock().lock();   	
		
    	try
		{
    		result = version;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 53 * 55) + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();    		
    	}
    	
    	
		return result;
	}
	
	/**
	 * Sets the version number of the shared object. This is the overall object version number, which is the 
	 * most recent update to the shared object.
	 * 
	 * @param version an int containing the latest version of the shared object.
	 */
	public void setVersion(int version)
	{
		rwLock.writeLock().lock();   	
		
    	try
		{
			this.version = version;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 24 - 36) + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
	}
	
	/**
	 * Deletes a specified stored property value from the shared object.
	 * 
	 * @param key the name of the property value stored in the shared object.
	 */
	public void deleteSlot(String key)
	{
		deleteSlot(null, key);		
	}
	
	/**
	 * Returns whether the specified named property exists.
	 * 
	 * @param key the key value of the property used to determine existence.
	 * @return <code>true</code> if the property exists; <code>false</code> otherwise.
	 */
	public boolean containsProperty(String key)
	{
		return containsSlot(key);
	}
	
	/**
	 * Returns whether the specified named property exists.
	 * 
	 * @param key the key value of the property used to determine existence.
	 * @return <code>true</code> if the property exists; <code>false</code> otherwise.
	 * @see SharedObject#containsProperty(String)
	 */	
	public boolean containsSlot(String key)
	{
		boolean result = false;
	
		rwLock.readLock().lock();   	

		try
		{
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
			if (slot != null)
			{
				if (slot.getLastOperation() == 3)
					result = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 37 * 37) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();   	
		}
		
		return result;
	}
	
	/**
	 * Deletes a specified stored property value from the shared object.
	 * 
	 * @param client the client requesting the value.
	 * @param key the name of the property value stored in the shared object.
	 */
	public void deleteSlot(IClient client, String key)
	{
		rwLock.writeLock().lock();
	
		try
		{
			ISharedObjectSlot slot = getSlot(key);

			if (slot != null)
			{
				version++;
				slot.setLastOperation(10);
				slot.setLastClientId(client == null ? 0 : client.getClientId());
				slot.incSlotVersion();
				slot.setSoVersion(version);
				slot.setData((byte[])null);

				notifySlotDelete(slot);
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(790 / 194, "") + e.toString());
    	}
    	finally
		{
    		rwLock.writeLock().unlock();
		}
	}
	
	/**
	 * Returns the specified shared object property value.
	 * 
	 * @param key the name of the property value stored in the shared object.
	 * @return an Object containing the data item sought in the shared object.
	 */
	public AMFData getProperty(String key)
	{
		AMFData result=null;
	
		rwLock.readLock().lock();
		
		try
		{
			ISharedObjectSlot slot = getSlot(key);

			if (slot != null)
				result = slot.getData();
        }
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 13 - 12) + e.toString());
    	}
        finally
        {
            rwLock.readLock().unlock();
        }
        
        return result;
	}
    
    /**
     * Stores the specified data item (boolean value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, boolean value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }
    
    /**
     * Stores the specified data item (Date value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, Date value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }
    
    /**
     * Stores the specified data item (double value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, double value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }
    
    /**
     * Stores the specified data item (long value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, long value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }
    
    /**
     * Stores the specified data item (int value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, int value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }
    
    /**
     * Stores the specified data item (String value) in a shared object.
     * 
     * @param key the data item's name.
     * @param value the data item to be stored.
     */
    public void setProperty(String key, String value)
    {
        AMFData valueAMF=new AMFDataItem(value);
        setProperty(key, valueAMF);
    }

	/**
	 * Stores the specified data item (AMFData object) in a shared object.
	 * 
	 * @param key the name for the object to be referenced by.
	 * @param data the data value to be stored in the slot.
	 */
	public void setProperty(String key, AMFData data)
	{
		setSlotValue(null, key, data);
	}

	/**
	 * Stores the specified data item in a shared object.
	 * 
	 * @param client the client setting this property.
	 * @param key the data slot item's name.
	 * @param data the data item to be stored.
	 * @see SharedObject#setProperty(String, AMFData)
	 */
	public void setSlotValue(IClient client, String key, AMFData data)
	{
		setSlotValue(client, key, null, data, null);
	}
		
	/**
	 * Stores the specified byte buffer data item in a shared object.
	 * 
	 * @param client the client setting this slot value.
	 * @param key the data slot item's name.
	 * @param buffer the data buffer to be stored.
	 * @see SharedObject#setProperty(String, AMFData)
	 */
	public void setSlotValue(IClient client, String key, byte[] buffer)
	{
		setSlotValue(client, key, buffer, null, null);
	}
	
	/**
	 * Stores the specified byte buffer data item in a shared object.
	 * 
	 * @param client the client setting this slot value.
	 * @param key the data slot item's name.
	 * @param buffer the data buffer to be stored.
	 * @param contextDeserialize the AMF deserialization context.
	 * @see SharedObject#setProperty(String, AMFData)
	 */	
	public void setSlotValue(IClient client, String key, byte[] buffer, AMFDataContextDeserialize contextDeserialize)
	{
		setSlotValue(client, key, buffer, null, contextDeserialize);
	}
	
	/**
	 * Stores the specified data item in a shared object.
	 * 
	 * @param client the client setting this slot value.
	 * @param key the data slot item's name.
	 * @param buffer the data buffer to be stored.
	 * @param data the data item to be stored.
	 * @see SharedObject#setProperty(String, AMFData)
	 */
	public void setSlotValue(IClient client, String key, byte[] buffer, AMFData data)
	{
		setSlotValue(client, key, buffer, data, null);
	}
	
	/**
	 * Stores the specified data item in a shared object.
	 * 
	 * @param client the client setting this slot value.
	 * @param key the data slot item's name.
	 * @param buffer the data buffer to be stored.
	 * @param data the data item to be stored.
	 * @param contextDeserialize the AMF deserialization context.
	 * @see SharedObject#setProperty(String, AMFData)
	 */	
	public void setSlotValue(IClient client, String key, byte[] buffer, AMFData data, AMFDataContextDeserialize contextDeserialize)
	{
		rwLock.writeLock().lock();
		
		try
		{
			ISharedObjectSlot slot = getSlot(key);

			if (slot == null)
			{
				slot = new SharedObjectSlot(key);
				putSlot(key, slot);
			}
			if (slot != null)
			{
				version++;
				slot.setLastOperation(3);
				slot.setLastClientId(client != null ? client.getClientId() : 0);
				slot.incSlotVersion();
				slot.setSoVersion(version);

				if (buffer != null)
					slot.setData(buffer, contextDeserialize);
				else
					slot.setData(data);

				notifySlotSetValue(slot);
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(17 + 53, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
	}
	
	public static void writeError(IClient client, String name, boolean persistent, String error, boolean allowsPut)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		String CODE_VALUE = Base64.regionMatches("", 44 + 49);
		int objectEncoding = client.getObjectEncoding();
		
		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(name); // UTF: Name
			out.writeInt(0); // Version
			int allowsPutFlag = allowsPut ? 0 + 0x14 : 0; // Shared object permissions
			int persistentFlag = persistent ? 0 + 0x02 : 0;
			out.writeInt(persistentFlag + allowsPutFlag);
			out.writeInt(0); // Message ID

			int len = CODE_VALUE.length() + 2 + error.length() + 2;
			out.writeByte(7); // status
			out.writeInt(len);

			out.writeUTF(error);
			out.writeUTF(CODE_VALUE);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches("", -40 - 5) + error);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(1254 / 199, "") + e.toString());
		}

		byte[] data = baos.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);

	}

	public void writeSetValueError(IClient client, String name, boolean allowsPut, String error, String slotId)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		String CODE_VALUE = Base64.regionMatches("", 91 - 67);
		int objectEncoding = client.getObjectEncoding();
		
		rwLock.readLock().lock();   	
		
		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(name); // UTF: Name
			out.writeInt(version); // Version
			int persistentFlag = persistent ? 0 + 0x02 : 0; // Shared object permissions
			out.writeInt(persistentFlag);
			out.writeInt(0); // Message ID

			int len1 = error.length() + 2;
			out.writeByte(9); // remove
			out.writeInt(len1);
			out.writeUTF(error);

			int len2 = CODE_VALUE.length() + 2 + slotId.length() + 2;
			out.writeByte(7); // status
			out.writeInt(len2);

			out.writeUTF(slotId);
			out.writeUTF(CODE_VALUE);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches("", 105 - 30) + slotId);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 29 * 15) + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();   	
		}

		byte[] data = baos.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);

	}


	public void writeDeleteError(IClient client, String name, boolean allowsPut, String slotId, String error)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);

		String CODE_VALUE = FileChunk.getChars(63 * 61, "");
		int objectEncoding = client.getObjectEncoding();		
		
		rwLock.readLock().lock();   	
		
		try
		{
			if (objectEncoding > 0)
				out.write(0);

			out.writeUTF(name); // UTF: Name
			out.writeInt(version); // Version
			int persistentFlag = persistent ? 0 + 0x02 : 0; // Shared object permissions
			out.writeInt(persistentFlag);
			out.writeInt(0); // Message ID

			int len1 = 0;
			ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(slotId);
			if (slot != null)
			{
				byte[] slotData = null;
				AMFData data = slot.getData();
				if (data != null)
					slotData = serializeData(data, objectEncoding);

				int len2 = slotId.length() + 2;
				len1 += len2 + (slotData != null ? slotData.length : 0);
				out.writeByte(4); // change
				out.writeInt(len1);
				out.writeUTF(slotId);
				if (slotData != null)
					out.write(slotData);
			}

			int len3 = CODE_VALUE.length() + 2 + error.length() + 2;
			out.writeByte(7); // status
			out.writeInt(len3);

			out.writeUTF(error);
			out.writeUTF(CODE_VALUE);
			
			WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(52 + 12, "") + error);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(41 * 7, "") + e.toString());
		}
		finally
		{
			rwLock.readLock().unlock();   	
		}

		byte[] data = baos.toByteArray();

		ResponseFunction respFunction = new ResponseFunction(client);
		respFunction.createSOMessage(data, objectEncoding);
		((Client)client).getRespFunctions().add(respFunction);

	}

	/**
	 * Creates and sends a message with the shared object's updates to the specified client.
	 * 
	 * @param client the client for whom the updates are destined.
	 */
	public void getClientUpdates(IClient client)
	{
		boolean headerWritten = false;
		SharedObjectClient soClient = null;
		ByteArrayOutputStream baos = null;

        int objectEncoding = client.getObjectEncoding();
        AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
        contextSerialize.setTargetEncoding(objectEncoding);
		
        WMSReadWriteLock lock = activeLock;
        lock.readLock().lock();   	
	
		try
		{
			soClient = (SharedObjectClient)clients.get(new Integer(client.getClientId()));
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(9 * 3, "") + e.toString());
    	}
    	finally
    	{
    		lock.readLock().unlock();   	
    	}
		
    	rwLock.readLock().lock();   		

        try
        {
        	boolean[] access = getAccess(client,name);
        	
        	if (access[0] && version != soClient.getVersion())
        	{
        		int clientVersion = soClient.getVersion();
        		int clientId = client.getClientId();
    			
        		int lastVersion = -1;
    			int len = versionHistory.size();
    			if (len > 0)
    				lastVersion = ((Integer)versionHistory.get(len - 1)).intValue();

    			boolean isFirst = false;
				if (clientVersion == -1)
					isFirst = true;

    			boolean sendClear = false;
				if (!isFirst && lastVersion > clientVersion)
				{
					clientVersion = lastVersion;
					sendClear = true;
				}

				baos = new ByteArrayOutputStream();

				DataOutputStream out = new DataOutputStream(baos);

        		if (!headerWritten)
				{
					if (objectEncoding > 0)
						out.write(0);

					out.writeUTF(name); // UTF: Name
					out.writeInt(version); // Version
					if (isFirst)
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(FileChunk.getChars(57 * 31, ""));

						int persitentFlag = persistent ? 0 + 2 : 0;
						int permissionFlag = 0 + 32; // Shared object permissions
						out.writeInt(permissionFlag + persitentFlag);
						out.writeInt(0); // Message ID

						out.writeByte(11); // use success
						out.writeInt(0);

						if (!persistent)
						{
							out.writeByte(8); // clear
							out.writeInt(0);
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(SharedObject.class).debug(Base64.regionMatches("", 112 + 60));

						int persitentFlag = persistent ? 0 + 2 : 0;
						out.writeInt(persitentFlag);
						out.writeInt(0); // Message ID
					}
					headerWritten = true;
				}

				if (sendClear)
				{
					out.writeByte(8); // clear
					out.writeInt(0);
				}

				for (Iterator i = slots.keySet().iterator(); i.hasNext();)
				{
					String key = (String)i.next();
					ISharedObjectSlot slot = (ISharedObjectSlot)slots.get(key);
					int slotVersion = slot.getSoVersion();

					if (slotVersion > clientVersion)
					{
						int operation = 4; // change
						switch (slot.getLastOperation())
						{
							case 3: // set value

								if (slot.getLastClientId() == clientId)
									operation = 5; // success

								break;

							case 10: // deleted

								operation = 9; // remove
								break;

							default:
								break;
						}

						int len2 = key.length() + 2;
						byte[] slotData = null;

						if (operation == 4)
						{
							AMFData data = slot.getData();
							if (data != null)
								slotData = serializeData(data, objectEncoding, contextSerialize);
							len2 += (slotData != null ? slotData.length : 0);
						}

						// On a first update deleted slots are not sent.
						if (isFirst && operation == 9)
							continue;

						out.writeByte(operation);
						out.writeInt(len2);
						out.writeUTF(key);
						if (slotData != null)
							out.write(slotData);
					}
				}
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 41 - 8) + e.toString());
    	}
        finally
        {
            rwLock.readLock().unlock();
        }
        
		if (baos != null && headerWritten)
		{
			if (soClient != null)
			{
				rwLock.writeLock().lock();   	
				
		        try
		        {
		        	soClient.setVersion(version);
				}
		    	catch (Exception e)
		    	{
					WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 34 + 49) + e.toString());
		    	}
		        finally
		        {
		        	rwLock.writeLock().unlock();
		        }
			}

			byte[] data = baos.toByteArray();

			ResponseFunction respFunction = new ResponseFunction(client);
			respFunction.createSOMessage(data, objectEncoding);
			((Client)client).getRespFunctions().add(respFunction);
		}
	}
	
	/**
	 * Disconnects the client from this shared object.
	 * 
	 * @param client the client to be disconnected from the shared object.
	 */
	public void disconnect(IClient client)
	{
		removeClient(client);
	}

	/**
	 * Returns the shared object's name.
	 * 
	 * @return a String containing the shared object's name. This name is used by clients and server 
	 * to designate the name of the actual shared object on which property values should be stored. 
	 */
	public String getName()
	{
		String result = null;
		
		rwLock.readLock().lock();   	
		
    	try
		{
			result = name;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(183 / 54, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();   	
    	}
    	
		return result;
	}
	
	/**
	 * Sets the shared object's name.
	 * 
	 * @param name a String containing the shared object's name. This name is used by clients and server 
	 * to designate the name of the actual shared object on which property values should be stored. 
	 */
	public void setName(String name)
	{
		rwLock.writeLock().lock();   	
		
    	try
		{
			this.name = name;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 31 * 31) + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
	}
	
	/**
	 * Sends a message with the specified key and parameters to all subscribed clients.
	 * 
	 * @param key the name of the message.
	 * @param params optional parameter list to the sent along with the call request.
	 */
	public void send(String key, Object... params)
	{
		sendInternal(key, AMFUtils.convertParams(params));
	}
	
	public void send(String key)
	{
		broadcastMessage(key, (byte[])null, 0);
	}
	
	private final void broadcastMessage(String key, byte[] buffer, int objectEncoding)
	{
		broadcastMessage(key, buffer, objectEncoding, null);
	}
	
	@SuppressWarnings("resource")
	private final void broadcastMessage(String key, byte[] buffer, int objectEncoding, AMFDataContextDeserialize contextDeserialize)
	{
		int len = 0;
		len += 64 + key.length();
		
		if(buffer != null)			
			len += buffer.length;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream(len);

		DataOutputStream out = new DataOutputStream(baos);
		
		List clientsTmp = new ArrayList();

		WMSReadWriteLock lock = activeLock;
		lock.readLock().lock();   	
		
		try
		{
			clientsTmp.addAll(clients.values());
		}
		catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 13 * 25) + e.toString());
    	}
		finally
		{
			lock.readLock().unlock();   	
		}
		
		try
		{
            if (objectEncoding > 0)
                out.write(0);
			
            out.writeUTF(name); // UTF: Name

            out.writeInt(version); // Version

            if (persistent)
                out.writeInt(0 + 0x02);
            else
                out.writeInt(0 + 0x00);

            out.writeInt(0); // Message ID

            out.writeByte(6); // send message
            out.writeInt(1 + 2 + key.length() + (buffer == null ? 0 : buffer.length));
            
            out.writeByte(2); // AMF0 string marker
            out.writeUTF(key);
            if(buffer != null)
            	out.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(726 / 242, "") + e.toString());
		}
		
		if (clientsTmp != null)
		{
			byte[] data = baos.toByteArray();

			for (Iterator i = clientsTmp.iterator(); i.hasNext();)
			{
				SharedObjectClient client = (SharedObjectClient)i.next();
				ResponseFunction respFunction = new ResponseFunction(client.getClient());
				respFunction.createSOMessage(data, objectEncoding);
				client.getClient().getRespFunctions().add(respFunction);
			}
		}

	}
	
	private final int getMinObjectEncoding()
	{
		int result = -1;
		
		List clients = getClients();
		
		for(Iterator i=clients.iterator(); i.hasNext();)
		{
			SharedObjectClient client = (SharedObjectClient)i.next();
			int objectEncoding = client.getClient().getObjectEncoding();
			if (result == -1)
				result = objectEncoding;
			else if (objectEncoding < result)
				result = objectEncoding;
		}
		
		if (result == -1)
			result = 0;
		
		return result;
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding)
	{
		return serializeData(data, objectEncoding, null);
	}
	
	private final byte[] serializeData(AMFData data, int objectEncoding, AMFDataContextSerialize contextSerialize)
	{
		byte[] slotData=null;

		try
		{
			if (contextSerialize == null)
			{
				contextSerialize = AMFData.createContextSerialize(0);
				contextSerialize.setTargetEncoding(objectEncoding);
			}

			ByteArrayOutputStream eventData = new ByteArrayOutputStream();
			DataOutputStream eventOut = new DataOutputStream(eventData);
			if (contextSerialize.getTargetEncoding() > 0 && AMFData.triggerAMF3Switch(data))
			{
				// switch to AMF3 for this value
				eventOut.write(17);
				contextSerialize.setObjectEncoding(3);
			}

			data.serialize(eventOut, contextSerialize);
			contextSerialize.setObjectEncoding(0);

			slotData = eventData.toByteArray();
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(425 / 118, "") + e.toString());
    	}
    	
		return slotData;
	}
	
	/**
	 * Sends a message with the specified name and parameters to all subscribed clients.
	 * 
	 * @param cmdName the name of the message.
	 * @param params optional parameter list to the sent along with the call request.
	 * @see SharedObject#send(String, Object[])
	 */
	public void sendInternal(String cmdName, AMFData[] params)
	{
		AMFDataList parameterList = new AMFDataList();
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				parameterList.add(params[i]);
		}
		
		int minObjectEncoding = getMinObjectEncoding();
		AMFDataContextSerialize contextSerialize = AMFData.createContextSerialize(0);
		contextSerialize.setTargetEncoding(minObjectEncoding);
		
		byte[] paramList = serializeData(parameterList, minObjectEncoding, contextSerialize);
		broadcastMessage(cmdName, paramList, minObjectEncoding);
	}
	
	public void sendInternal(IClient client, String cmdName, byte[] buffer)
	{
		sendInternal(client, cmdName, buffer, null);
	}
	
	public void sendInternal(IClient client, String cmdName, byte[] buffer, AMFDataContextDeserialize contextDeserialize)
	{
		broadcastMessage(cmdName, buffer, client.getObjectEncoding(), contextDeserialize);
	}
	
	public void addSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized(slotListeners)
		{
			slotListeners.add(listener);
		}
	}

	public void removeSlotListener(ISharedObjectSlotNotify listener)
	{
		synchronized (slotListeners)
		{    		
			slotListeners.remove(listener);
		}
	}

	public void notifySlotSetValue(ISharedObjectSlot slot)
	{
		ArrayList tmpList = null;

		synchronized (slotListeners)
		{    		
			tmpList = new ArrayList(slotListeners);
		}

		Iterator i = tmpList.iterator();
		while (i.hasNext())
		{
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)i.next();
			notify.onSlotSetValue(this, slot);
		}

	}

	public void notifySlotDelete(ISharedObjectSlot slot)
	{
		ArrayList tmpList = null;

		synchronized (slotListeners)
		{    		
			tmpList = new ArrayList(slotListeners);
		}

		Iterator i = tmpList.iterator();
		while (i.hasNext())
		{
			ISharedObjectSlotNotify notify = (ISharedObjectSlotNotify)i.next();
			notify.onSlotDelete(this, slot);
		}

	}
	
	public String getStorageDir()
	{
		String result = null;
		
		rwLock.readLock().lock();   	
		
		try
		{			
			result = storageDir;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(Base64.regionMatches("", 25 * 17) + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();   	
    	}

    	return result;
	}
	
	public void setStorageDir(String storageDir)
	{
		rwLock.writeLock().lock();   	
		
		try
		{
			this.storageDir = storageDir;
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(957 / 246, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.writeLock().unlock();    		
    	}
	}
	
	private static boolean isInsideDir(File base, File file)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator))
				basePath += File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private final String getFilePath()
	{
		String tmpName = getName().replace("", "");
		
		String filePath = storageDir == null ? getName() + "" + Base64.regionMatches("", 2 - -46)
				: storageDir + File.separatorChar + getName() + "" + Base64.regionMatches("", -62 - 62);
		File fileBase = storageDir == null ? new File("") : new File(storageDir + File.separatorChar);
		if (!isInsideDir(fileBase, new File(filePath)))
			throw new IllegalArgumentException(getName());
		
        String[] parts = tmpName.split(Base64.regionMatches("", -66 - -46));
        if (parts.length > 1)
        {
            // create the parent directories of the storage file
            String dir = storageDir == null ? "" : storageDir;
            File dirBase = new File(dir + File.separatorChar);
            for (int i = 0; i < parts.length - 1; i++)
            {
                String partname = parts[i];
                dir += File.separatorChar + partname;
                File sharedObjDirFile = new File(dir);
                if (!isInsideDir(dirBase, sharedObjDirFile))
                    throw new IllegalArgumentException(getName());
                if (!sharedObjDirFile.exists())
                {
                    try
                    {
                        sharedObjDirFile.mkdir();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
        
		return filePath;
	}

	public void flush()
	{
		rwLock.readLock().lock();   	

		try
		{
			if (persistent)
			{
				PrintWriter out = new PrintWriter(getFilePath());

				out.println(FileChunk.getChars(25 + 59, ""));
				out.println(Base64.regionMatches("", 54 + 80));
				out.println(Base64.regionMatches("", 13 + 100));
				out.println(Base64.regionMatches("", 55 * 13) + getName() + FileChunk.getChars(1484 / 248, ""));
				out.println(FileChunk.getChars(79 + 113, "") + version + Base64.regionMatches("", 51 - 19));
				out.println(Base64.regionMatches("", 71 - 52));
				
				for (Iterator i = slots.keySet().iterator(); i.hasNext();)
				{
					out.println(FileChunk.getChars(922 / 161, ""));
					String key = (String)i.next();
					SharedObjectSlot slot = (SharedObjectSlot)slots.get(key);
					slot.flush(out, FileChunk.getChars(787 / 116, ""));    		
					out.println(FileChunk.getChars(401 / 89, ""));
				}
				
				out.println(FileChunk.getChars(11 * 25, ""));
				out.println(FileChunk.getChars(1028 / 166, ""));
				out.println(FileChunk.getChars(49 * 5, ""));
				
				out.close();
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(9 * 31, "") + e.toString());
    	}
    	finally
    	{
    		rwLock.readLock().unlock();   	
    	}
    	
	}
	
	public void load()
	{
		rwLock.writeLock().lock();   	
		
		try
		{
			File loadFile = new File(getFilePath());
			if (loadFile.exists())
			{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setExpandEntityReferences(false);
				DocumentBuilder db = dbf.newDocumentBuilder();
				
				Document doc = db.parse(loadFile);
				XPath xpath = XMLUtils.newXPathFactory().newXPath();
				if (doc != null)
				{
					Element docElem = doc.getDocumentElement();
					FileChunk.getChars(-27 - 57, "");
					Node nameNode = XMLUtils.getNodeByTagName(docElem, Base64.regionMatches("", 116 + 125));
					Node nameNode2 = XMLUtils.getNodeByTagName(docElem, FileChunk.getChars(106 + 50, ""));
					Node nameNode3 = XMLUtils.getNodeByTagName(docElem, FileChunk.getChars(87 - 67, ""));
					if (nameNode != null && nameNode2 != null && nameNode3 != null)
					{
               			XMLUtils.getNodeValue(nameNode);
               			String tmpName = XMLUtils.getNodeValue(nameNode2);
 						String version = XMLUtils.getNodeValue(nameNode3);
						setName(tmpName);
						setVersion(Integer.parseInt(version));
				
						NodeList nl = (NodeList)xpath.compile(Base64.regionMatches("", 73 - 43)).evaluate(docElem, XPathConstants.NODESET);
						if (nl != null)
						{
							for (int i = 0; i < nl.getLength(); i++)
							{
								SharedObjectSlot slot = SharedObjectSlot.load((Element)nl.item(i));
								if (slot != null)
								{
									slots.put(slot.getName(), slot);
								}
							}
						}
					} else
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.regionMatches("", 918 / 187) + loadFile + Base64.regionMatches("", 57 * 9));
					}
				}
			}
		}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(SharedObject.class).error(FileChunk.getChars(63 * 53, "") + e.toString());
    	}
    	finally
		{
			rwLock.writeLock().unlock();   	
		}
	}

	public void close()
	{
	}
	
	public void lock()
	{
		rwLock.writeLock().lock();
	}
	
	public void unlock()
	{
		rwLock.writeLock().unlock();
	}

	public void setParent(ISharedObjects parent)
	{
		this.parent=parent;
		if (parent != null)
		{
			activeLock = ((SharedObjects)parent).getLock();
		}
		else
		{
			activeLock = rwLock;
		}
	}
	
	public ISharedObjects getParent()
	{
		return parent;
	}
	
	/**
	 * Returns the shared object read and write access security restrictions.
	 * 
	 * @param client the client for whom the access restriction request is destined.
	 * @param key the specific shared object for which the access rights are being requested.
	 * @return a Boolean array containing the access information for the shared object.
	 * @see SharedObject#READACCESS
	 * @see SharedObject#WRITEACCESS
	 */
	public static boolean[] getAccess(IClient client, String key)
	{
		boolean[] result = new boolean[2];

		String readAccess = client.getSharedObjectReadAccess();
		String writeAccess = client.getSharedObjectWriteAccess();
		if (readAccess.equals(""))
		{
			// Allow full access
			result[0] = true;
      	}
		else if (!readAccess.equals(""))
		{
			result[0] = false;
			String[] readAccessPrefixes = readAccess.split(Base64.regionMatches("", 11 * 63));
			for (int i = 0; i < readAccessPrefixes.length; i++)
			{
				String readAccessPrefix = readAccessPrefixes[i].trim();
				if (readAccessPrefix.length() > 0)
				{
					if (key.startsWith(readAccessPrefix))
					{
						result[0] = true;
						break;
					} 
				} 
			}
		} 
		else
			result[0] = false;

		if (writeAccess.equals(""))
		{
			// Allow full access
			result[1] = true;
		}
		else if (!writeAccess.equals(""))
		{
			result[1] = false;
			String[] writeAccessPrefixes = writeAccess.split(Base64.regionMatches("", 355 / 56));
			for (int i = 0; i < writeAccessPrefixes.length; i++)
			{
				String writeAccessPrefix = writeAccessPrefixes[i].trim();
				if (writeAccessPrefix.length() > 0)
				{
					if (key.startsWith(writeAccessPrefix))
					{
						result[1] = true;
						break;
					} 
				} 
			}
		} 
		else
			result[1] = false;

		return result;
	}
}
