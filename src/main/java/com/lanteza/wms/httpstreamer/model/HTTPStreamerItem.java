/*
 * Plain record filled by setters after construction and read back by getters. It does no checking,
 * so any string, including null, is accepted.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.WMSProperties;

/**
 * One HTTP streamer definition of a vhost's HTTP streamer list: its name, the adapter class
 * (base class) and the application context class created for it, and its settings.
 */
public class HTTPStreamerItem
{
	private String name = null;
	private String baseClass = null;
	private String applicationContextClass = null;
	private String requestFilter = null;
	private String liveStreamPacketizer = null;
	private String liveStreamRepeater = null;
	/**
	 * Stays -1 unless setIdleFrequency is called.
	 */
	private int idleFrequency = -1;
	/**
	 * Created with the item and returned as the same object, so callers add settings by changing
	 * what getProperties returns.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Only the name and base class are required; the other strings stay null until they are set.
	 */
	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public String getApplicationContextClass()
	{
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String getRequestFilter()
	{
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Shows the name, base class and app context class; null values print as "null".
	 */
	public String toString()
	{
		return "HTTPStreamerItem[" + name + "," + baseClass + "," + applicationContextClass + "]";
	}
}
