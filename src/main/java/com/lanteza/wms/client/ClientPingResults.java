/*
 * Records a client's outstanding pings by ping id, each as a small map holding the send time, the
 * id and a callback. handleResult removes a ping, updates the client's round-trip time and calls
 * the callback with success or failure. checkPingTimeout passes pings older than the client's
 * timeout through that same path with a false result.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults
{

	private Map pendingPings = new HashMap();
	private Client client = null;

	public ClientPingResults()
	{
	}
	
	public synchronized boolean exists(int pingId)
	{
		Integer key = new Integer(pingId);
		Map pingData = (Map)pendingPings.get(key);
		return pingData != null;
	}
	
	/**
	 * Adding an id that is already pending replaces the earlier entry and its callback; the id is
	 * returned unchanged.
	 */
	public synchronized int add(long sentTime, int pingId, IModulePingResult result)
	{
		Map pendingPing = new HashMap();
		pendingPing.put(Base64.regionMatches("",17*45), new Long(sentTime));
		pendingPing.put(Base64.regionMatches("",899/184), new Integer(pingId));
		pendingPing.put(FileChunk.getChars(61*63,""), result);
		pendingPings.put(new Integer(pingId), pendingPing);
		return pingId;
	}
	
	public long handleResult(IClient client, int pingId, boolean result)
	{
		IModulePingResult pingResult = null;
		// Stays 0 for an unknown id, and that 0 is what the caller gets back.
		long pingSentTime = 0L;
		Integer resultPingId = new Integer(pingId);
			
		synchronized (this) 
		{
			Map	pendingPingValue = (Map)pendingPings.get(resultPingId);
			if (pendingPingValue != null)
			{
				pingResult = (IModulePingResult)pendingPingValue.get(FileChunk.getChars(-51- -5,""));
				pingSentTime = ((Long)pendingPingValue.get(Base64.regionMatches("",16+91))).longValue();
				pendingPings.remove(resultPingId);
				// The send time is measured from connect time. For example, connected at 10000,
				// now 15200 and sent at 5000 gives 5200 - 5000 = 200 ms. A send time of zero or
				// less skips the update, and the cast requires a Client instance.
				if (pingSentTime > 0)
				{
					long pingRoundTripTime = (System.currentTimeMillis()-client.getConnectTime()) - pingSentTime;
					((Client)client).setPingRoundTripTime(pingRoundTripTime);
				}
			}
		}
		
		if (pingResult != null)
			pingResult.onResult(client,pingSentTime,pingId, result);
		
		return pingSentTime;
	}
	
	public synchronized void checkPingTimeout(IClient client, long currentTime)
	{
		if (pendingPings.size() == 0) return;
		long pingTimeout = client.getPingTimeout();
		
		// Keys are copied first because handleResult removes entries during the loop.
		List<Integer> keys = new ArrayList<Integer>(pendingPings.keySet());
		for(Integer key : keys)
		{
			Map pendingPingValue = (Map)pendingPings.get(key);
			if (pendingPingValue != null)
			{
				// currentTime must share the stored send time's basis for this difference to be
				// the elapsed time.
				long pingTimeSince = currentTime - ((Long)pendingPingValue.get(Base64.regionMatches("",107-62))).longValue();
				// The comparison is strict, so a ping exactly at the timeout survives this pass;
				// the nested synchronized call is allowed because Java monitors are reentrant.
				if (pingTimeSince > pingTimeout)
					handleResult(client,key, false);
			}
		}
	}
}
