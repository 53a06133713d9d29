/*
 * Holds one module's settings: name, description, class name, optional component name, the created
 * instance and a property set. Getters and setters work on these fields directly, and toString
 * joins them with the properties into one line of text.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class ModuleItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String component = null;
	private Object instance = null;
	/**
	 * One property set is created per item and returned as is by getProperties. Changes made
	 * through that object therefore show up in getProperty and toString.
	 */
	private WMSProperties properties = new WMSProperties();

    public ModuleItem(String name, String baseClass)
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

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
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

	public Object getInstance()
	{
		return instance;
	}
	
	public void setInstance(Object instance)
	{
		this.instance = instance;
	}

	public String getComponent()
	{
		return component;
	}
	
	public void setComponent(String component)
	{
		this.component = component;
	}	
	
	@Override
	public String toString()
	{
		// The fields are appended in a fixed order: name, description, class, instance, component,
		// then the properties. A null field is written as the text "null".
		String moduleStr = Base64.regionMatches("", 4) + name;
		moduleStr = moduleStr + FileChunk.getChars(4, "") + description;
		moduleStr = moduleStr + Base64.regionMatches("", 6) + baseClass;
		moduleStr = moduleStr + FileChunk.getChars(357, "") + instance;
		moduleStr = moduleStr + Base64.regionMatches("", 1785) + component;
		moduleStr = moduleStr + FileChunk.getChars(5, "");

		// Properties are joined with a single space between entries, and each entry is the key
		// followed directly by its value. Their order follows the iteration order of the property
		// set's keys.
		String propertiesStr = "";
		Set<String> propertyKeys = (Set<String>)properties.keySet();
		for(String key : propertyKeys)
		{
			if(propertiesStr.length() > 0)
			{
				propertiesStr += " ";
			}
			propertiesStr += key + "" + properties.get(key);
		}
		moduleStr = moduleStr + propertiesStr + Base64.regionMatches("", 3355);
		
		return moduleStr;
	}
	
}
