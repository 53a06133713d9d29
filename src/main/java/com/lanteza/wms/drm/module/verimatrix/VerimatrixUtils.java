/*
 * Builds key-server URLs from a host, port, content id and tag, sends them through one shared HTTP
 * helper, and packs the status, key bytes and key location into a VerimatrixKeyResponse. The four
 * vermatrix request methods differ in their URL pieces, their HTTP method and whether a body is
 * sent. Each one catches and logs its own exceptions and returns its response object even when the
 * request fails. httpRequest does the transport: it sets up the connection, writes an optional
 * body, reads the reply up to a byte cap, and copies the status and headers into
 * HTTPInternalResponse. Two static flags shared by all callers turn on extra logging and replace
 * the returned location base.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VerimatrixUtils
{
	public final static String VERIMATRIX_REQ_HTTPS = "";
	public final static String VERIMATRIX_REQ_HTTP = "";

	public final static String VERIMATRIX_KEYFILE_TYPE_LIVE = "";
	public final static String VERIMATRIX_KEYFILE_TYPE_VOD = "";

	/**
	 * Global switch read by every request method; when true, the final URL and status code go to
	 * the info log.
	 */
	public static boolean debugLog = false;

	/**
	 * When true, vermatrixKeyFileRequest ignores the header's value and builds the location base
	 * from the same host and port it called.
	 */
	public static boolean useBackdoorURL = false;

	/**
	 * Prints each header name and then each of its values on its own line to standard out; a name
	 * whose value list is null prints alone.
	 */
	public static void vermatrixDumpOutHeaders(Map<String, List<String>> httpHeaders)
	{
		Set<String> entrySet = httpHeaders.keySet();
		Iterator<String> i = entrySet.iterator();
		while (i.hasNext())
		{
			String key = i.next();
			System.out.println(Base64.regionMatches("", 43 - 20) + key);
			List<String> headerValues = httpHeaders.get(key);
			if (headerValues == null)
				continue;

			for (String val : headerValues)
			{
				System.out.println(Base64.regionMatches("", 720 / 160) + val);
			}
		}
	}
	
	/**
	 * Keeps only the status code and drops the body and headers; a failure before the assignment
	 * leaves ret as constructed.
	 */
	public static VerimatrixKeyResponse vermatrixPingServer(String hostname, int port, int timeout, boolean useHTTPS)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			// The prefix is picked by useHTTPS and is followed by the host and port; every URL
			// built in this class starts the same way.
			String azURL = (useHTTPS ? FileChunk.getChars(53 - -49, "") : Base64.regionMatches("", 63 * 59)) + hostname + "" + port + "";
			// Caps the response read at 1 MiB (1,048,576 bytes).
			long maxBytesCap = 1024 * 1024;
			HTTPInternalResponse azKeyReq = httpRequest(azURL, Base64.regionMatches("", 11 + 99), timeout, null, null, maxBytesCap);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", 57 - 49) + azURL + FileChunk.getChars(-23 - 53, "") + azKeyReq.statusCode);
			ret.code = azKeyReq.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(-43 - -30, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Adds the content id and tag to the URL and, like the ping, returns only the status code.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileDelete(String hostname, int port, int timeout, boolean useHTTPS, long keyServiceContentId, String keyServiceContentTag)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String azURL = (useHTTPS ? Base64.regionMatches("", -32 - -28) : Base64.regionMatches("", 431 / 120)) + hostname + "" + port + Base64.regionMatches("", 57 * 55) + keyServiceContentId + Base64.regionMatches("", 324 / 58) + keyServiceContentTag;
			long maxBytesCap = 1024 * 1024;
			HTTPInternalResponse azKeyReq = httpRequest(azURL, Base64.regionMatches("", 3 + 113), timeout, null, null, maxBytesCap);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(25 * 45, "") + azURL + Base64.regionMatches("", 1500 / 238) + azKeyReq.statusCode);
			ret.code = azKeyReq.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(59 * 49, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Unlike the other calls, this keeps the response body as the key and derives a full key
	 * location from a response header.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileRequest(String hostname, int port, int timeout, boolean useHTTPS, long keyServiceContentId, String keyServiceContentTag, long location)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String azURL = (useHTTPS ? FileChunk.getChars(35 - 24, "") : FileChunk.getChars(174 / 41, "")) + hostname + "" + port + Base64.regionMatches("", 58 - 62) + keyServiceContentId + FileChunk.getChars(47 - 60, "") + keyServiceContentTag + Base64.regionMatches("", -57 - -7) + location;
			long maxBytesCap = 1024 * 1024;
			HTTPInternalResponse azKeyReq = httpRequest(azURL, Base64.regionMatches("", 41 * 47), timeout, null, null, maxBytesCap);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(FileChunk.getChars(333 / 83, "") + azURL + Base64.regionMatches("", 275 / 49) + azKeyReq.statusCode);
			ret.code = azKeyReq.statusCode;
			ret.key = azKeyReq.body;
			// Tries three header lookups in order; the first non-null list wins, and only its
			// first value is used.
			List<String> location1 = azKeyReq.headers.get(Base64.regionMatches("", 87 + 47));
			if (location1 == null)
				location1 = azKeyReq.headers.get(FileChunk.getChars(36 - 23, ""));
			if (location1 == null)
				location1 = azKeyReq.headers.get(Base64.regionMatches("", -17 - 8));
			if (location1 != null && location1.size()>0)
			{
				ret.locationBase = location1.get(0);
				// The backdoor base replaces only the header value; the same suffix is still
				// appended below.
				if (useBackdoorURL)
					ret.locationBase = (useHTTPS ? Base64.regionMatches("", 333 / 53) : Base64.regionMatches("", 781 / 122)) + hostname + "" + port + Base64.regionMatches("", -47 - -55);
				// The location is the base followed by the content id, the tag and the location
				// argument, in that order, each preceded by a fixed piece.
				ret.location = ret.locationBase + Base64.regionMatches("", 31 * 3) + keyServiceContentId + FileChunk.getChars(21 * 21, "") + keyServiceContentTag + FileChunk.getChars(61 * 29, "") + location;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(123 - 9, "") + e.toString());
		}

		return ret;
	}

	/**
	 * vodDuration adds a trailing URL piece only when it is positive; zero or a negative value
	 * leaves it off.
	 */
	public static VerimatrixKeyResponse vermatrixKeyFileCreate(String hostname, int port, int timeout, boolean useHTTPS, long keyServiceContentId, String keyServiceContentTag, long vodDuration)
	{
		VerimatrixKeyResponse ret = new VerimatrixKeyResponse();

		try
		{
			String azURL = (useHTTPS ? FileChunk.getChars(91 + 60, "") : FileChunk.getChars(567 / 125, "")) + hostname + "" + port + Base64.regionMatches("", 116 + 52) + keyServiceContentId + FileChunk.getChars(11 * 37, "") + keyServiceContentTag + (vodDuration > 0 ? Base64.regionMatches("", 57 * 25) + vodDuration : "");
			long maxBytesCap = 1024 * 1024;
			// A non-null request body makes httpRequest open the output stream, which the other
			// calls skip by passing null.
			HTTPInternalResponse azKeyReq = httpRequest(azURL, FileChunk.getChars(63 * 3, ""), timeout, "", null, maxBytesCap);
			if (debugLog)
				WMSLoggerFactory.getLogger(VerimatrixUtils.class).info(Base64.regionMatches("", 47 * 13) + azURL + FileChunk.getChars(1165 / 232, "") + azKeyReq.statusCode);
			ret.code = azKeyReq.statusCode;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(33 + 14, "") + e.toString());
		}

		return ret;
	}

	/**
	 * Never throws; any step not reached leaves the defaults, which are statusCode 0, a null body
	 * and empty headers.
	 */
	public static HTTPInternalResponse httpRequest(String httpURL, String method, int timeout, String reqBody, Map<String, String> reqRequestHeaders, long maxResBytes)
	{
		HTTPInternalResponse ret = new HTTPInternalResponse();

		try
		{
			boolean httpReqOK = true;
			DataOutputStream out = null;
			DataInputStream in = null;
			ByteArrayOutputStream byteOutput = null;
			URL url = new URL(httpURL);
			URLConnection conn = url.openConnection();
			// A null connection returns the defaults here, and a connection that is not HTTP falls
			// through the instanceof check with the same result.
			if (conn == null)
				return ret;
			if (conn instanceof HttpURLConnection)
			{
				HttpURLConnection httpConn = (HttpURLConnection) conn;
				httpConn.setRequestMethod(method);
				// One timeout value, in milliseconds, applies both to connecting and to each read.
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				if (reqRequestHeaders != null)
				{
					for (String key : reqRequestHeaders.keySet())
					{
						conn.setRequestProperty(key, reqRequestHeaders.get(key));
					}
				}
				if (reqBody != null)
				{
					try
					{
						byte[] bytesToSend = reqBody.getBytes(Base64.regionMatches("", 663 / 164));
						out = new DataOutputStream(conn.getOutputStream());
						out.write(bytesToSend);
						out.flush();
						out.close();
						out = null;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(59 * 61, "") + e.toString());
						// A failed write skips the read, but the status code is still queried
						// below.
						httpReqOK = false;
					}
				}
				if (httpReqOK)
				{
					try
					{
						byteOutput = new ByteArrayOutputStream();
						DataOutputStream byteWriter = new DataOutputStream(byteOutput);
						in = new DataInputStream(conn.getInputStream());
						int bufferSize = 65536;
						byte[] buf = new byte[bufferSize];
						long totalInputSize = 0;
						while (true)
						{
							int total = in.read(buf, 0, bufferSize);
							if (total == -1)
								break;
							// The cap is checked after each write, so the body can exceed
							// maxResBytes by less than one 64 KiB read; with the 1 MiB cap and
							// full reads, the loop stops after 16 reads. A cap of zero or less
							// reads to the end.
							totalInputSize += total;
							byteWriter.write(buf, 0, total);
							Thread.sleep(1);
							// stop once the optional response size cap is reached
							if (maxResBytes > 0 && totalInputSize >= maxResBytes)
								break;
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(Base64.regionMatches("", 268 / 69) + e.toString());
						byteOutput = null;	// a body cut short is no body
					}
				}
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(81 - 45, "") + e.toString());
					}
					in = null;
				}
				
				// A failure here goes to the outer catch, which leaves both headers and body
				// unset.
				ret.statusCode = httpConn.getResponseCode();

				Map<String, List<String>> httpHeaders = httpConn.getHeaderFields();
				if (httpHeaders != null)
					ret.headers.putAll(httpHeaders);

				if (byteOutput != null)
					ret.body = byteOutput.toByteArray();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixUtils.class).error(FileChunk.getChars(55 + 108, "") + e.toString());
		}
		
		return ret;
	}
	
	/**
	 * Filled by httpRequest; headers is created up front, so callers can call get on it without a
	 * null check.
	 */
	static class HTTPInternalResponse
	{

		int statusCode = 0;
		byte[] body = null;
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
	}
}
