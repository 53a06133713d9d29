package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/** Common part of the live stream transcoders: names, application and settings (transcoder definition, then application transcoder properties). */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = transcoderItem;
		if (transcoderItem != null)
			properties.putAll(transcoderItem.getProperties());
		if (appInstance != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getContextStr()
	{
		String ret = "";
		if (appInstance != null)
			ret = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/";
		return ret + streamName + " " + transcoderName;
	}
}
