/*
 * Supplies session descriptions for RTP media casters. init binds the provider to a caster,
 * getSessionDescriptionData returns the description for a stream name, doIdle is called with the
 * caster, and sessionStart and sessionStop bracket each RTP session.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int logType, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}
