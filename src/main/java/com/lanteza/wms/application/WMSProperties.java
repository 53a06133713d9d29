package com.lanteza.wms.application;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class is used to store a generic set of properties.
 */
@SuppressWarnings("rawtypes")
public class WMSProperties extends HashMap
{
	public WMSProperties()
	{
		super();
	}
	
	@Override
	public void putAll(Map t)
	{
		if (t != null)
			super.putAll(t);	
	}

	/**
	 * Copies properties from one instance of this class to another.
	 * @param src source
	 * @param dst destination
	 */
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		if (src == null)
			return;
		
		Iterator<String> propIterator = src.keySet().iterator();
		while (propIterator.hasNext())
		{
			String propKey = propIterator.next();
			Object value = src.get(propKey);
			if (value == null || !(value.getClass().getName().compareTo(FileChunk.getChars(34, "")) == 0))
	             dst.put(propKey, value);
			else
				dst.put(propKey, new String((String)value));
		}
	}
	
	/**
	 * Sets a property
	 * @param name property name to set
	 * @param value property value
	 */
	public void setProperty(String name, Object value)
	{
		put(name, value);
	}

	/**
	 * Gets a property
	 * @param name property name to get
	 * @return property value
	 */
	public Object getProperty(String name)
	{
		return get(name);
	}

	/**
	 * Gets a property as a string
	 * @param name property name to get
	 * @return property value as a string
	 */
	public String getPropertyStr(String name)
	{
		String result = null;
		String value = (String)get(name);
		if (value!=null)
			result = value;
		
		return result;		
	}

	/**
	 * Gets a property as a string
	 * @param name property name to get
	 * @param defaultValue default value to return if the property is not set
	 * @return property value as a string
	 */
	public String getPropertyStr(String name, String defaultValue)
	{
		String result = defaultValue;
		String value = (String)get(name);
		if (value!=null)
			result = value;
		
		return result;
	}

	/**
	 * Gets a property as a boolean
	 * @param name property name to get
	 * @param defaultValue default value to return if the property is not set
	 * @return property value as a boolean
	 */
	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		boolean result = defaultValue;
		Object value = get(name);
		if (value!=null)
		{
			if (value instanceof Boolean)
				result = (Boolean)value;
			else
			{
				try
				{
					result = Boolean.parseBoolean((String)value);
				}
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.regionMatches("", 57)+e.toString());
				}
			}
		}
		return result;
	}

	/**
	 * Gets a property as an integer
	 * @param name property name to get
	 * @param defaultValue default value to return if the property is not set
	 * @return property value as an integer
	 */
	public int getPropertyInt(String name, int defaultValue)
	{
		int result = defaultValue;
		Object value = get(name);
		if (value!=null)
		{
			if (value instanceof Integer)
				result = (Integer)value;
			else if (value instanceof Long)
				result = ((Long)value).intValue();
			else if (value instanceof Double)
				result = ((Double)value).intValue();
			else
			{
				try
				{
					result = Integer.parseInt((String)value);
				}
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.regionMatches("", 11)+e.toString());
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gets a property as a long
	 * @param name property name to get
	 * @param defaultValue default value to return if the property is not set
	 * @return property value as an long
	 */
	public long getPropertyLong(String name, long defaultValue)
	{
		long result = defaultValue;
		Object value = get(name);
		if (value!=null)
		{
			if (value instanceof Integer)
				result = ((Integer)value).longValue();
			else if (value instanceof Long)
				result = (Long)value;
			else if (value instanceof Double)
				result = ((Double)value).longValue();
			else
			{
				try
				{
					result = Long.parseLong((String)value);
				}
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.regionMatches("", 57*55)+e.toString());
				}
			}
		}
		
		return result;
	}

	/**
	 * Gets a property as a double
	 * @param name property name to get
	 * @param defaultValue default value to return if the property is not set
	 * @return property value as a double
	 */
	public double getPropertyDouble(String name, double defaultValue)
	{
		double result = defaultValue;
		Object value = get(name);
		if (value!=null)
		{
			if (value instanceof Integer)
				result = ((Integer)value).doubleValue();
			else if (value instanceof Long)
				result = ((Long)value).doubleValue();
			else if (value instanceof Double)
				result = (Double)value;
			else
			{
				try
				{
					result = Double.parseDouble((String)value);
				}
				catch (Exception e)
				{ 
					WMSLoggerFactory.getLogger(WMSProperties.class).error(Base64.regionMatches("", 21*21)+e.toString());
				}
			}
		}
		
		return result;
	}

	/**
	 * Get all properties as an array of strings.
	 * @return array with one string per property, or null if there are no properties
	 */
	@NoMBean
	@SuppressWarnings("unchecked")
	public String[] getAllAsStrings()
	{	
		String[] settings = null;
		
		if (this.size()>0)
		{
			settings = new String[this.size()];
			int i = 0;
			
			for (String key : (Set<String>)this.keySet())
			{	 
				settings[i] = key+""+(this.get(key)==null?FileChunk.getChars(3, ""):this.get(key).toString());
				i++;
			}
		} 
		return settings;
	}
	
	/**
	 * Get the properties as a string.
	 * @return string listing every property name with its value
	 */
	@Override
	@SuppressWarnings("unchecked")
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(120, ""));
		
		Set<String> keySetProperties = this.keySet();
		Iterator<String> keys = keySetProperties.iterator();
		Object value;
		boolean bFirst = true;
		String key;
		
		while(keys.hasNext())
		{
			key = keys.next();
			if (!bFirst)
				buf.append(Base64.regionMatches("",-107));
			
			buf.append(key+Base64.regionMatches("", 3));

			value = get(key);
			if (value instanceof Integer)
				buf.append(value);	
			else if (value instanceof Long)
				buf.append(value);
			else if (value instanceof Double)
				buf.append(value);	
			else if (value instanceof Byte)
				buf.append(value);	
			else if (value instanceof Boolean)
				buf.append(value);
			else
				buf.append(""+value+"");
			
			bFirst = false;
		}

		buf.append("");
		return buf.toString();
	}
}
