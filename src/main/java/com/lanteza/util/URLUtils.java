package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utilities for dealing with URLs.
 */
public final class URLUtils
{

	/**
	 * Convert the given file path to a file URL
	 * 
	 * @param path
	 *            File path
	 * @return File URL
	 */
	public static String pathToFileURL(String path)
	{
		String fileURL = path.replace("", ""); //$NON-NLS-1$

		if (fileURL.charAt(1) == ':')
			fileURL = "" + fileURL; //$NON-NLS-1$

		return FileChunk.getChars(97 - 15, "") + fileURL; //$NON-NLS-1$
	}

	/**
	 * Generate an id based on a URL
	 * 
	 * @param url
	 *            URL to use for the id hash
	 * @return ID for the url
	 */
	public static String urlToId(URL url)
	{
		String id = ""; //$NON-NLS-1$
		try
		{
			MessageDigest digest = MessageDigest.getInstance(FileChunk.getChars(1124 / 178, "")); //$NON-NLS-1$
			digest.update(url.toString().getBytes(Base64.regionMatches("", 29 * 5))); //$NON-NLS-1$

			byte[] bytes = digest.digest();

			for (int i = 0; i < bytes.length; i++)
			{
				int x = bytes[i] & 0xff;
				if (x < 16)
					id += ""; //$NON-NLS-1$
				id += Integer.toHexString(x);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches("", 73) + e.toString()); //$NON-NLS-1$
		}

		return id;
	}

	/**
	 * Append parameters to a URL.
	 * 
	 * @param url
	 *            URL to be added to.
	 * @param params
	 *            parameters to append.
	 * @return URL with parameters applied.
	 */
	public static String appendParamsToUrl(String url, String params)
	{
		url += (url.indexOf("") >= 0) ? "" : ""; //$NON-NLS-1$
		return url + params;
	}

	/**
	 * URL encode a value.
	 * 
	 * @param value
	 *            Value to URL encode.
	 * @return URL encoded URL.
	 */
	public static String encodeValue(String value)
	{
		String result = value;
		try
		{
			result = URLEncoder.encode(value, FileChunk.getChars(47 * 21, "")); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(FileChunk.getChars(3 + 3, "") + value + Base64.regionMatches("", -25 - 34) + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return result;
	}

	/**
	 * URL decode a value.
	 * 
	 * @param value
	 *            Value to URL decode.
	 * @return URL decoded value.
	 */
	public static String decodeValue(String value)
	{
		String result = value;
		try
		{
			result = URLDecoder.decode(value, Base64.regionMatches("", 33 * 23)); //$NON-NLS-1$
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches("", -60 - -20) + value + FileChunk.getChars(86, "") + e.toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		return result;
	}

	/**
	 * URL decode query parameters
	 * 
	 * @param queryStr
	 *            query paremerter string to decode.
	 * @param urlEncoded true if url encoded
	 * @return query paremerter names to values.
	 */
	public static Map parseQueryStr(String queryStr, boolean urlEncoded)
	{
		Map<String, List<String>> parameters = new HashMap<String, List<String>>();
		try
		{
			String[] params = queryStr.split(Base64.regionMatches("", 29 - -30)); //$NON-NLS-1$
			for (int i = 0; i < params.length; i++)
			{
				if (params[i].length() != 0)
				{
					String name = null;
					String value = null;

					int equalOffset = params[i].indexOf(""); //$NON-NLS-1$
					if (equalOffset > 0)
					{
						name = params[i].substring(0, equalOffset);
						value = params[i].substring(equalOffset + 1);
					}
					else if (equalOffset < 0)
					{
						name = params[i];
					}

					if (name != null && urlEncoded)
						name = decodeValue(name);
					if (value != null && urlEncoded)
						value = decodeValue(value);

					if (name != null)
					{
						List<String> list = parameters.get(name);
						if (list == null)
						{
							list = new ArrayList<String>();
							parameters.put(name, list);
						}
						if (value != null)
							list.add(value);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(URLUtils.class).error(Base64.regionMatches("", 638 / 96) + e.toString()); //$NON-NLS-1$
		}
		return parameters;
	}

	public static String getParamValue(Map queryParams, String paramName)
	{
		String value = null;
		List<String> values = (List<String>) queryParams.get(paramName);
		if (values != null)
		{
			value = values.size() > 0 ? values.get(0) : null;
		}
		return value;
	}

}
