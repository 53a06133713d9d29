/*
 * Abstract base that keeps the state every transcoder shares and implements init. Packet handling,
 * closing and licensing are left to subclasses.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/** Common part of the live stream transcoders: stream name, application and settings (transcoder definition, then application transcoder properties). */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected IApplicationInstance appInstance = null;
	/**
	 * Starts empty; init fills it, and getProperties hands out this same object.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.appInstance = appInstance;
		// Definition properties go in first, so application-wide transcoder properties put in
		// afterwards override any key with the same name.
		if (transcoderItem != null)
			properties.putAll(transcoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
