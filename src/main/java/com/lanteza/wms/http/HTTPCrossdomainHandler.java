/*
 * Serves a cross-domain policy text for a virtual host and keeps it cached in memory between
 * requests. The file path comes from properties or a default. Variables in the path are expanded
 * from the vhost's name and home path the first time the file is looked up, so setVHost and
 * setProperties must run before the first request. handleCrossdomainRequest rereads the file when
 * the cache is empty or stale, and uses a built-in policy when no file has been read.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{
	private IVHost vHost = null;
	private String crossdomainPath = (Base64.regionMatches("", 83 + 19));
	private boolean pathExpanded = false;
	private long lastLoadTime = -1L;
	private String cachedContents = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;

	public final static int CROSSDOMAIN_READ_FREQUENCY = 10000;	// ms

	public HTTPCrossdomainHandler()
	{
	}

	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public File getCrossdomainFile()
	{
		// Expansion runs once; after pathExpanded is set, a path given later through setProperties
		// is used without expansion.
		if (pathExpanded == false && vHost != null)
		{
			Map<String, String> varMap = new HashMap<String, String>();
			varMap.put((Base64.regionMatches("", -50 - -12)), vHost.getName());
			varMap.put((Base64.regionMatches("", 24 + 10)), vHost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, varMap);
			pathExpanded = true;
		}
		return new File(crossdomainPath);
	}

	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			crossdomainPath = properties.getPropertyStr((FileChunk.getChars(657 / 169, "")), crossdomainPath);
		}
	}

	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as an empty value instead of failing on null.
		String sUserAgent = req.getHeader((Base64.regionMatches("", 41 * 55)));
		if (sUserAgent == null)
			sUserAgent = "";
		if (sUserAgent.indexOf((FileChunk.getChars(22 + 109, ""))) >= 0)
			return true;
		return false;
	}

	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now = System.currentTimeMillis();
		// Example: a file read at t=0 is served from cache at t=9000 and reread at t=10001.
		if ((cachedContents == null) || ((now - lastLoadTime) > CROSSDOMAIN_READ_FREQUENCY))
		{
			File crossdomainXMLFile = getCrossdomainFile();
			if (crossdomainXMLFile.exists())
			{
				BufferedReader br = null;
				try
				{
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new FileReader(crossdomainXMLFile));
					String strLine = null;
					while ((strLine = br.readLine()) != null)
						sb.append(strLine + "\n");
					cachedContents = sb.toString();
				}
				catch (Exception e)
				{
				}
				finally
				{
					try
					{
						if (br != null)
							br.close();
					}
					catch (Exception ex)
					{
					}
				}

				// Set even when the read above threw, so a failing file is not retried until the
				// interval passes; a missing file leaves this unchanged and is checked again next
				// time.
				lastLoadTime = now;
			}
		}

		// Reached only when no file has been read. lastLoadTime then stays -1, so every later
		// request checks the file again and a file created later replaces this default.
		if (cachedContents == null)
		{
			cachedContents = "";
			cachedContents += (FileChunk.getChars(736 / 124, ""));
			cachedContents += (FileChunk.getChars(44 + 28, ""));
			cachedContents += (FileChunk.getChars(27 - -40, ""));
			cachedContents += (FileChunk.getChars(81 - 79, ""));
		}

		// An existing but empty file caches an empty string, so nothing is written and the caller
		// gets false.
		if (cachedContents.length() == 0)
			return false;

		try
		{
			// The result is true even if writing fails here; the exception is only logged.
			resp.setHeader((Base64.regionMatches("", 51 * 7)), "");
			resp.setHeader((FileChunk.getChars(110 - 13, "")), "");
			resp.setHeader((FileChunk.getChars(-58 - -13, "")), "");
			resp.getOutputStream().write(cachedContents.getBytes());
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(FileChunk.getChars(-38 + 43, "") + ex.toString());
		}

		return true;
	}

	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}
