/*
 * Exposes fixed build metadata through static getters: a build date made from a stored millisecond
 * timestamp, version and project strings computed once at class load, and build number 2121.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1348576199076L);
	private static String version = FileChunk.getChars(28 + 80, "");
	private static String project = Base64.regionMatches("", 1049 / 218);

	public static final Date getBuildDate()
	{
		return buildDate;
	}

	public static final String getVersion()
	{
		return version;
	}

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 2121;
	}
}
