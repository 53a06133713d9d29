/*
 * Holds one stream entry, made of an application name, a media caster type and a stream name, as a
 * plain mutable bean that IVHost gathers through addStartupStream and getStartupStreams.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;

public class StartupStream
{
	/**
	 * The first two defaults come from Base64.regionMatches calls, while streamName alone starts
	 * as an empty string.
	 */
	private String applicationName = Base64.regionMatches("", 17*17);
	private String mediaCasterType = Base64.regionMatches("", 61*59);
	private String streamName = "";

	public String getApplicationName()
	{
		return applicationName;
	}
	/**
	 * Setters store values without checks, so a null is kept as given.
	 */
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	public String getStreamName()
	{
		return streamName;
	}
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
}
