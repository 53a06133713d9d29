/*
 * Contract of a DVR recorder for one live stream. init comes first, then handlePacket for each
 * packet and resetStream on timecode resets, both called by LiveStreamDvrRunner from its queue
 * thread, and shutdown at the end.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
	public void shutdown();
	public void setDvrRecorderId(int id);
	public LicenseHolder getLicenseHolder();
}
