/*
 * Answers one kind of HTTP request with the contents of a policy file read from disk, kept in
 * memory and reread at most once per readFrequency milliseconds. The file path comes from the
 * properties and is expanded once with the vhost's name and home path. If no file content was ever
 * loaded, a built-in body made from three strings is sent. setProperties has to run before the
 * first path lookup, because a path set after expansion is never expanded again.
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

public class HTTPClientAccessPolicyHandler
{
	/**
	 * The default reread interval, in milliseconds (10 seconds).
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;
	private IVHost vHost = null;
	
	private String clientAccessPolicyPath = FileChunk.getChars(33 * 3, "");
	private boolean pathResolved = false;
	/**
	 * -1 means the file has never been read, so the first time check always passes.
	 */
	private long lastReadTimeMillis = -1;
	private String policyContent = null;
	private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;

	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public File getClientAccessPolicyFile()
	{
		// Expansion waits until a vhost is set; while vHost is null the raw path is used and
		// expansion is tried again on the next call.
		if (!pathResolved && vHost != null)
		{
			Map<String, String> contextStr = new HashMap<String, String>();
			contextStr.put(FileChunk.getChars(14 + 3, ""), vHost.getName());
			contextStr.put(Base64.regionMatches("", 23 * 49), vHost.getHomePath());
			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, contextStr);
			pathResolved = true;
		}
		
		return new File(clientAccessPolicyPath);
	}
	
	public void setProperties(WMSProperties properties)
	{
		if (properties != null)
		{
			clientAccessPolicyPath = properties.getPropertyStr(Base64.regionMatches("", -51 - -38), clientAccessPolicyPath);
		}
	}
	
	public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as an empty string, so indexOf never runs on null.
		String httpReferer = req.getHeader(Base64.regionMatches("", 920 / 207));
		if (httpReferer == null)
			httpReferer = "";
		
		int rc = httpReferer.indexOf(Base64.regionMatches("", 39 - -10));
		if (rc >= 0)
			return true;
		
		return false;
	}

	public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long currentTimeMillis = System.currentTimeMillis();
		
		// Rereads when nothing is cached or the interval has passed. For example, with a read at
		// 1000 and readFrequency 10000, a request at 11000 gives exactly 10000 and uses the cache,
		// while a request at 11001 rereads. Until a file has been read, lastReadTimeMillis stays
		// -1, so this check passes on every request.
		if (policyContent == null || currentTimeMillis-lastReadTimeMillis > readFrequency)
		{
			File file = getClientAccessPolicyFile();
			if(file.exists()) 
			{
				BufferedReader br = null;
				try
				{
					StringBuffer out = new StringBuffer();
					br = new BufferedReader(new FileReader(file));
					String read = null;
					while ((read = br.readLine()) != null) 
					    out.append(read+"\n");
					policyContent = out.toString();
				}
				catch(Exception e)
				{
					
				}
				finally
				{
					if(br != null)
					{
						try{br.close();}catch(Exception e){}
					}
				}
			
				// Updated only when the file exists; if reading threw, the older content stays
				// cached until the next interval.
				lastReadTimeMillis = currentTimeMillis;
			}
		}
		
		// The fallback is stored in policyContent, but a file that appears later still replaces
		// it, because the timestamp was never set.
		if (policyContent == null)
		{
			policyContent = "";
			policyContent += Base64.regionMatches("", 587 / 134);
			policyContent += FileChunk.getChars(289 / 56, "");
			policyContent += FileChunk.getChars(903 / 225, "");
		}
		
		// Only empty content, such as an empty file, makes the method report the request as
		// unhandled.
		if (policyContent.length() == 0)
			return false;
		
		try
		{
			// Three headers are set with empty values before the body is written.
			resp.setHeader(Base64.regionMatches("", 39 * 49), "");
			resp.setHeader(FileChunk.getChars(32 - 8, ""), "");
			resp.setHeader(Base64.regionMatches("", 39 * 17), "");
			resp.getOutputStream().write(policyContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(Base64.regionMatches("", 1350 / 227)+e.toString());
		}
		
		// Returns true even when writing failed, because that error is only logged.
		return true;
	}

	public int getReadFrequency() {
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency) {
		this.readFrequency = readFrequency;
	}

}
