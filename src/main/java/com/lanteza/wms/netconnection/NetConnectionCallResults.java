/*
 * Keeps pending call-result handlers keyed by an integer index, so that a reply arriving later can
 * be routed to the handler registered when the call went out. add stores a handler under the
 * current counter value and then advances the counter. handleResult reads the index from the
 * reply's second argument, removes the matching handler under the object lock, and calls it after
 * the lock is released. The counter starts at RESULTINDEX_SERVER2CLIENT unless the constructor is
 * given another start value, and setResultIndex can move it at any time.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
    public final static int RESULTINDEX_CLIENT2SERVER = 1;
    public final static int RESULTINDEX_SERVER2CLIENT = 120781448;
    
	/**
	 * Maps Integer index to INetConnectionCallResult, and is read or changed only inside add and
	 * the synchronized block of handleResult.
	 */
	private Map callResults = new HashMap();

    private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
    public NetConnectionCallResults()
    {
    	initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }
    
    public NetConnectionCallResults(int resultIndex)
    {
    	initResultIndex(resultIndex);
    }
    
    private final void initResultIndex(int resultIndex)
    {
        this.resultIndex = resultIndex;
    }
    
    public synchronized int add(INetConnectionCallResult resultClass)
    {
    	// Returns the value before incrementing, so a default instance hands out 120781448, then
    	// 120781449, and so on.
    	int idx = resultIndex;
        callResults.put(new Integer(idx), resultClass);
    	resultIndex += 1;
    	WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches("", -31+110)+idx);
        return idx;
    }
 
    public void handleResult(INetConnection conn, RequestFunction function, AMFDataList args)
    {
    	INetConnectionCallResult result = null;

    	synchronized (this)
        {
    		AMFData callerIDObj= args.get(1);
    		// The index arrives as an AMF number, which is a Double here and is truncated to int
    		// for the lookup; any other value type makes the cast throw.
    		double dblResultIndex = ((Double)callerIDObj.getValue()).doubleValue();
    		Integer resultIndex = new Integer((int)dblResultIndex);
    		
    		result = (INetConnectionCallResult)callResults.get(resultIndex);
    		
    		if (result != null)
    		{
    			// Removing the entry means each handler fires at most once, and a repeated reply
    			// with the same index goes to the error branch.
    			callResults.remove(resultIndex);
    			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.regionMatches("", 28+66)+conn.getNetConnectionId()+Base64.regionMatches("", -52-(-48))+resultIndex);
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(Base64.regionMatches("", 5+58)+conn.getNetConnectionId()+FileChunk.getChars(12+93, "")+resultIndex);
    		}
    	}
    	
		// onResult runs outside the lock, so other threads can register or resolve calls while a
		// handler is running.
		if (result != null)
		{
			result.onResult(conn, function, args);
		}
    }

	/**
	 * @return the resultIndex
	 */
	public int getResultIndex() {
		return resultIndex;
	}

	/**
	 * @param resultIndex the resultIndex to set
	 */
	public void setResultIndex(int resultIndex) {
		// Changes only where the next add starts numbering; handlers already registered keep their
		// indexes.
		this.resultIndex = resultIndex;
	}

      
}
