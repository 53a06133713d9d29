/*
 * Decides whether an RTSP request within an RTP session passes authentication, given the request
 * and the response messages.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession session, RTSPRequestMessage req, RTSPResponseMessages res);
}
