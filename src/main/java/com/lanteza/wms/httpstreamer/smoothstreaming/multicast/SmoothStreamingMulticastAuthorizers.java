/*
 * Process-wide registry that lets many users share one multicast listener thread per group
 * address. acquireAuthorizer returns a new numeric id and creates and starts the listener for an
 * address only on its first acquire. releaseAuthorizer removes an id and shuts the listener down
 * once no ids for its address remain. Both maps change only under one lock, while listener start
 * and shutdown run after that lock is released.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;

	private long nextId = 1;
	private Map<Long, AuthorizerEntry> entriesById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> entriesByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	/**
	 * Creates the single instance lazily under staticLock, so concurrent first calls get the same
	 * object.
	 */
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
			{
				instance = new SmoothStreamingMulticastAuthorizers();
			}
			return instance;
		}
	}
	
	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long authId)
	{
		SmoothStreamingMulticastAuthorizer authorizer = null;
		
		Long id = new Long(authId);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = entriesById.get(id);
			if (entry != null)
			{
				authorizer = entry.authorizer;
			}
		}
		
		return authorizer;
	}

	
	/**
	 * Returns false for an unknown or already released id. Example: two acquires of one address
	 * yield ids 1 and 2, which share one listener. Releasing 1 leaves the listener running;
	 * releasing 2 removes the address and shuts the listener down.
	 */
	public boolean releaseAuthorizer(long authId)
	{
		boolean success = false;
		Long id = new Long(authId);
		AuthorizerEntry entry = null;
		
		boolean cleanup = false;
		
		synchronized(lock)
		{
			entry = entriesById.remove(id);
			if (entry != null)
			{
				success = true;

				entry.ids.remove(id);
				int idsSize = entry.ids.size();
				
				if (idsSize <= 0)
				{
					entriesByAddress.remove(entry.address);
					cleanup = true;
				}
			}
		}
		
		// Shutdown runs outside the lock. entry is non-null here because cleanup is set only when
		// an entry was found.
		if (cleanup)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(com.lanteza.io.FileChunk.getChars(452/94, "")+e.toString());
			}
		}
		
		return success;
	}
	
	public long acquireAuthorizer(String address)
	{
		return acquireAuthorizer(address,0);
	}
	
	/**
	 * Ids start at 1 and rise by one per call, even when the address is already present.
	 */
	public long acquireAuthorizer(String address, int index)
	{
		
		boolean initAuth = false;
		AuthorizerEntry entry = null;
		long authId = -1;
		
		synchronized(lock)
		{
			
			entry = this.entriesByAddress.get(address);
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.address = address;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(address);
				initAuth = true;
				entriesByAddress.put(address, entry);
			}
			
			long thisId = nextId;
			Long id = new Long(thisId);
			
			entry.ids.add(id);
			
			entriesById.put(id, entry);
			
			nextId++;
			
			authId = thisId;
			
		}

		// init opens the socket and starts the thread outside the lock, so other callers are not
		// held up by it.
		if (initAuth)
		{
			try
			{
				entry.authorizer.init();

			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(com.lanteza.io.FileChunk.getChars(92+124, "")+e.toString());
			}
			
		}
		
		return authId;
	}

	class AuthorizerEntry
	{
		Set<Long> ids = new HashSet<Long>();
		String address = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;
	}
}
