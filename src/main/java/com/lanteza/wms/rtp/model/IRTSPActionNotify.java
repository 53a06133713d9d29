/*
 * Callbacks, one for each RTSP method from DESCRIBE through TEARDOWN. Each receives the
 * RTPSession, the parsed RTSPRequestMessage and the RTSPResponseMessages for that request. That
 * lets a listener read the request and work with the same response objects.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onAnnounce(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onGetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetParameter(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onOptions(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPause(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onPlay(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRecord(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onRedirect(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onSetup(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
	public void onTeardown(RTPSession rtspSession, RTSPRequestMessage req, RTSPResponseMessages resp);
}
