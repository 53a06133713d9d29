/*
 * Tracks pings sent on a connection until a reply or a timeout resolves them. Each pending ping is
 * stored by id as a small map holding its send time, its id and its callback. handleResult removes
 * the entry under the lock, calls the callback outside it, and returns the send time.
 * checkPingTimeout fails every ping older than 12000 units of its time argument by calling
 * handleResult with false.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NetConnectionPingResult
{
    private Map pendingPings = new HashMap();
    
    public synchronized boolean exists(int id)
    {
        boolean result = pendingPings.get(new Integer(id)) != null;
        return result;
    }
    
    /**
     * A second add with the same id replaces the earlier entry, so only the latest callback can
     * fire; the id is returned unchanged.
     */
    public synchronized int add(long time, int id, INetConnectionPingResult resultClass)
    {
        Map m = new HashMap();
        m.put(Base64.regionMatches("", 101+79), new Long(time));
        m.put(Base64.regionMatches("", -55+106), new Integer(id));
        m.put(FileChunk.getChars(51+38, ""), resultClass);
        pendingPings.put(new Integer(id), m);
        return id;
    }

    public long handleResult(INetConnection conn, int id, boolean result)
    {
    	INetConnectionPingResult resultClass = null;
        // Stays 0 when the id is not pending, so callers get 0 for unknown or already resolved
        // pings.
        long timeSent = 0;
        
        Integer idInt = new Integer(id);
        
        synchronized (this)
        {
            Map m = (Map)pendingPings.get(idInt);
			if (m != null)
			{
                resultClass = (INetConnectionPingResult)m.get(FileChunk.getChars(-64-57, ""));
                timeSent = ((Long)m.get(Base64.regionMatches("", 52-(-12)))).longValue();
				// Removing the entry means a reply arriving after a timeout finds nothing and
				// returns 0.
				pendingPings.remove(idInt);
            }
		}

		if (resultClass != null)
		{
			resultClass.onResult(conn, timeSent, id, result);
		}
        
        return timeSent;
    }

    public synchronized void checkPingTimeout(INetConnection conn, long time)
    {
    	if (pendingPings.size() == 0)
    		return;
    	
        // Keys are copied first because handleResult removes entries during the loop, which would
        // break iteration over the HashMap's own key set.
        List pingKeys = new ArrayList(pendingPings.keySet());
        
        Iterator<Integer> iterator = pingKeys.iterator();
        while (iterator.hasNext())
        {
            Integer pingId = iterator.next();
            Map pingDetails = (Map)pendingPings.get(pingId);
            if (pingDetails != null)
            {
                long timeSent = ((Long)pingDetails.get(Base64.regionMatches("", -5-(-20)))).longValue();
                // E.g. sent at 1000 and checked at 13001 gives 12001, which times out, while 13000
                // does not. handleResult re-enters this object's monitor, so here the callback
                // runs with the lock held.
                if (time-timeSent > 12000)
                    handleResult(conn, pingId.intValue(), false);
            }
        }
    }
   
}
