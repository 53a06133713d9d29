/*
 * Tracks pending replies to calls made to a client. add stores a callback under the next
 * sequential id and returns that id. handleResult later reads the id from the reply's second
 * parameter, removes the matching callback and runs it outside the lock. Ids count up from a
 * configurable base.
 */
package com.lanteza.wms.client;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{

	private Map results = new HashMap();
	/**
	 * Holds the next id to hand out; the default base is the server-to-client constant, and
	 * RESULTINDEX_CLIENT2SERVER gives 1 as a base.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	public ClientCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int baseIndex)
	{
		initResultIndex(baseIndex);
	}
	
	private final void initResultIndex(int baseIndex)
	{
		resultIndex = baseIndex;
	}
	
	public synchronized int add(IModuleCallResult result)
	{
		int myResultIndex = resultIndex;
		results.put(new Integer(myResultIndex),result);
		// The id is captured before incrementing, so base 5 gives ids 5, 6, 7; counting past
		// Integer.MAX_VALUE wraps to negative ids.
		resultIndex ++;
		return myResultIndex;
	}
	
	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult result = null;
		
		synchronized (this) 
		{
			// The id arrives as a Double at index 1 and is truncated to int, for example 7.0
			// becomes 7.
			Integer callId = new Integer(((Double)params.get(1).getValue()).intValue());
			result = (IModuleCallResult)results.get(callId);
			// Removing the entry lets each callback fire at most once; a repeated or unknown id is
			// only logged.
			if (result != null)
				results.remove(callId);
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(Base64.regionMatches("",-14- -59)+callId);
			}
		}
		
		// Runs outside the synchronized block, so the callback does not hold this object's lock.
		if (result != null)
			result.onResult(client, function, params);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
