/*
 * Holds one media writer definition: a name, the class name that the factory instantiates, a
 * description, an optional file extension and a property set. The property accessors delegate to
 * that set.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem {

	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	/**
	 * The set is created eagerly, so the property methods and toString never see a null set.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String baseClass)
	{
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
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}
	
	public void clearProperty(String name)
	{
		properties.remove(name);
	}
	
	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public String toString()
	{
		String s = "" + Base64.regionMatches("", -26 + 74) + name;
		s += Base64.regionMatches("", -28 - 47) + description;
		s += FileChunk.getChars(45 + 91, "") + baseClass;
		s += FileChunk.getChars(5 * 17, "");
		String t = "";
		// Builds the property text with one space before each pair except the first, and joins key
		// and value with no separator, so keys a=1 and b=2 give "a1 b2" in the set's iteration
		// order.
		for(String key : (Set<String>)properties.keySet())
		{
			if (t.length() > 0)
				t = t + " ";
			t = t + key + "" + properties.get(key);
		}
		
		s += t;
		s += FileChunk.getChars(642 / 114, "");
		return s;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}
}
