/*
 * Handles an RTMPT /fcs/ request by logging the request's FCS command at debug level. It never
 * reads or writes the response.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// an RTMPT /fcs/ request (the client's ident before /open): it carries no session, the reply body stays
// empty and the client goes on with /open
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{
		WMSLoggerFactory.getLogger(FCSRequestAdapter.class).debug(request.getFcsCommand());
	}
}
