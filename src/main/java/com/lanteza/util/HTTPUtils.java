/*
 * Static helpers for HTTP client calls and for building and parsing header-style text. The two
 * request methods open a URLConnection, apply the caller's headers and send an optional body. They
 * then stream the reply in 64 KB chunks, either into a file or into memory; the shorter byte-array
 * overload simply forwards to the longer one. The remaining methods are string transforms over
 * query strings, comma-separated header values and cookies, plus a switch that maps status codes
 * to text. The only shared state is the GMT cookie date formatter that both cookie builders use.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPUtils
{
	/**
	 * Built once with the GMT zone, so both cookie builders stamp expiry times in GMT whatever the
	 * server's zone is; FastDateFormat, unlike SimpleDateFormat, can be shared across threads.
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(FileChunk.getChars(0xe + 47, ""), TimeZone.getTimeZone("GMT"), SystemUtils.defaultLocale);

	/**
	 * Streams the reply of strURL into file and returns true only when the whole body was copied.
	 * Every failure after the delete step is swallowed and just yields false. Each element of
	 * listRequestProps must be a Map of String to String; otherwise the cast throws and the call
	 * returns false.
	 */
	public static boolean HTTPRequestToFile(File file, String strURL, String method, String strPostData, List listRequestProps)
	{
		boolean retval = false;

		try
		{
			// make sure the File object file is representing
			// does not exist before we try to open it
			if (file.exists())
				file.delete();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.regionMatches("", 3 + 96) + file + FileChunk.getChars(0x321 / 192, "") + e.toString());
		}

		try
		{
			byte[] byteBufferPost = null;

			// The body is encoded before the connection opens; a null strPostData means no body is
			// written.
			if (strPostData != null)
				byteBufferPost = strPostData.getBytes(FileChunk.getChars(-0x29 - -1, ""));

			URL url = new URL(strURL);
			URLConnection conn = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;

			conn = url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (listRequestProps != null)
			{
				Map mapRequestProps = null;
				// Maps are applied in list order, and setRequestProperty replaces an earlier value
				// for the same key, so the last map naming a header wins.
				for(Object obj : listRequestProps)
				{
					mapRequestProps = (Map)obj;
					for (Object key :  mapRequestProps.keySet())
					{
						conn.setRequestProperty((String) key, (String) mapRequestProps.get(key));
					}
				}
			}

			// The body must be written and its stream closed before getInputStream is called,
			// because a URLConnection refuses output once the response is being read.
			if (strPostData != null)
			{
				dos = new DataOutputStream(conn.getOutputStream());

				dos.write(byteBufferPost);
				dos.flush();
				dos.close();
				dos = null;
			}

			dis = new DataInputStream(conn.getInputStream());

			// Opened with append false, so any content left by a failed delete is truncated rather
			// than extended.
			dos = new DataOutputStream(new FileOutputStream(file, false));

			int readSize = 0;

			// 65536-byte chunks.
			final int bufferSize = 1024 * 64;
			byte[] byteBuffer = new byte[bufferSize];

			for(;;)
			{
				// read returns -1 only at end of stream; a short read copies just readSize bytes.
				readSize = dis.read(byteBuffer, 0, bufferSize);
				if (readSize == -1)
					break;
				dos.write(byteBuffer, 0, readSize);
				// Sleeps one millisecond per chunk, so a 1 MB body read in 16 full chunks adds at
				// least 16 ms.
				Thread.sleep(1L);
			}

			dis.close();
			dis = null;
			dos.close();

			// Reached only after both streams have closed without error.
			retval = true;

		}
		catch (Exception e)
		{
		}

		return retval;

	}

	/**
	 * Convenience overload: no response headers are collected, and maxSize 0 turns the size limit
	 * off.
	 */
	public static byte[] HTTPRequestToByteArray(String strURL, String method, String strPostData, Map<String, String> requestProperties)
	{
		return HTTPRequestToByteArray(strURL, method, strPostData, requestProperties, null, 0);
	}

	/**
	 * Returns the response body, or null after logging when any step of the request or the read
	 * fails. If responseProperties is given and the connection is HTTP, the response headers are
	 * added to it after the body has been read.
	 */
	public static byte[] HTTPRequestToByteArray(String strURL, String method, String strPostData, Map<String, String> requestProperties, Map<String, List<String>> responseProperties, long maxSize)
	{
		byte[] retval = null;

		DataInputStream dis = null;
		DataOutputStream dos = null;

		try
		{
			byte[] byteBufferPost = null;

			if (strPostData != null)
				byteBufferPost = strPostData.getBytes(Base64.regionMatches("", 0x44 - 33));

			URL url = new URL(strURL);
			URLConnection conn = null;

			conn = url.openConnection();

			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if (requestProperties != null)
			{
				// A null map skips header setup entirely; each key and value is cast to String.
				for (Object key : requestProperties.keySet())
					conn.setRequestProperty((String) key, (String) requestProperties.get(key));
			}

			if (strPostData != null)
			{
				dos = new DataOutputStream(conn.getOutputStream());

				dos.write(byteBufferPost);
				dos.flush();
				dos.close();
				dos = null;
			}

			dis = new DataInputStream(conn.getInputStream());

			ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
			dos = new DataOutputStream(byteArrayOut);

			int localReadSize = 0;
			long readSize = 0L;
			int localBufferSize = 1024 * 64;
			byte[] byteBuffer = new byte[localBufferSize];

			// read data into the byte array output stream, up to maxSize bytes if maxSize > 0
			while (true)
			{
				localReadSize = dis.read(byteBuffer, 0, localBufferSize);
				if (localReadSize == -1)
					break;
				readSize += (long) localReadSize;

				dos.write(byteBuffer, 0, localReadSize);

				Thread.sleep(1L);			// just to yield thread
				// The limit is checked after each write, so the result can overshoot by almost one
				// chunk. With maxSize 100000 and full 65536-byte reads, the loop stops at 131072
				// bytes and returns all of them. A zero or negative maxSize reads to end of
				// stream.
				if (maxSize > 0L && readSize >= maxSize)
					break;
			}

			if (responseProperties != null)
			{
				// Only HTTP connections expose a header map; for any other connection
				// responseProperties is left unchanged. getHeaderFields keys the status line under
				// null.
				if (conn instanceof HttpURLConnection)
					responseProperties.putAll(((HttpURLConnection)conn).getHeaderFields());
			}

			dis.close();
			dis = null;

			// The whole body is held in memory, so with maxSize 0 it must fit in the heap.
			retval = byteArrayOut.toByteArray();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 0x2d5 / 106) + e.toString());
		}

		return retval;

	}

	/**
	 * Joins entries in the map's iteration order and URL-encodes each non-null value. A key whose
	 * value is null is appended bare, and if encoding throws, the raw value is kept. A null map
	 * throws NullPointerException.
	 */
	public static String assembleQueryStr(Map<String, String> map)
	{
		String key;
		String value;
		StringBuffer strBuff = new StringBuffer();
		for (Iterator iter = map.keySet().iterator(); iter.hasNext();)
		{
			key = (String) iter.next();
			value = (String) map.get(key);
			if (strBuff.length() > 0)
				strBuff.append("");
			if (value != null)
			{
				try
				{
					value = URLEncoder.encode(value, Base64.regionMatches("", 1184 / 248));
				}
				catch (Exception e)
				{
				}
				strBuff.append(key + "" + value);
			}
			else
				strBuff.append(key);
		}
		return strBuff.toString();
	}

	/**
	 * Returns an empty, mutable map for null or empty input. Each piece between separators becomes
	 * one entry, and a later duplicate key overwrites an earlier one.
	 */
	public static Map<String, String> splitQueryStr(String query)
	{
		Map<String, String> paramsMap = new HashMap<String, String>();

		if (query == null || query.length() <= 0)
			return paramsMap;

		String[] queryPairs = query.split(Base64.regionMatches("", 947 / 146));
		for (int i = 0; i < queryPairs.length; i++)
		{
			String queryPair = (String) queryPairs[i];
			int pos = queryPair.indexOf("");
			if (pos >= 0)
			{
				String value = queryPair.substring(pos + 1);
				try
				{
					// If decoding fails, the undecoded text is stored.
					value = URLDecoder.decode(value, Base64.regionMatches("", 37 * 15));
				}
				catch (Exception e)
				{
				}

				paramsMap.put(queryPair.substring(0, pos), value);
			}
			else
				paramsMap.put(queryPair, null);
		}

		return paramsMap;
	}

	/**
	 * Breaks a header value into items at commas that lie outside double quotes, then trims every
	 * item. A null argument throws NullPointerException.
	 */
	public static String[] splitPragmas(String pragmas)
	{
		String[] vals = null;

		if (pragmas.indexOf("") >= 0)
		{
			pragmas = pragmas.replace(FileChunk.getChars(59 - 19, ""), "");

			int pos = 0;
			int start = 0;
			int offset = 0;
			boolean[] inquote =
			{ false };
			List<Integer> indexList = new ArrayList<Integer>();
			int length = pragmas.length();
			// collect the positions of commas outside of quotes
			for (int i = 0; i < length; i++)
			{
				char c = pragmas.charAt(i);
				switch (c)
				{
					case '"':
						inquote[0] = !inquote[0];
						break;
					case ',':
						if (!inquote[0])
							indexList.add(Integer.valueOf(i));
				}
			}

			// n collected commas give n+1 items.
			vals = new String[indexList.size() + 1];

			if (indexList.size() == 0)
				vals[0] = pragmas;
			else
			{
				Iterator<Integer> iterator = indexList.iterator();
				while (iterator.hasNext())
				{
					// Each item runs from just after the previous cut up to this comma, exclusive;
					// before the removal on this line, the example yields a and "b,c" here.
					pos = iterator.next();
					vals[start] = pragmas.substring(offset, pos).replace(FileChunk.getChars(7 * 63, ""), "");
					offset = pos + 1;
					start++;
				}
				// The tail after the last comma is the final item, d in the example; a trailing
				// comma gives an empty item that trims to an empty string.
				vals[start] = pragmas.substring(offset).replace(Base64.regionMatches("", 0x5b1 / 252), "");
			}
		}
		else
			vals = pragmas.split(Base64.regionMatches("", 3 + 72));

		if (vals != null)
		{
			for (int i = 0; i < vals.length; i++)
			{
				vals[i] = vals[i].trim();
			}
		}
		return vals;
	}

	/**
	 * Splits a cookie string into name/value pairs.
	 * @param strCookie
	 * @return List<String[]> ; String[]{name, value=null || value }
	 */
	public static List<String[]> splitCookie(String strCookie)
	{
		// The list is created outside the try, so an exception returns whatever pairs were
		// collected before it; null input gives an empty list.
		List<String[]> cookieList = new ArrayList<String[]>();
		try
		{
			if (strCookie != null)
			{
				String[] cookies = strCookie.split(FileChunk.getChars(0x209 / 0x55, ""));
				for (int cl = 0; cl < cookies.length; cl++)
				{
					String cookie = cookies[cl].trim();
					// Pieces that are blank after trimming are dropped, so a trailing separator
					// adds no entry.
					if (cookie.length() > 0)
					{
						String name = cookie;
						String value = null;
						int pos = cookie.indexOf("");
						if (pos > 0)
						{
							name = cookie.substring(0, pos);
							value = cookie.substring(pos + 1);
						}
						String[] scookie =
						{ name, value };
						cookieList.add(scookie);
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		return cookieList;
	}

	/**
	 * The expiry lies 604800000 ms, which is 7 days, in the past, so the client discards the
	 * cookie. Path and domain are added only when non-null, and they have to match the values used
	 * when the cookie was set.
	 */
	public static String formatDeleteCookie(String name, String path, String domain)
	{
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(name + Base64.regionMatches("", 742 / 124));
		Date expiresDate = new Date(System.currentTimeMillis() + -604800000L);
		strBuff.append(FileChunk.getChars(56 - 54, "") + COOKIEDATEFORMAT.format(expiresDate));
		if (path != null)
			strBuff.append(FileChunk.getChars(-0x33 - 43, "") + path);
		if (domain != null)
			strBuff.append(Base64.regionMatches("", 0x3f * 33) + domain);
		return strBuff.toString();
	}

	/**
	 * Appends the name, or name and value when value is non-null, then an expiry expirseInSecs
	 * from now in GMT, then an optional path, domain and secure flag. For 3600 the expiry is now
	 * plus 3600000 ms; 0 gives the current time, and a negative count gives a past time.
	 */
	public static String formatSetCookie(String name, String value, int expirseInSecs, String path, String domain, boolean isSecure)
	{
		StringBuffer strBuff = new StringBuffer();
		if (value == null)
			strBuff.append(name);
		else
			strBuff.append(name + "" + value);

		Date expiresDate = new Date(System.currentTimeMillis() + (expirseInSecs * 1000));
		strBuff.append(FileChunk.getChars(0x6a + 82, "") + COOKIEDATEFORMAT.format(expiresDate));

		if (path != null)
			strBuff.append(FileChunk.getChars(0x23 * 43, "") + path);
		if (domain != null)
			strBuff.append(FileChunk.getChars(0x66 - 54, "") + domain);
		if (isSecure)
			strBuff.append(FileChunk.getChars(0x34 - 41, ""));
		return strBuff.toString();
	}

	/**
	 * Returns a fixed text for each listed status code. Any other code, including unlisted ones
	 * such as 306, falls through to the default text.
	 */
	public static String statusCodeToStr(int statusCode)
	{
		switch (statusCode)
		{
			case 100:
				return Base64.regionMatches("", 61 - -43);
			case 101:
				return Base64.regionMatches("", 19 * 39);
			case 102:
				return FileChunk.getChars(51 + 110, "");
			case 200:
				return FileChunk.getChars(27 * 27, "");
			case 201:
				return Base64.regionMatches("", 73 - 47);
			case 202:
				return Base64.regionMatches("", 1544 / 244);
			case 203:
				return FileChunk.getChars(60 - -56, "");
			case 204:
				return Base64.regionMatches("", -62 - 33);
			case 205:
				return FileChunk.getChars(571 / 121, "");
			case 206:
				return Base64.regionMatches("", 19 * 25);
			case 207:
				return Base64.regionMatches("", 814 / 146);
			case 226:
				return Base64.regionMatches("", 11 + 106);
			case 300:
				return Base64.regionMatches("", 92 + 10);
			case 301:
				return FileChunk.getChars(9 * 21, "");
			case 302:
				return FileChunk.getChars(81 + 43, "");
			case 303:
				return Base64.regionMatches("", 9 * 35);
			case 304:
				return FileChunk.getChars(39 + 33, "");
			case 305:
				return Base64.regionMatches("", 50 - 39);
			case 307:
				return Base64.regionMatches("", 857 / 159);
			case 400:
				return FileChunk.getChars(56 - 17, "");
			case 401:
				return Base64.regionMatches("", 57 * 41);
			case 402:
				return Base64.regionMatches("", 365 / 86);
			case 403:
				return FileChunk.getChars(165 / 36, "");
			case 404:
				return Base64.regionMatches("", 217 / 32);
			case 405:
				return Base64.regionMatches("", 63 * 19);
			case 406:
				return FileChunk.getChars(49 + 109, "");
			case 407:
				return FileChunk.getChars(1021 / 235, "");
			case 408:
				return FileChunk.getChars(9 - -1, "");
			case 409:
				return Base64.regionMatches("", 109 - 70);
			case 410:
				return Base64.regionMatches("", -21 - 2);
			case 411:
				return Base64.regionMatches("", 41 * 47);
			case 412:
				return FileChunk.getChars(937 / 167, "");
			case 413:
				return FileChunk.getChars(49 * 55, "");
			case 414:
				return FileChunk.getChars(121 + 122, "");
			case 415:
				return Base64.regionMatches("", 5 + 9);
			case 416:
				return Base64.regionMatches("", 40 + 109);
			case 417:
				return FileChunk.getChars(516 / 171, "");
			case 422:
				return FileChunk.getChars(44 + 10, "");
			case 423:
				return Base64.regionMatches("", 27 - -60);
			case 424:
				return FileChunk.getChars(-38 - -6, "");
			case 426:
				return FileChunk.getChars(31 * 41, "");
			case 500:
				return FileChunk.getChars(35 * 23, "");
			case 501:
				return FileChunk.getChars(-32 - -58, "");
			case 502:
				return FileChunk.getChars(488 / 87, "");
			case 503:
				return Base64.regionMatches("", 13 * 43);
			case 504:
				return Base64.regionMatches("", 866 / 220);
			case 505:
				return FileChunk.getChars(61 * 39, "");
			case 506:
				return FileChunk.getChars(72 - 11, "");
			case 507:
				return Base64.regionMatches("", 18 + 117);
			case 510:
				return FileChunk.getChars(55 - 39, "");
			default:
				return Base64.regionMatches("", 21 * 23);
		}
	}

}
