/*
 * Dispatches one incoming request to the HTTP providers of its host port. It builds a single
 * HTTPRequest and HTTPResponse pair and offers them, in list order, to each provider that accepts
 * the request path. Dispatch stops at the first provider whose onHTTPRequest returns normally.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	
	public static void service(RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		HostPort hostPort = requestMessage.getHostPort();
		
		List<IHTTPProvider> providers = null;
		
		if (hostPort != null)
		{
			providers = hostPort.getHttpProviders();
		}
		// With no host port or no provider list, nothing is written to the response.
		if(providers==null)
		{
			return;
		}

		HTTPRequest request = new HTTPRequest(requestMessage);
		HTTPResponse response = new HTTPResponse(responseMessage);
		String path = requestMessage.getPath();

		Iterator<IHTTPProvider> provIter = providers.iterator();
		while (provIter.hasNext())
		{
			try
			{
				IHTTPProvider prov = provIter.next();
				if(prov == null)
					continue;

				boolean canHandle = true;
				// Providers that do not implement IHTTPProvider2 are assumed to handle every path.
				if (prov instanceof IHTTPProvider2)
					canHandle = ((IHTTPProvider2) prov).canHandle(path);

				if (canHandle)
					try
					{
						prov.onHTTPRequest(requestMessage.getVHost(), request, response);
						return;
						
					}
					catch (Exception e)
					{
						// A provider that throws is logged and the next provider is tried with the
						// same response object, which may already hold that provider's output.
						WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.regionMatches("", 47 - -26) + e.toString());
						e.printStackTrace();
					}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.regionMatches("", 47 - -26) + e.toString());
				e.printStackTrace();
			}
		}
 		return;
	}
}
