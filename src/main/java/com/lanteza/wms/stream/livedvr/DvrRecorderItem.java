/*
 * Holds one recorder's settings: a name, a free-text description, a property map and the class
 * name from which LiveStreamDvrRecorderFactory builds the recorder by reflection.
 * LiveStreamDvrRecorderBase.init merges these properties into its own map before the app
 * instance's DVR properties, and toString renders every field for logging.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	/**
	 * A fully qualified class name that the factory passes to Class.forName and then instantiates,
	 * so it must name a class with a no-argument constructor.
	 */
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
	{
		this.name=name;
		this.baseClass=baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name=name;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description=description;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties)
	{
		this.properties=properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass=baseClass;
	}
	
	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.regionMatches("", 744/203)+name;
		ret += Base64.regionMatches("", -46-39)+description;
		ret += FileChunk.getChars(-43+57, "")+baseClass;
		ret += Base64.regionMatches("", -37-44);

		// Joins every property as its key followed by its value, with a single space between
		// entries; an empty map adds nothing before the closing text.
		String extra = "";
        for (String key : (Set<String>)properties.keySet())
        {
        	if (extra.length() > 0 )
        		extra += " ";
        	extra += key+""+properties.get(key);
        } 
		ret += extra + Base64.regionMatches("", 556/122);
		
		return ret;
	}
	
}
