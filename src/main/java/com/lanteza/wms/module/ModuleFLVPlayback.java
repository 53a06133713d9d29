/*
 * Handles connection events for a playback module: at connect it records in the client's
 * properties whether the request carried a boolean first argument, and once the connection is
 * accepted it reads that flag back and, if set, calls a method on the client. checkBandwidth makes
 * the same kind of client call on request.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBWCheckEnabled = false;
		try
		{
			// Index 3 is the first call argument (PARAM1); only its type code is tested, not its
			// value.
			if (params.size()>3)
			{
				if (params.get(3).getType() == 1)
				{
					doBWCheckEnabled = true; 
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(14 - -11, "")+e.toString());
		}
	
		// store flag for the connection, read back in onConnectAccept
		client.getProperties().put(Base64.regionMatches("", 59 - 21), new Boolean(doBWCheckEnabled));	
	}
	
	public void onDisconnect(IClient client)
	{		
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean  dobwcheckValue = false;
		try
		{
			// A missing property leaves the flag false; a value of another type raises
			// ClassCastException, which is logged and also leaves false.
			Boolean dobwcheckprop = (Boolean)client.getProperties().get(Base64.regionMatches("", 89 + 113));
			if (dobwcheckprop != null)
				dobwcheckValue = dobwcheckprop.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(47 + 76, "")+e.toString());
		}
		
		// call the client if the connect request asked for it
		if (dobwcheckValue)
			client.call(FileChunk.getChars(61 * 61, ""));
	}
	
	public void onConnectReject(IClient client)
	{
	}
	
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		// Calls the client on every request, ignoring the arguments and the connect-time flag.
		client.call(FileChunk.getChars(125 + 54, ""));
	}
}
