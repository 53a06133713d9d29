/*
 * Decides whether a SIP request within an RTP session passes authentication, given the request and
 * the response messages.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

public interface IAuthenticateSIP
{
	public boolean authenticateSIP(RTPSession session, SIPRequestMessage req, SIPResponseMessages res);
}
