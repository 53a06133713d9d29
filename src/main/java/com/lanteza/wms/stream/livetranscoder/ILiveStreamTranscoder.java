/*
 * Contract for a live transcoder attached to one source stream. init binds it to the stream, the
 * application and its definition. Packets and onMetadata are then fed in, and resetStream, close
 * and shutdown end it. LiveStreamTranscoderFactory creates implementations reflectively, so each
 * needs a no-argument constructor.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	/**
	 * The factory calls it once, after the application's create notification and before its init
	 * notification.
	 */
	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem);
	public boolean isTemplateLoaded();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long length, boolean mediaParsed);
	public void resetStream(IMediaStream stream);
	public void close(IMediaStream stream);
	public void shutdown(IMediaStream stream);
	public LicenseHolder getLicenseHolder();
	public WMSProperties getProperties();
}
