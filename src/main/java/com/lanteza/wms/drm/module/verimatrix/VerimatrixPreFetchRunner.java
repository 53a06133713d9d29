/*
 * Caches DRM keys per resource position and fetches them from the key server either on demand or
 * in the background. getKey reads the cache and, on a miss, fetches synchronously on the caller's
 * thread. preFetchKey queues a resource, and runIfNeeded hands this runner to the thread pool,
 * where run drains the queue into the cache. One lock guards the queue, the cache map and the
 * running and active flags. trim drops cached entries that have not been touched within
 * trimTimeout, and deactivate stops new work from being started.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixPreFetchRunner implements Runnable
{
    /**
     * True while this runner has been submitted to the pool and has not yet found the queue empty,
     * so at most one copy drains the queue at a time.
     */
    protected boolean isRunning = false;
    protected boolean active = true;
    protected Object lock = new Object();
	protected ThreadPool threadPool = null;
	protected ModuleDRMVerimatrix module = null;

    protected List<VerimatrixResource> fetchQueue = new ArrayList<VerimatrixResource>();
    protected Map<String, VerimatrixResource> resourceList = new HashMap<String, VerimatrixResource>();
    /**
     * Idle time in milliseconds after which trim removes a cached key: 600000 is ten minutes.
     */
    protected int trimTimeout = 600000;
    
    /**
     * Must be called before any prefetch or key lookup, because runIfNeeded and the fetch paths
     * dereference the pool and module.
     */
    public void init(ThreadPool threadPool, ModuleDRMVerimatrix module)
    {
        this.threadPool = threadPool;
        this.module = module;
    }

    /**
     * Returns the cached key for this position, or fetches it straight away if the server is
     * available, or returns null. A fetched key that passes isGoodKey is cached, and
     * lastAccessTime is set to now. A failed fetch or a bad key is not cached, so the next call
     * tries again.
     */
    public VerimatrixResource getKey(long resourceId, long positionCount, String drmProfile) {
    	VerimatrixResource resource = null;
        String positionId = VerimatrixResource.getPositionId(resourceId, positionCount, drmProfile);
        if (resource == null)
        {
            synchronized(lock) {
            	resource = resourceList.get(positionId);
            }
            
            if (resource != null && module.debugLog)
                WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(FileChunk.getChars(827 / 150, "") + positionId);
        }
        
        if (resource == null)
        {
            try
            {
            	// When the server is unavailable no request is made and the method returns null.
            	if (module.isServerAvailable())
            	{
            		VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, resourceId, drmProfile, positionCount);
            		if (keyResponse.isGoodKey())
            		{
            			resource = new VerimatrixResource(resourceId, positionCount, drmProfile);
            			resource.keyBytes = keyResponse.key;
            			resource.keyUrl = keyResponse.location;
            			resource.keyId = keyResponse.locationBase;
            			resource.lastAccessTime = System.currentTimeMillis();

                        synchronized(lock) {
                        	resourceList.put(positionId, resource);
                        }
            		}
            	}
            	
            } catch (Exception e) {
            	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(3 + 47, "") + e.toString());
            }
            
            if (resource != null && module.debugLog)
            	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches("", 99 + 13) + positionId);
        }
        	
        if (resource == null && module.debugLog)
        	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches("", -44 - -37) + positionId);
        
        return resource;
    }

    public void preFetchKey(long resourceId, long positionCount, String drmProfile)
    {
    	preFetchKey(new VerimatrixResource(resourceId, positionCount, drmProfile));
    }
    
    /**
     * If the position is already cached, only its access time is refreshed, which keeps trim from
     * removing it. Otherwise the resource is queued once, and the worker is started if it is idle.
     */
    public void preFetchKey(VerimatrixResource resource)
    {
        String positionId = resource.getPositionId();
        long currentTime = System.currentTimeMillis();
        synchronized(lock)
        {
        	VerimatrixResource resourceCheck = resourceList.get(positionId);
	        if (resourceCheck != null)
	        {
	            resourceCheck.lastAccessTime = currentTime;
	        }
	        else
	        {
	            // make sure it's not already in the queue
	            if (!fetchQueue.contains(resource))
	            	fetchQueue.add(resource);
	        }
            runIfNeeded();
        }
    }

    public void clearCache()
    {
        synchronized(lock)
        {
        	resourceList.clear();
        }
    }
    
    public int getTrimTimeout() {
    	return trimTimeout;
    }
    
    public void setTrimTimeout(int trimTimeout) {
    	this.trimTimeout = trimTimeout;
    } 

    public boolean isRunning()
    {
    	synchronized(lock)
    	{
    		return this.isRunning;
    	}
    }

    /**
     * The check and the setting of isRunning happen under the same lock that run uses to clear it,
     * so an item queued while the worker is finishing still gets a worker.
     */
    protected void runIfNeeded()
    {
        synchronized(lock)
        {
        	if (this.active && !isRunning && isWorkWaiting())
        	{
        		isRunning = true;
				threadPool.execute(this);
        	}
        }
    }

    public boolean isWorkWaiting()
    {
    	synchronized(lock)
    	{
    		return (this.fetchQueue.size() > 0);
    	}
    }

    /**
     * After this, run stops after its current fetch, runIfNeeded starts nothing, and trim returns
     * at once.
     */
    public void deactivate()
    {
    	synchronized(lock)
    	{
    		this.active = false;
    	}
    }

    /**
     * Copies the entries under the lock, then checks each one while taking the lock briefly, so
     * logging happens outside it. Example: with the default timeout, an entry last accessed 11
     * minutes ago is removed and one accessed 9 minutes ago is kept.
     */
    public void trim()
    {
    	List<VerimatrixResource> resourceListTemp = new ArrayList<VerimatrixResource>();

    	synchronized(lock)
    	{
    		if (!this.active)
    			return;

    		resourceListTemp.addAll(this.resourceList.values());
    	}

    	long currentTime = System.currentTimeMillis();

		for(VerimatrixResource resource : resourceListTemp)
		{
	        String positionId = resource.getPositionId();

	        boolean isTimedOut = false;
	        
	    	synchronized(lock)
	    	{
	    		isTimedOut = ((currentTime-resource.lastAccessTime) > trimTimeout);
	    		if (isTimedOut)
	    		{
	            	resourceList.remove(positionId);
	    		}

	    		// Deactivating while trim is running ends the scan early and leaves the remaining
	    		// entries in place.
	    		if (!active)
	    			break;
	    	}

	    	if (isTimedOut && module.debugLog)
	    	{
	    		WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).info(Base64.regionMatches("", 47 * 61) + positionId);
	    	}
		}
    }
    
    /**
     * On the first pass fetch is null, so the loop only takes the head of the queue. A fetch that
     * fails, or that runs while the server is unavailable, is dropped and not queued again.
     */
    public void run()
    {
        VerimatrixResource fetch = null;

    	while(true)
        {
    		try
        	{
                if (fetch != null)
                {
                	if (module.isServerAvailable())
                	{
	            		VerimatrixKeyResponse keyResponse = VerimatrixUtils.vermatrixKeyFileRequest(module.serverIpAddress, module.serverPort, module.pingTimeout, module.serverSecure, fetch.resourceId, fetch.drmProfile, fetch.position);
	            		if (keyResponse.isGoodKey())
	            		{
	                        String positionId = fetch.getPositionId();
	                		fetch.keyBytes = keyResponse.key;
	                		fetch.keyUrl = keyResponse.location;
	                		fetch.keyId = keyResponse.locationBase;
	                        fetch.lastAccessTime = System.currentTimeMillis();

	                        synchronized(lock) {
	                        	resourceList.put(positionId, fetch);
	                        }
	            		}
                	}
                }

        	} catch (Exception e) {
	        	WMSLoggerFactory.getLogger(VerimatrixPreFetchRunner.class).error(FileChunk.getChars(50 - -33, "") + e.toString());
        	}

        	synchronized(lock)
        	{
	        	if (this.active && this.fetchQueue.size() > 0)
	        		fetch = this.fetchQueue.remove(0);
	        	else
        		{
        			// Cleared under the lock at the moment the queue is found empty, so the next
        			// preFetchKey submits a fresh run.
        			isRunning = false;
        			return;
        		}
        	}
    	}    	
    }
}
