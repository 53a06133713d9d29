/*
 * Returns null on a non-2xx status or on any exception, which it logs, so callers test for null
 * instead of catching. The connection is disconnected in finally on every path.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

// Asks the EZDRM key server for the account's PlayReady key: an HTTP GET of the service URL with the account
// in a Basic authorization header; the answer is a properties text whose names are the fields of EZDRMKeyResponse.
public class EZDRMUtils
{
	public static EZDRMKeyResponse keyRequest(String serviceUrl, String username, String password, int timeout)
	{
		EZDRMKeyResponse keyResponse = null;
		HttpURLConnection httpCon = null;
		try
		{
			httpCon = (HttpURLConnection)new URL(serviceUrl).openConnection();
			httpCon.setConnectTimeout(timeout);
			httpCon.setReadTimeout(timeout);
			httpCon.setUseCaches(false);
			// The credentials are username:password, encoded as UTF-8 and then Base64.
			httpCon.setRequestProperty("Authorization", "Basic " + Base64.encodeBytes((username + ":" + password).getBytes("UTF-8")));

			int code = httpCon.getResponseCode();
			// Example: a 401 or 500 returns null before the body is read, and the finally block
			// still disconnects.
			if (code < 200 || code >= 300)
				return null;

			Properties props = new Properties();
			InputStream in = httpCon.getInputStream();
			try
			{
				// Properties.load with an InputStream reads the text as ISO 8859-1, so non-Latin
				// characters in values must be escaped.
				props.load(in);
			}
			finally
			{
				in.close();
			}

			keyResponse = new EZDRMKeyResponse();
			keyResponse.code = code;
			// Fields are matched to property names by reflection, so renaming a field in
			// EZDRMKeyResponse stops it from being filled. Only String fields are set, so code
			// keeps the HTTP status even if the body contains a code entry.
			for (Field field : EZDRMKeyResponse.class.getFields())
			{
				String value = props.getProperty(field.getName());
				if (value != null && field.getType() == String.class)
					field.set(keyResponse, value.trim());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(EZDRMUtils.class).error("" + serviceUrl + "" + e.toString());
			keyResponse = null;
		}
		finally
		{
			if (httpCon != null)
				httpCon.disconnect();
		}
		return keyResponse;
	}
}
