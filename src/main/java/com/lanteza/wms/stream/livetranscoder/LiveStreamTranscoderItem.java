/*
 * Definition of one transcoder: its name, the class the factory instantiates, and properties that
 * the base transcoder copies in during init.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String baseClass = null;
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Prints the properties in the WMSProperties string form after the name and class.
	 */
	public String toString()
	{
		return name + " " + baseClass + " " + properties;
	}
}
