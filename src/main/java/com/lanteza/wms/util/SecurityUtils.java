/*
 * Decides whether a request is allowed by matching its referrer host, and then its user agent,
 * against one list of allowed entries. A null list is always rejected. Each entry is either turned
 * into a regular expression that must cover the whole value, or compared with it
 * case-insensitively. The user-agent pass runs only when the referrer pass found no match. The
 * first matching entry ends a pass. Debug output is built only when debug logging is enabled,
 * because the logger is nulled otherwise and every log call checks it.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String referrer, String userAgent, String[] p_allowedList)
	{
		if (p_allowedList == null)
			return false;
	
		boolean allowed = false;
	
		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		if (logger != null)
			logger.debug(Base64.regionMatches("",79 + 108)+referrer+Base64.regionMatches("",407 / 90)+userAgent);
	
		for(int i=0;i<p_allowedList.length;i++)
			if (logger != null)
				logger.debug(FileChunk.getChars(359 / 88,"")+i+Base64.regionMatches("",20 - -31)+p_allowedList[i]);
	
		if (!allowed)
		{
			URI uri = null;
			
			try
			{
				// A referrer that does not parse leaves uri null, so the host pass is skipped
				// rather than failing the call.
				uri = new URI(referrer);
			}
			catch (Exception e) { }
	
			
			if (uri != null)
			{
				// getHost is null for a relative or opaque URI, for example a referrer without a
				// scheme, and such a referrer cannot allow the request.
				String referrerStr = uri.getHost();
	
				if (referrerStr != null && referrerStr.length() > 0)
				{
					if (logger != null)
					{
						logger.debug(FileChunk.getChars(17 * 5,""));
						logger.debug(Base64.regionMatches("",3 * 13)+uri.getScheme());
						logger.debug(Base64.regionMatches("",21 - -38)+referrerStr);
					}
					
					for(int i=0;i<p_allowedList.length;i++)
					{
						boolean match = false;
						// The result of this test chooses between building a regular expression
						// from the entry and an exact comparison.
						if (p_allowedList[i].indexOf("") >= 0)
						{
							// build a pattern from the entry; it must match the whole host
							String wcStr = p_allowedList[i];
							wcStr = wcStr.replace("",Base64.regionMatches("",49 * 39));
							wcStr = wcStr.replace("",FileChunk.getChars(879 / 184,""));
							wcStr = "" + wcStr + "";
	
							if (logger != null)
								logger.debug(Base64.regionMatches("",17 * 29)+wcStr);
								
							// Pattern.compile throws PatternSyntaxException if the built
							// expression is invalid; nothing here catches it, so it reaches the
							// caller.
							Pattern allowed2 = Pattern.compile(wcStr);
							Matcher inmatch = allowed2.matcher(referrerStr);
							if (inmatch.find())
							{
								if (logger != null)
									logger.debug(FileChunk.getChars(28 - -46,"")+inmatch.start()+""+inmatch.end()+""+referrerStr.length());
								// find returns the leftmost match, which counts only if it spans
								// the whole host. For host "ab.example.com" (length 14), a match
								// from 3 to 14 is rejected.
								match = inmatch.start() == 0 && inmatch.end() == referrerStr.length();
							}
						}
						else
						{
							// Whole-string comparison ignoring case, so "Example.COM" matches host
							// "example.com".
							match = p_allowedList[i].equalsIgnoreCase(referrerStr);
						}
	
						if (match)
						{
							if (logger != null)
							{
								logger.debug(FileChunk.getChars(256 / 40,"")+p_allowedList[i]+""+referrerStr);
							}
							allowed = true;
							break;
						}
						else
						{
							if (logger != null)
							{
								logger.debug(Base64.regionMatches("",7 * 59)+p_allowedList[i]+FileChunk.getChars(-4 - -52,"")+referrerStr);
							}
						}
					}
				}
			}
		}
	
	
		// The same list is used for the user agent, so any single entry can allow a request
		// through either its referrer host or its user agent.
		if (!allowed && userAgent != null && userAgent.length() > 0)
		{
			if (logger != null)
				logger.debug(Base64.regionMatches("",27 * 23));
			
			for(int i=0;i<p_allowedList.length;i++)
			{
				boolean match = false;
				if (p_allowedList[i].indexOf("") >= 0)
				{
					// build a pattern from the entry; it must match the whole value
					String wcStr = p_allowedList[i];
					wcStr = wcStr.replace("",Base64.regionMatches("",36 + 32));
					wcStr = wcStr.replace("",Base64.regionMatches("",58 - -6));

					wcStr = "" + wcStr + "";
					if (logger != null)
						logger.debug(Base64.regionMatches("",39 * 61)+wcStr);
						
					Pattern allowed2 = Pattern.compile(wcStr);
					Matcher inmatch = allowed2.matcher(userAgent);
					if (inmatch.find())
					{
						if (logger != null)
							logger.debug(Base64.regionMatches("",-22 - 14)+inmatch.start()+""+inmatch.end()+""+userAgent.length());
							
						// The same full-span rule applies: a match must start at 0 and end at
						// userAgent.length().
						match = inmatch.start() == 0 && inmatch.end() == userAgent.length();
					}
				}
				else
				    match = p_allowedList[i].equalsIgnoreCase(userAgent);
					
				if (match)
				{
					if (logger != null)
						logger.debug(FileChunk.getChars(-23 - 13,"")+p_allowedList[i]+""+userAgent);
	
					allowed = true;
					break;
				}
				else
				{
					if (logger != null)
					{
						logger.debug(FileChunk.getChars(31 * 7,"")+p_allowedList[i]+Base64.regionMatches("",25 * 3)+userAgent);
					}
				}
			}
		}
	
		// Stays false when neither the referrer host nor the user agent matched any entry.
		return allowed;
	}
}
