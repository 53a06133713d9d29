/*
 * Holds one packetizer configuration entry: a name, a class name, a repeater flag, the class names
 * for the repeater player and receiver, and a set of properties. LiveStreamPacketizerBase.init
 * copies the properties and the repeater flag from it.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String baseClass = null;
	private boolean isRepeater = false;
	private String liveRepeaterPlayerClass = null;
	private String liveRepeaterReceiverClass = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamPacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setDescription(String description)
	{
	}

	public boolean isRepeater()
	{
		return isRepeater;
	}

	public void setRepeater(boolean isRepeater)
	{
		this.isRepeater = isRepeater;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}

	/**
	 * Returns the stored object itself, so callers fill the properties through it.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String toString()
	{
		// Joins name, base class, repeater flag and properties, separated by spaces.
		return name + " " + baseClass + " " + isRepeater + " " + properties;
	}
}
