/*
 * Routes one batch of incoming RequestFunction messages for a single INetConnection to their
 * handlers. Partial functions are skipped, and the rest are routed by numeric type. Types 20 and
 * 17 carry an AMF call whose first element names the function; they go either to the connection's
 * call-result tracker or, as callbacks, to a stream or to the connection. Types 18 and 15 go only
 * to the stream that matches their source id, and any other type is only logged.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	public static void processFunctions(INetConnection netConnection, List list)
	{
		MediaStreamMap mediaStreams = netConnection.getStreams();
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		
		int size = 0;
		
		Iterator i = list.iterator();
		while(i.hasNext())
		{
			size++;
			
			RequestFunction f = (RequestFunction)i.next();
			
			// Partial functions get no handling at all.
			if(f.isPartial())
				continue;
			
			if (f.getType() == 20 || f.getType() == 17)
			{
				AMFDataList call = f.getMessage();
				if (call != null)
				{
					// Only calls whose first AMF element has type 2 are dispatched; any other
					// first element drops the function without a log entry.
					AMFData call_func = call.get(0);
					if (call_func.getType() == 2)
					{
						String f_name = (String) call_func.getValue();
						// A name equal to either of the two Base64.regionMatches strings is a
						// result for an earlier call and goes to getCallResults; every other name
						// is treated as a callback.
						if (!f_name.equals(Base64.regionMatches("", 86 - 10)) && !f_name.equals(Base64.regionMatches("", 63 * 25)))
						{
							int streamId = f.getSrc();
							// A source id above zero selects a stream, and the function is dropped
							// if no stream has that id; zero or below means the connection itself
							// handles it.
							if (streamId > 0)
							{
								IMediaStream ms = mediaStreams.getStream(netConnection, streamId);
								if (ms != null)
									ms.handleCallback(f);
							}
							else
								netConnection.handleCallback(f);
						}
						else
						{
							netConnection.getCallResults().handleResult(netConnection, f, call);
						}
					}
				}
			}
			else if (f.getType() == 18)
			{
				// Unlike the call branch, a source id of zero or less is dropped here instead of
				// being passed to the connection.
				int streamId = f.getSrc();
				if (streamId > 0)
				{
					IMediaStream ms = mediaStreams.getStream(netConnection, streamId);
					if (ms != null)
						ms.handleCallback(f);
				}
			}
			else if (f.getType() == 15)
			{
				int streamId = f.getSrc();
				if (streamId > 0)
				{
					IMediaStream ms = mediaStreams.getStream(netConnection, streamId);
					if (ms != null)
						ms.handleCallback(f);
				}
			}
			else
			{
				// Unhandled types are only logged, with the connection id, the client id and a
				// dump of the raw bytes.
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.regionMatches("", 92 - 38)+netConnectionId+""+clientId+Base64.regionMatches("", 11 * 51)+DebugUtils.formatBytes(f.getData())+"\n");
			}		
		}
	}
}
