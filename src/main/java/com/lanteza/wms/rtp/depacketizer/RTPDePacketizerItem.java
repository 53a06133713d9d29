/*
 * Holds one depacketizer configuration entry: a name, a description, the class name the factory
 * loads, an optional live instance and the properties merged into it. toString renders all of
 * these, with properties as key and value pairs separated by spaces.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();

	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}
	
	public IRTPDePacketizer getInstance()
	{
		return instance;
	}
	
	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Replaces the properties object rather than merging, so from then on the caller's object
		// is shared.
		this.properties = properties;
	}
	
	@Override
	public String toString()
	{
		String result = FileChunk.getChars(1094 / 171, "") + name;
		result += FileChunk.getChars(102 + 75, "") + description;
		result += Base64.regionMatches("", 1 + 72) + baseClass;
		result += Base64.regionMatches("", -40 - 22) + instance;
		result += FileChunk.getChars(53 * 61, "");
		
		String props = "";
		
		// Keys must be Strings for the cast below to succeed.
		Iterator itr = properties.keySet().iterator();
		while(itr.hasNext())
		{
			if (props.length() > 0)
				props += " ";
			String key = (String)itr.next();
			props += key + "" + properties.get(key);
		}

		result +=  props;
		result +=  FileChunk.getChars(-52 - 15, "");

		return result;
	}

}
