/*
 * Describes one media caster definition: its name, description, stream type, the class to
 * instantiate, connection and keep-alive timeouts, and a property set that MediaCaster.init copies
 * into each caster. Static helpers join and split the multi-level id that combines a packetizer, a
 * repeater and a stream name.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String					name					= null;
	private String					description			= "";
	private String	streamType				= null;
	private WMSProperties	properties				= new WMSProperties();
	/**
	 * Default 2000; MediaCaster.getIdleTimeout returns this value.
	 */
	private int						connectionTimeout		= 2000;
	private int						keepAliveTime			= 2 * 1000;

	private String	baseClass				= "";

	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	/**
	 * Returns the streamType
	 * 
	 * @return the streamType
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Sets the streamType
	 * 
	 * @param streamType
	 *            the streamType to set
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Sets the property for this stream item
	 * 
	 * @param propName
	 *            property name
	 * @param propValue
	 *            property value
	 */
	public void setProperty(String propName, String propValue)
	{
		properties.setProperty(propName, propValue);
	}

	/**
	 * Removes the property for this stream item
	 * 
	 * @param propName
	 *            property name
	 */
	public void clearProperty(String propName)
	{
		properties.remove(propName);
	}

	/**
	 * Returns the property for this stream item
	 * 
	 * @param propName
	 *            property name
	 */
	public String getProperty(String propName)
	{
		return properties.getPropertyStr(propName);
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

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime)
	{
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * Returns the name alone only when both parts are null; if just one is null, Java string
	 * concatenation puts the text null in its place.
	 */
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if (liveStreamPacketizer == null && liveStreamRepeater == null)
			return name;

		return "" + liveStreamPacketizer + "" + liveStreamRepeater + "" + name;
	}

	// parse multi level name into liveStreamPacketizer, liveStreamRepeater, and name
	public static MediaCasterStreamId parseIdString(String nameStr)
	{
		MediaCasterStreamId id = new MediaCasterStreamId();

		// When the prefix matches, the text after the marker index becomes the name, and the text
		// between the first character and the marker is split into packetizer and repeater;
		// otherwise the whole string is the name.
		if (nameStr.startsWith(""))
		{
			int lastSIndx = nameStr.indexOf("");
			id.name = nameStr.substring(lastSIndx + 1);

			String lsVal = nameStr.substring(1, lastSIndx);
			String ls[] = lsVal.split(FileChunk.getChars(11 * 5, ""));
			// Fewer than two pieces leave packetizer and repeater unset, but the name is still
			// taken.
			if (ls.length >= 2)
			{
				id.liveStreamPacketizer = ls[0];
				id.liveStreamRepeater = ls[1];
			}
		}
		else
			id.name = nameStr;

		return id;
	}

	/**
	 * Returns its input unchanged.
	 */
	public String idStringToName(String nameStr)
	{
		return nameStr;

	}

	/**
	 * Lists each field behind a label, then every property as a key and its value, with single
	 * spaces between pairs, followed by closing text.
	 */
	@Override
	public String toString()
	{
		String listStr = "";
		listStr += Base64.regionMatches("", -59 - -4) + name;
		listStr += FileChunk.getChars(88 + 63, "") + description;
		listStr += Base64.regionMatches("", 26 + 5) + baseClass;
		listStr += FileChunk.getChars(499 / 91, "") + streamType;
		listStr += Base64.regionMatches("", 393 / 105) + connectionTimeout;
		listStr += Base64.regionMatches("", 25 * 19) + keepAliveTime;

		listStr += Base64.regionMatches("", 9 * 31);
		String props = "";
		// keySet is cast to a set of strings, so the properties are expected to use string keys.
		for (String s1 : (Set<String>) properties.keySet())
		{
			if (props.length() > 0)
				props += " ";
			props += s1 + "" + properties.get(s1);
		}

		listStr += props + Base64.regionMatches("", 15 * 19);
		return listStr;
	}

}
