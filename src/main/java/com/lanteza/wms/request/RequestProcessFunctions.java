/*
 * Dispatches each complete incoming RequestFunction by its message type. Types 0x12 and 0x0F go to
 * the callback of the addressed stream, 0x13 and 0x10 go to RequestProcessSO, and 0x14 and 0x11
 * are read as named calls; any other type is logged with its formatted raw bytes. The stream map
 * is looked up once before the loop and stays null when the client has no application instance.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class RequestProcessFunctions
{
    public static void processFunctions(IVHost vhost, IClient client, List<RequestFunction> functions)
    {        
		IApplicationInstance appInstance = client.getAppInstance();
		MediaStreamMap streams = null;
		if(appInstance != null)
			streams = appInstance.getStreams();
		
    	for(int i=0;i<functions.size();i++)
    	{
    		RequestFunction function = functions.get(i);
    		if(function.isPartial())
    			continue;
    		
    		if(function.getType() == 0x12 || function.getType() == 0x0F)
    		{
    			int src = function.getSrc();
				// Only a positive source id selects a stream; zero or negative ids, or a missing
				// stream map, drop the message.
				if(src > 0 && streams != null)
				{
					IMediaStream stream = streams.getStream(client, src);
					if(stream != null)
						stream.handleCallback(function);
				}
    		}
    		else if(function.getType() == 0x13 || function.getType() == 0x10)
    		{
    			RequestProcessSO.execute(vhost, client, function);
    		}
    		else if(function.getType() == 0x14 || function.getType() == 0x11)
    		{
    			AMFDataList list = function.getMessage();
    			if(list != null){
	    			// Only the first element decides the route, and only a type 2 element, whose
	    			// value is cast to String, is dispatched by name.
	    			AMFData data = (AMFData)list.get(0);
	    			WMSLoggerFactory.getLogger(RequestProcessData.class).debug(Base64.regionMatches("",20+56)+data);
	    			if(data.getType() == 2)
	    			{
						String dataString = (String)data.getValue();
						// One fixed name goes to ModuleConnect and two others go to the client's
						// call results, which needs the client to be a Client or the cast throws;
						// all other names are application calls.
						if(dataString.equals(Base64.regionMatches("",3+80)))
						{
			    			ModuleConnect.connect(vhost, client, function, list);
						}
						else if(dataString.equals(Base64.regionMatches("",445/141)) || dataString.equals(FileChunk.getChars(-25+105,"")))
						{
				        	((Client)client).getCallResults().handleResult(client, function, list);
						}
						else
						{
							// Named calls are dropped without a log when there is no application
							// instance or the client is not connected.
							if(appInstance != null && client.isConnected())
							{
								appInstance.getApplication();
								ModuleFunctions modFunctions = appInstance.getModFunctions();
								boolean wasCalled = false;
								
								// indexOf of an empty string returns 0, so invokeComponent is
								// tried first, and invoke runs only when it reports that nothing
								// was called.
								if(!wasCalled && dataString.indexOf("") >= 0)
					        	{
									wasCalled = modFunctions.invokeComponent(dataString, client, function, list);
					        	}
								
								if(!wasCalled)
								{
									wasCalled = modFunctions.invoke(dataString, client, function, list);
								}
								
					        	if(!wasCalled)
					        	{
					        		// A name that no module handled goes to the onCall handler
					        		// when one is set; otherwise a warning with the name is
					        		// logged.
					        		if (modFunctions.isOnCall())
					        			modFunctions.onCall(dataString, client, function, list);
					        		else
					        			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(25*39,"")+dataString);
					        	}
							}
						}
	    			}
    			}
    		}
    		else
    		{
    			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(7*39, "")+DebugUtils.formatBytes(function.getData())+"\n");
    		}
    	}
    	
    }
    
}
