/*
 * Runs a periodic license check against remote hosts over HTTP and reports details about this
 * machine to them. cs verifies a caller-supplied buffer, gathers host details into fields, then
 * performCheck tries each configured host through checkHost. For each host, checkHost runs
 * handshake, exchangeKey and validateSerial in that order, then posts stored and current reports
 * (built by buildReport and buildSystemInfo) through checkHostLog. Integer result codes flow back
 * up: 0 means success, 1 is the default left by an unexpected exception, and 2 to 7 mark specific
 * failures. Reports that cannot be sent are RC4-encrypted into a state file and retried on a later
 * check. pg and RecheckThread repeat the check in the background, sharing lastCheckTime, checking
 * and recheckThread under this object's monitor.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

public class SubCL
{
	/**
	 * Connect timeout in milliseconds, applied by sendRequest to every connection; read it with
	 * gct and change it with sct.
	 */
	private int connectTimeout = 8000;
	
	/**
	 * Host details written by collectHostInfo, which runs at the start of cs; checkHost and
	 * performCheck copy them into each new SubSes. They stay null until cs has run once.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are read from the Server singleton in collectHostInfo and only appended to
	 * outgoing reports.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;
	
	/**
	 * Time of the last successful cs, or of the last recheck start; -1 means none yet, so pg
	 * schedules nothing until cs has succeeded once.
	 */
	private long lastCheckTime = -1;
	/**
	 * True while a RecheckThread is running, so that pg cannot start a second one; cleared by the
	 * thread under this object's lock.
	 */
	private boolean checking = false;
	/**
	 * Report sequence number sent in every report and incremented only when buildReport gets
	 * through all of its appends.
	 */
	private int counter = 0;
	/**
	 * Recheck interval, one hour (3,600,000 ms) by default; cs replaces it with a whole number of
	 * hours parsed from the license data when that data holds the matching entry.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;
	
	/**
	 * HTTP proxy and optional credentials, set only by the constructor from server properties; a
	 * null proxy means sendRequest connects directly.
	 */
	private Proxy proxy = null;
	private String proxyUser = null;
	private String proxyPassword = null;

	/**
	 * Thread started by pg for the current recheck; reset to null by the thread itself when it
	 * finishes.
	 */
	private RecheckThread recheckThread = null;
	
	/**
	 * Reads proxy settings once, at construction; later property changes are not seen by this
	 * instance.
	 */
	public SubCL()
	{
		// Any failure while reading properties is swallowed, leaving a direct connection with no
		// proxy credentials.
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				String proxyHost = server.getProperties().getPropertyStr(Base64.regionMatches("", 604 / 138), null);
				// A proxy is built only when a host property exists; the port falls back to 8080
				// when its property is missing.
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.getChars(93 + 40, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				// User and password are read even without a proxy host, but sendRequest uses them
				// only together with a proxy.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.getChars(7 * 57, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(Base64.regionMatches("", 17 + 41), proxyPassword);
			}
		}
		catch(Exception e)
		{
			
		}		
	}
	
	/**
	 * Returns the connect timeout that sendRequest passes to each HttpURLConnection.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Affects only connections opened after the call; a request already in progress keeps its
	 * timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	/**
	 * Joins map entries into one key/value string, placing a separator between pairs and none at
	 * the start. Pair order follows HashMap iteration, so it is unspecified, and values are not
	 * escaped. An empty map gives an empty string.
	 */
	private final String buildQuery(Map<String, String> params)
	{
		Iterator<String> paramIter = params.keySet().iterator();
		StringBuffer query = new StringBuffer();

		while (paramIter.hasNext())
		{
			String param = paramIter.next();
			String val = params.get(param);
			if (query.length() > 0)
				query.append(Base64.regionMatches("", 21 - -6));
			query.append(param + Base64.regionMatches("", 37 + 61) + val + "");
		}

		return query.toString();
	}

	/**
	 * Performs one HTTP exchange and returns the whole response body in memory. Response headers
	 * go into getProps when it is given. Any I/O or HTTP failure surfaces as an exception, which
	 * every caller here turns into result code 4.
	 */
	private final byte[] sendRequest(String url, String method, byte[] postData, Map<String, String> setProps, Map<String, List<String>> getProps) throws Exception
	{
		HttpURLConnection con = null;
		DataInputStream is = null;
		OutputStream os = null;
		URL urlObj = null;

		urlObj = new URL(url);

		// With a proxy configured, the connection goes through it, and a credentials header is
		// added only when both user and password are set.
		if (proxy != null)
		{
			con = (HttpURLConnection) urlObj.openConnection(proxy);
			if (proxyUser != null & proxyPassword != null)
			{
				// The header value is a fixed prefix followed by the Base64 encoding of the user
				// and password joined into one string.
				con.setRequestProperty(FileChunk.getChars(57 * 25, ""), FileChunk.getChars(533 / 111, "") + Base64.encodeBytes(new String(proxyUser + "" + proxyPassword).getBytes()));
			}
		}
		else
			con = (HttpURLConnection) urlObj.openConnection();

		con.setConnectTimeout(gct());

		// A null method keeps HttpURLConnection's default; since output is enabled, writing a body
		// turns a default GET into a POST.
		if (method != null)
			con.setRequestMethod(method);

		con.setDoInput(true);
		con.setDoOutput(true);
		con.setUseCaches(false);

		con.setRequestProperty(FileChunk.getChars(-5 - 56, ""), "");

		// Declares the body length in bytes; for a 120-byte report the header value is "120".
		if (postData != null)
		{
			con.setRequestProperty(FileChunk.getChars(-2 - -39, ""), postData.length + "");
		}

		// Caller headers are applied after the fixed ones, so an equal key from the caller
		// overwrites them.
		if (setProps != null)
		{
			Iterator<String> iter = setProps.keySet().iterator();
			while (iter.hasNext())
			{
				String key = iter.next();
				String val = setProps.get(key);
				con.setRequestProperty(key, val);
			}
		}

		// The body is written before getInputStream is called, because the request is sent at that
		// point.
		if (postData != null)
		{
			os = con.getOutputStream();
			os.write(postData);
			os.flush();
		}

		is = new DataInputStream(con.getInputStream());
		ByteArrayOutputStream bas = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bas);
		// Reads in 64 KiB chunks until end of stream; a 200 KiB body takes four reads.
		int bufLen = 65536;
		byte[] buf = new byte[bufLen];
		int count;
		do
		{
			count = is.read(buf, 0, bufLen);
			if (count != -1)
			{
				ds.write(buf, 0, count);
				// Pauses one millisecond after each chunk, so a 1 MiB body read in full 64 KiB
				// chunks adds at least 16 ms.
				Thread.sleep(1);
			}
		}
		while (count != -1);

		// Headers are copied only after the body has been fully read. The map from getHeaderFields
		// holds the status line under a null key, and SubSes.processHeaders later flattens it to
		// single values.
		if (getProps != null)
			getProps.putAll(con.getHeaderFields());

		is.close();
		is = null;

		return bas.toByteArray();
	}

	/**
	 * First protocol step. It sends a nonce and fixed fields inside a request header, with the
	 * session cookies, and stores the server nonce and realm that exchangeKey needs. It returns 0
	 * on success, 4 when the request fails, 5 when the status header does not match, 2 when the
	 * reply is incomplete or fails session.authorize, and 1 on any other exception.
	 */
	@SuppressWarnings("unchecked")
	private final int handshake(String licenseURL, SubSes session)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> setProps = new HashMap<String, String>();
			Map<String, String> postData = new HashMap<String, String>();

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), session.generateNonce());
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));
			// The query goes into a request header rather than the URL or body, so sendRequest is
			// called with no post data.
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(postData));
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			// The loop runs once: it leaves on success or returns 4 on the first exception, with
			// no retry.
			for(;;)
			{
				try
				{
					sendRequest(licenseURL, null, null, setProps, headers);
					break;
				}
				catch (Exception e)
				{
					return 4;
				}
			}
			
			Map<String, String> flatheaders = session.processHeaders(headers);
			// If the compared header is absent, calling equals on null throws, and the outer catch
			// leaves the result at 1 rather than 5.
			if (!flatheaders.get(Base64.regionMatches("", 19 * 49)).equals(Base64.regionMatches("", 192 / 48)))
			{
				result = 5;
			}
			else
			{
				String resp = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
				if (resp == null)
					result = 2;
				else if (!session.authorize(resp, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
					result = 2;
				else
				{
					String nonce = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
					// The nonce is stored before its null test, so a session can hold a null nonce
					// when 2 is returned; exchangeKey checks for that.
					session.setServerNonce(nonce);
					if (nonce == null)
						result = 2;
					else
					{
						String realm = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
						session.setServerRealm(realm);
						if (realm == null)
							result = 2;
						else
							result = 0;
					}

				}
			}
		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Second protocol step. It sends the session's key material, and the response to the server's
	 * challenge when handshake stored both nonce and realm, then derives the session encryption
	 * key from a reply header. It returns 0 when session.getEncKey is set, 6 when the header or
	 * derived key is missing, and 4, 5 and 1 as in handshake.
	 */
	@SuppressWarnings("unchecked")
	private final int exchangeKey(String licenseURL, SubSes session)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> setProps = new HashMap<String, String>();
			Map<String, String> postData = new HashMap<String, String>();

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));

			String serverNonce = session.getServerNonce();
			// Without a stored nonce or realm the challenge response is simply left out, and the
			// request is still sent.
			if (serverNonce != null)
			{
				String realm = session.getServerRealm();
				if (realm != null)
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), session.getAuhtorizeResponse(serverNonce, realm));
			}

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), session.getDHKey());
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(postData));
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			for(;;)
			{
				try
				{
					sendRequest(licenseURL, null, null, setProps, headers);
					break;
				}
				catch (Exception e)
				{
					return 4;
				}
			}

			Map<String, String> flatheaders = session.processHeaders(headers);
			if (!flatheaders.get(Base64.regionMatches("", 50 - -44)).equals(FileChunk.getChars(44 - 33, "")))
			{
				result = 5;
			}
			else
			{
				String flatheader = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
				if (flatheader == null)
					result = 6;
				else
				{
					// calculateEncryptionKey signals failure by leaving getEncKey null, which is
					// checked here and not through an exception.
					session.calculateEncryptionKey(flatheader);
					if (session.getEncKey() == null)
						result = 6;
					else
						result = 0;
				}
			}
		}
		catch (Exception e)
		{

		}

		return result;
	}

	/**
	 * Third protocol step. It sends the serial number encoded by the session, then checks the
	 * server's signature header against session.getValidateResponse for the same serial. A missing
	 * or different signature returns 3. A second optional header that is present but differs
	 * returns 7. Both matching, or the second header being absent, returns 0.
	 */
	@SuppressWarnings("unchecked")
	private final int validateSerial(String licenseURL, SubSes session)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> setProps = new HashMap<String, String>();
			Map<String, String> postData = new HashMap<String, String>();

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

			String serial = session.getSerialNumber();
			byte[] serialBytes = serial.getBytes();
			// encodeToStr runs on the session left by exchangeKey, so this step must follow a
			// successful key exchange.
			String encodedSerial = session.encodeToStr(serialBytes, 0, serialBytes.length);
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), encodedSerial);
			// A default value is set first, then replaced with a second value when the decoded
			// license data contains a marker; if decoding throws, the default stays.
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
			try
			{
				String key = (String) MediaStreamBase.sinfo.get("");
				String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
					postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
			}
			catch(Exception e)
			{}

			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(postData));
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			for(;;)
			{
				try
				{
					sendRequest(licenseURL, null, null, setProps, headers);
					break;
				}
				catch (Exception e)
				{
					return 4;
				}
			}

			Map<String, String> flatheaders = session.processHeaders(headers);
			if (!flatheaders.get(Base64.regionMatches("", 51 * 11)).equals(Base64.regionMatches("", 17 * 19)))
			{
				result = 5;
			}
			else
			{
				String sig = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
				if (sig == null)
					result = 3;
				else if (!sig.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
					result = 3;
				else
				{
					String decryptedSig = flatheaders.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
					// An absent second header counts as a pass; only a present but different value
					// gives 7.
					if (decryptedSig != null && !decryptedSig.equals(session.getValidateResponse(session.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
						result = 7;
					else
						result = 0;
				}
			}
		}
		catch (Exception e)
		{

		}

		return result;

	}

	/**
	 * Builds the plain-text report: one "label value" line per item, each ending in a newline. It
	 * covers the product version, hardware address list, serial, sequence counter, GUIDs, several
	 * JVM and system properties, the processor count, an address list from shared data and, when
	 * available, the buildSystemInfo text.
	 */
	@SuppressWarnings("unchecked")
	private final StringBuffer buildReport(SubSes session)
	{
		StringBuffer report = new StringBuffer();

		try
		{
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(35)) + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28)) + "" + session.getWowzaProVersion() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29)) + "" + session.getMacAddress() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30)) + "" + session.getSerialNumber() + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70)) + "" + counter + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87)) + "" + serverGUID + "\n");
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94)) + "" + sessionGUID + "\n");

			Base64.regionMatches("", 18 + 47);
			String os;
			// Each property read has its own try, so one failing lookup puts a fixed fallback text
			// on its line instead of ending the report.
			try{ os = System.getProperty(FileChunk.getChars(109 + 5, "")); }
			catch(Exception e){ os = Base64.regionMatches("", 549 / 129); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+ "" + os + "\n");
			
			Base64.regionMatches("", 772 / 120);
			try{ os = System.getProperty(FileChunk.getChars(15 * 49, "")); }
			catch(Exception e){ os = Base64.regionMatches("", 58 - 18); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+ "" + os + "\n");		
			
			Base64.regionMatches("", 27 - 16);
			try{ os = System.getProperty(FileChunk.getChars(114 + 66, "")); }
			catch(Exception e){ os = FileChunk.getChars(63 * 11, ""); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+ "" + os + "\n");
			
			Base64.regionMatches("", 531 / 155);
			try{ os = Runtime.getRuntime().availableProcessors() + ""; }
			catch(Exception e){ os = FileChunk.getChars(19 - -32, ""); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+ "" + os + "\n");
			
			FileChunk.getChars(-13 + 88, "");
			try{ os = System.getProperty(FileChunk.getChars(24 - -24, "")); }
			catch(Exception e){ os = Base64.regionMatches("", 11 * 31); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+ "" + os + "\n");
			
			FileChunk.getChars(-28 - 14, "");
			try{ os = System.getProperty(FileChunk.getChars(53 * 11, "")); }
			catch(Exception e){ os = FileChunk.getChars(72 - 18, ""); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+ "" + os + "\n");
			
			FileChunk.getChars(116 + 67, "");
			try{ os = System.getProperty(FileChunk.getChars(61 * 3, "")); }
			catch(Exception e){ os = FileChunk.getChars(370 / 83, ""); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+ "" + os + "\n");
			
			Base64.regionMatches("", 990 / 208);
			try{ os = System.getProperty(FileChunk.getChars(28 - 15, "")); }
			catch(Exception e){ os = FileChunk.getChars(390 / 59, ""); }
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+ "" + os + "\n");			

			// Keeps only the first separator-split part of each entry and joins them into one
			// value; an entry with no separator is used whole.
			List<String> sinfo = (List<String>)MediaStreamBase.sinfo.get(FileChunk.getChars(297 / 95, ""));
			String iplist = "";
			Iterator<String> iter = sinfo.iterator();
			while(iter.hasNext())
			{
				String key = iter.next();
				String[] keyparts = key.split(Base64.regionMatches("", 30 - -25));
				if (keyparts.length >= 1)
				{
					if (iplist.length() > 0)
						iplist += "";
					iplist += keyparts[0];
				}
			}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+ "" + iplist + "\n");
			
			String sysinfo = buildSystemInfo();
			if (sysinfo.length() > 0)				
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158)) + "" + sysinfo + "\n");
			
			// Reached only after every append has succeeded; an exception earlier returns a
			// partial report without moving the counter.
			counter++;
		}
		catch(Exception e)
		{
			
		}
		return report;
	}

	/**
	 * Returns an extra report section, or an empty string when the license data lacks the enabling
	 * marker or any step throws. It counts feature markers in the decoded license data and reads a
	 * checksum line. Then it drains each session tracker through getAndClear, checking that each
	 * call transforms its key buffer as expected and exiting the process if one does not. Finally
	 * it formats the tracker values and usage flags into four groups.
	 */
	private final String buildSystemInfo()
	{
		String sysinfo = "";
		
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int teg = 0;
				int streaming = 0;
				int flash = 0;
				int desktop = 0;
				int checksum = 0;
				// indexOf > 0 skips a marker found at position 0, unlike the >= 0 test for the
				// enabling marker; each counter goes up once per marker found.
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0)
					teg++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0)
					teg++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0)
					streaming++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0)
					streaming++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0)
					flash++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0)
					flash++;
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0)
					desktop++;

				// Splits the license data into lines and then each line into two parts; the last
				// line whose first part matches sets checksum, and a non-numeric value throws,
				// ending with an empty result.
				String[] lines = decryptedS.split(Base64.regionMatches("", -4 + 127));
				for (int i = 0; i < lines.length; i++)
				{
					String[] lineParts = lines[i].split(FileChunk.getChars(-40 - -32, ""));
					if (lineParts.length == 2 && lineParts[0].equals(""))
						checksum = Integer.parseInt(lineParts[1]);
				}

				Server server = Server.getInstance();
				byte[] origKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(68 + 85, ""))).toByteArray();
				byte[] inputKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(40 - 8, ""))).toByteArray();					
				byte[] checkBytes = ModuleConnect.lc;
				
				// every tracker must hand back the key bytes XORed with both keys
				byte[] expectedBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, expectedBytes, 0, checkBytes.length);
				// Worked index example with 16-byte keys: byte 0 uses origKey[11] and inputKey[6],
				// and byte 5 uses origKey[0] (16 mod 16) and inputKey[11].
				for(int i = 0;i < checkBytes.length;i++)
				{
					expectedBytes[i] ^= origKey[(i + 11) % origKey.length];
					expectedBytes[i] ^= inputKey[(i + 6) % inputKey.length];
				}

				// Every tracker below gets a fresh buffer of lc XOR origKey only, and after its
				// getAndClear call that buffer must equal expectedBytes byte for byte; any
				// difference logs both bytes and ends the JVM with status 1.
				byte[] compareBytes = (byte[])null;
				Server.ProtocolUsageSessionTracker pust = server.getProtocolUsageTracker();
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				// The protocol tracker's flags are read here; usageInfo may be null, in which case
				// the module group holds no values.
				boolean usageInfo[][] = pust.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(81 + 49, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				// Trackers are read in this fixed order (11, 12, 14 to 19, 13, 1, 2, then 3, 4, 9,
				// 5, 10, 6, 7), each once per report, and every read is followed by the same
				// buffer check.
				Server.LicenseSessionTracker st11 = null;
				st11 = server.getLicenseTracker(11);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal11 = st11.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(30 - 22, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker st12 = null;
				st12 = server.getLicenseTracker(12);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal12 = st12.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",61 - 63) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker st14 = null;
				st14 = server.getLicenseTracker(14);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal14 = st14.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",68 - 15) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
				
				Server.LicenseSessionTracker st15 = null;
				st15 = server.getLicenseTracker(15);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal15 = st15.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",-66 - 14) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}	

				Server.LicenseSessionTracker st16 = null;
				st16 = server.getLicenseTracker(16);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal16 = st16.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",915 / 239) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}	
				
				Server.LicenseSessionTracker st17 = null;
				st17 = server.getLicenseTracker(17);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal17 = st17.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(61 - 41, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker st18 = null;
				st18 = server.getLicenseTracker(18);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal18 = st18.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 474 / 114) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
				
				Server.LicenseSessionTracker st19 = null;
				st19 = server.getLicenseTracker(19);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal19 = st19.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",57 + 63) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
									
				
				Server.LicenseSessionTracker st13 = null;
				st13 = server.getLicenseTracker(13);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal13 = st13.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(538 / 158, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}
									

				Server.LicenseSessionTracker st1 = null;
				st1 = server.getLicenseTracker(1);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal1 = st1.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",61 - 53) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker st2 = null;
				st2 = server.getLicenseTracker(2);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal2 = st2.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",568 / 129) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
				
				// The first group holds two flags derived from the flash and desktop counts, the
				// checksum, and three values from each non-null tracker array of 1, 2 and 11 to
				// 19.
				StringBuffer h323sessions = new StringBuffer();
				h323sessions.append("");
				h323sessions.append(FileChunk.getChars(60 - -43, ""));
				// The flag needs both markers: flash must be 2, so one marker found gives the
				// other value.
				h323sessions.append(Base64.regionMatches("", 61 - 59) + (flash >= 2 ? Base64.regionMatches("", 41 * 11) : Base64.regionMatches("", 115 + 17)) + "");
				h323sessions.append(Base64.regionMatches("", 883 / 138) + checksum + "");
				h323sessions.append(FileChunk.getChars(1251 / 250, "") + ((desktop > 0) ? FileChunk.getChars(-39 - 36, "") : FileChunk.getChars(37 * 39, "")) + "");
				if (sessionVal1 != null)
				{
					h323sessions.append(Base64.regionMatches("", 111 + 124) + sessionVal1[0]+"");
					h323sessions.append(Base64.regionMatches("", 33 - -46) + sessionVal1[1]+"");
					h323sessions.append(FileChunk.getChars(-61 - 63, "") + sessionVal1[2]+"");
				}
				if (sessionVal2 != null)
				{
					h323sessions.append(Base64.regionMatches("", 61 * 11) + sessionVal2[0]+"");
					h323sessions.append(Base64.regionMatches("", 257 / 75) + sessionVal2[1]+"");
					h323sessions.append(Base64.regionMatches("", 243 / 58) + sessionVal2[2]+"");
				}
				if (sessionVal11 != null)
				{
					h323sessions.append(Base64.regionMatches("", 29 * 5) + sessionVal11[0]+"");
					h323sessions.append(Base64.regionMatches("", 44 - -46) + sessionVal11[1]+"");
					h323sessions.append(Base64.regionMatches("", -36 - -51) + sessionVal11[2]+"");
				}
				if (sessionVal12 != null)
				{
					h323sessions.append(FileChunk.getChars(37 - 48, "") + sessionVal12[0]+"");
					h323sessions.append(Base64.regionMatches("", 523 / 105) + sessionVal12[1]+"");
					h323sessions.append(FileChunk.getChars(63 * 29, "") + sessionVal12[2]+"");
				}
				if (sessionVal13 != null)
				{
					h323sessions.append(FileChunk.getChars(53 * 13, "") + sessionVal13[0]+"");
					h323sessions.append(Base64.regionMatches("", 61 * 27) + sessionVal13[1]+"");
					h323sessions.append(FileChunk.getChars(1 - 42, "") + sessionVal13[2]+"");
				}
				if (sessionVal14 != null)
				{
					h323sessions.append(FileChunk.getChars(53 * 23, "") + sessionVal14[0]+"");
					h323sessions.append(FileChunk.getChars(200 / 49, "") + sessionVal14[1]+"");
					h323sessions.append((Base64.regionMatches("", 99 - 61)) + sessionVal14[2]+"");
				}
				if (sessionVal15 != null)
				{
					h323sessions.append(FileChunk.getChars(511 / 125, "") + sessionVal15[0]+"");
					h323sessions.append(FileChunk.getChars(122 + 117, "") + sessionVal15[1]+"");
					h323sessions.append(Base64.regionMatches("", 5 * 9) + sessionVal15[2]+"");
				}
				if (sessionVal16 != null)
				{
					h323sessions.append(Base64.regionMatches("", 49 - 31) + sessionVal16[0]+"");
					h323sessions.append(FileChunk.getChars(53 * 45, "") + sessionVal16[1]+"");
					h323sessions.append(Base64.regionMatches("", 76 + 37) + sessionVal16[2]+"");
				}
				if (sessionVal17 != null)
				{
					h323sessions.append(Base64.regionMatches("", 11 - -22) + sessionVal17[0]+"");
					h323sessions.append(Base64.regionMatches("", 1294 / 208) + sessionVal17[1]+"");
					h323sessions.append(Base64.regionMatches("", 21 + 125) + sessionVal17[2]+"");
				}
				if (sessionVal18 != null)
				{
					h323sessions.append(FileChunk.getChars(374 / 99, "") + sessionVal18[0]+"");
					h323sessions.append(Base64.regionMatches("", 764 / 154) + sessionVal18[1]+"");
					h323sessions.append(FileChunk.getChars(35 * 51, "") + sessionVal18[2]+"");
				}
				if (sessionVal19 != null)
				{
					h323sessions.append(Base64.regionMatches("", 60 - 43) + sessionVal19[0]+"");
					h323sessions.append(Base64.regionMatches("", 32 - 58) + sessionVal19[1]+"");
					h323sessions.append(FileChunk.getChars(51 * 39, "") + sessionVal19[2]+"");
				}
				// Drops the last character appended, which is the trailing separator after the
				// last value.
				h323sessions.setLength(h323sessions.length() - 1);
				h323sessions.append("");
				

				// Tracker 3 feeds the second group, which records whether both streaming markers
				// were found and whether the tracker's second value is above zero.
				Server.LicenseSessionTracker st3 = null;
				StringBuffer rtspsessions = new StringBuffer();
				st3 = server.getLicenseTracker(3);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal3 = st3.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",-38 - 27) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}
				rtspsessions.append("");
				rtspsessions.append(Base64.regionMatches("", 85 + 107));
				rtspsessions.append(FileChunk.getChars(-26 - 60, "") + ((streaming >= 2) ? FileChunk.getChars(1355 / 234, "") : Base64.regionMatches("", -57 - -2)) + "");
				if (sessionVal3 != null)
					rtspsessions.append(FileChunk.getChars(140 / 39, "") + ((sessionVal3[1] > 0) ? FileChunk.getChars(-21 - 29, "") : Base64.regionMatches("", 938 / 170)) + "");
				rtspsessions.setLength(rtspsessions.length() - 1);
				rtspsessions.append("");
				

				// Trackers 4, 9, 5, 10, 6 and 7 are all checked before the third group is
				// formatted, so a failed buffer check exits before any of it is written.
				Server.LicenseSessionTracker st4 = null;
				st4 = server.getLicenseTracker(4);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal4 = st4.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",55 * 47) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}

				Server.LicenseSessionTracker st9 = null;
				st9 = server.getLicenseTracker(9);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal9 = st9.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-7 - -53, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
				
		
		
				Server.LicenseSessionTracker st5 = null;
				st5 = server.getLicenseTracker(5);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal5 = st5.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1109 / 223, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
		
				Server.LicenseSessionTracker st10 = null;
				st10 = server.getLicenseTracker(10);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal10 = st10.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1632 / 249, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}					
				
				
				Server.LicenseSessionTracker st6 = null;
				st6 = server.getLicenseTracker(6);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal6 = st6.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",-38 - -7) + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}				
		
				Server.LicenseSessionTracker st7 = null;
				st7 = server.getLicenseTracker(7);
				compareBytes = new byte[checkBytes.length];
				System.arraycopy(checkBytes, 0, compareBytes, 0, checkBytes.length);
				for(int i = 0;i < checkBytes.length;i++)
					compareBytes[i] ^= origKey[(i + 11) % origKey.length];
				long[] sessionVal7 = st7.getAndClear(compareBytes);
				for(int i = 0;i < checkBytes.length;i++)
				{
					if (compareBytes[i] != expectedBytes[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(64 + 112, "") + compareBytes[i] + "" + expectedBytes[i]);
						System.exit(1);
					}
				}
									
				
				// The third group gives the teg flag (both markers needed) and, for each non-null
				// tracker, only whether its second value is positive, not the value itself.
				StringBuffer contentsessions = new StringBuffer();
				contentsessions.append("");
				contentsessions.append(Base64.regionMatches("", 31 * 63));
				contentsessions.append(FileChunk.getChars(93 + 106, "") + ((teg >= 2) ? Base64.regionMatches("", 47 + 42) : FileChunk.getChars(43 * 17, "")) + "");
				if (sessionVal4 != null)
					contentsessions.append(Base64.regionMatches("", 108 - 107) + ((sessionVal4[1] > 0) ? Base64.regionMatches("", 40 + 32) : Base64.regionMatches("", 23 - 37)) + "");
				if (sessionVal5 != null)
					contentsessions.append(FileChunk.getChars(39 * 9, "") + ((sessionVal5[1] > 0) ? FileChunk.getChars(1280 / 238, "") : Base64.regionMatches("", -51 - 32)) + "");
				if (sessionVal6 != null)
					contentsessions.append(Base64.regionMatches("", 68 + 116) + ((sessionVal6[1] > 0) ? FileChunk.getChars(116 - 34, "") : FileChunk.getChars(39 + 9, "")) + "");
				if (sessionVal7 != null)
					contentsessions.append(FileChunk.getChars(17 * 11, "") + ((sessionVal7[1] > 0) ? Base64.regionMatches("", 49 * 59) : Base64.regionMatches("", 37 + 102)) + "");
				if (sessionVal9 != null)
					contentsessions.append(FileChunk.getChars(51 - 46, "") + ((sessionVal9[1] > 0) ? FileChunk.getChars(33 * 3, "") : FileChunk.getChars(228 / 63, "")) + "");
				if (sessionVal10 != null)
					contentsessions.append(Base64.regionMatches("", 2 + 8) + ((sessionVal10[1] > 0) ? FileChunk.getChars(63 * 21, "") : Base64.regionMatches("", 7 * 37)) + "");
				contentsessions.setLength(contentsessions.length() - 1);
				contentsessions.append("");					
				
				// The module group lists the eleven entries of usageInfo[1], indices 0 to 10; the
				// trailing separator is trimmed only when they are present.
				StringBuffer modules = new StringBuffer();
				modules.append("");
				modules.append(FileChunk.getChars(57 * 19, ""));
				if (usageInfo != null)
				{
					modules.append(FileChunk.getChars(-33 - 9, "") + usageInfo[1][0]+"");
					modules.append(FileChunk.getChars(439 / 106, "") + usageInfo[1][1]+"");
					modules.append(Base64.regionMatches("", -51 - 40) + usageInfo[1][2]+"");
					modules.append(Base64.regionMatches("", 14 - -64) + usageInfo[1][3]+"");
					modules.append(Base64.regionMatches("", 94 + 121) + usageInfo[1][4]+"");
					modules.append(FileChunk.getChars(55 * 63, "") + usageInfo[1][5]+"");
					modules.append(Base64.regionMatches("", 43 + 92) + usageInfo[1][6]+"");
					modules.append(FileChunk.getChars(58 + 45, "") + usageInfo[1][7]+"");
					modules.append(Base64.regionMatches("", 7 * 45) + usageInfo[1][8]+"");
					modules.append(FileChunk.getChars(36 + 13, "") + usageInfo[1][9]+"");
					modules.append(Base64.regionMatches("", -51 - 49) + usageInfo[1][10]+"");
					modules.setLength(modules.length() - 1);
				}

				modules.append("");
				// The four groups are joined in a fixed order: sessions, the second group, the
				// third group, modules.
				sysinfo = ""+h323sessions.toString()+""+rtspsessions.toString()+""+contentsessions.toString()+""+modules.toString()+"";
			}
		}
		catch(Exception e)
		{}

		return sysinfo;
	}

	
	/**
	 * Returns the state file as a fixed relative path under the server home, or null when
	 * Bootstrap reports no home; the file itself may not exist yet.
	 */
	private final File getStateFile()
	{
		File stateFile = null;
		String home = Bootstrap.getServerHome(2);
		if (home != null)
		{
			String path = home + Base64.regionMatches("", 63 * 49);
			stateFile = new File(path);
		}
		return stateFile;
	}

	/**
	 * Tests whether the state file can be both written and read back. It appends a random token
	 * line, rereads the file, and returns true only if that exact token is among the lines read.
	 * Each call leaves the token line in the file, and any failure yields false.
	 */
	@SuppressWarnings("unchecked")
	private final boolean isStateFileWritable()
	{
		boolean writable = false;
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// The token is a fixed prefix plus a random long from a time-seeded Random, so
				// repeated calls within one run write different lines.
				long rv = new Random(System.currentTimeMillis()).nextLong();
				String transID = Base64.regionMatches("", 939 / 153) + rv;
				BufferedWriter bw = null;
				try
				{
					// Opens in append mode, so existing stored report lines are kept.
					FileWriter fw = new FileWriter(stateFile, true);
					bw = new BufferedWriter(fw);
					bw.write(transID + "\n");
				}
				catch(Exception e)
				{
				}
				try
				{
					// Closing flushes the buffered writer; without it the token would not reach
					// the file before the read below.
					if(bw!=null)bw.close();
					bw = null;
				}
				catch(Exception e)
				{		
				}

				List<String> idstrs = new ArrayList<String>();
				BufferedReader br = null;
				try
				{
					String line;
					br = new BufferedReader(new FileReader(stateFile));
					while(( line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						if (line.startsWith(""))
							idstrs.add(line);
					}
				}
				catch(Exception e)
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception e)
				{
				}
				
				// Only an exact match of the trimmed line counts; if the write failed, the read
				// finds no token and the method returns false.
				if (idstrs.contains(transID))
					writable = true;
			}
		}
		catch(Exception e)
		{}

		return writable;
	}
	

	/**
	 * Reads, decrypts and parses the stored report lines, then deletes the state file. Loading
	 * therefore consumes the stored lines: callers that need to keep some must write them back
	 * through saveDelayedLines. Lines that fail to decode or parse are dropped. It returns an
	 * empty list, never null, when there is no file or nothing usable.
	 */
	@SuppressWarnings("unchecked")
	private final List<DelayedLogLine> loadDelayedLines()
	{
		List<DelayedLogLine> delayedLines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null && stateFile.exists())
			{
				List<String> lines = new ArrayList<String>();
				BufferedReader br = null;
				String line;
				try
				{
					br = new BufferedReader(new FileReader(stateFile));
					while((line = br.readLine()) != null)
					{
						line = line.trim();
						if (line.length() <= 0)
							continue;
						// Lines passing this prefix test are skipped; they are the ones the token
						// check in isStateFileWritable writes.
						if (line.startsWith(""))
							continue;
						lines.add(line);
					}
				}
				catch(Exception e)
				{
				}
				try
				{
					if (br != null)
						br.close();
				}
				catch(Exception e)
				{		
				}
				
				try
				{
					// The file is deleted before decryption, so with no admin GUID, or with lines
					// that cannot be decoded, the stored lines are gone after this call.
					stateFile.delete();
				}
				catch(Exception e)
				{}

				if (lines.size() > 0)
				{
					String adminGUID = Server.getInstance().getAdminGUID();
					if (adminGUID != null)
					{
						// The RC4 key is the first 16 bytes of an MD5 digest over the admin GUID
						// plus a fixed string, so stored lines can be read back only with the same
						// admin GUID.
						byte[] hashDigest = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						for(String wline : lines)
						{
							String decodedLine = wline;
							try
							{
								// A new RC4 instance is keyed for every line, because each line
								// was encrypted from a fresh keystream in saveDelayedLines; RC4
								// decrypts by applying the same operation again.
								RC4 rc4 = new RC4();
								rc4.setKey(hashDigest, 0, 16);
								byte[] inputLine = BufferUtils.decodeHexString(wline);
								rc4.encrypt(inputLine, 0, inputLine.length);
								// If hex decoding or RC4 throws, decodedLine keeps the raw hex
								// text, which the start and end marker test below then rejects.
								decodedLine = new String(inputLine);
							}catch(Exception e){}
							
							if (decodedLine != null && decodedLine.startsWith(Base64.regionMatches("", -27 - -31)) && decodedLine.endsWith(FileChunk.getChars(1149 / 178, "")))
							{
								String[] logdata = decodedLine.split(Base64.regionMatches("", 120 + 117));
								// Field 2 holds the epoch milliseconds and field 3 the Base64
								// message; a bad time leaves utime at 0, which becomes the 1970
								// epoch date.
								if (logdata.length >= 4)
								{
									long utime = 0;
									try{ utime = Long.parseLong(logdata[2]);}catch(Exception e){}
									Date logDate = null;
									String message = null;
									try
									{
										logDate = new Date(utime);
										message = new String(Base64.decode(logdata[3]));
									}
									catch (Exception e)
									{}

									if (logDate != null && message != null)
									{
										DelayedLogLine dl = new DelayedLogLine();
										// dateText is the stored time formatted in GMT plus a
										// fixed suffix; checkHost sends it as the delay time of a
										// resent report.
										FastDateFormat sdf = FastDateFormat.getInstance(FileChunk.getChars(61 - 18, ""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);
										dl.date = logDate;
										dl.dateText = sdf.format(logDate) + Base64.regionMatches("", 518 / 124);
										dl.message = message;
										delayedLines.add(dl);
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{}
		
		return delayedLines;
	}

	/**
	 * Merges new report lines with the stored ones, keeps only the ten newest, and writes them
	 * back encrypted, one hex line each. Because loadDelayedLines deletes the file first, the
	 * append here effectively rewrites it. Nothing is written when there is no home directory or
	 * no admin GUID.
	 */
	@SuppressWarnings("unchecked")
	private final void saveDelayedLines(List<DelayedLogLine> logLines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String adminGUID = Server.getInstance().getAdminGUID();
				if (adminGUID != null)
				{
					List<DelayedLogLine> oldLines = loadDelayedLines();
					if (oldLines != null)
					{
						oldLines.addAll(logLines);
						// Trims from the front, where the oldest entries are: 9 stored lines plus
						// 3 new make 12, and the first 2 stored lines are removed.
						while(oldLines.size() > 10)
							oldLines.remove(0);
						
						byte[] hashDigest = MD5DigestUtils.generateHashBytes(adminGUID + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(169)));

						BufferedWriter bw = null;
						try
						{
							FileWriter fw = new FileWriter(stateFile, true);
							bw = new BufferedWriter(fw);

							for(DelayedLogLine oldLine : oldLines)
							{
								// Entries without a message or date are skipped rather than
								// written.
								if (oldLine.message == null || oldLine.date == null)
									continue;

								String encodedText = Base64.encodeBytes(oldLine.message.getBytes(), 8);
								// Each line wraps the time in milliseconds and the Base64 message
								// between fixed markers, the same layout loadDelayedLines checks
								// and splits.
								String outputLine = FileChunk.getChars(307 / 57, ""
										) + oldLine.date.getTime() + "" + encodedText + FileChunk.getChars(-17 - 54, "");
								RC4 rc4 = new RC4();
								rc4.setKey(hashDigest, 0, 16);
								byte[] inputLine = outputLine.getBytes();
								rc4.encrypt(inputLine, 0, inputLine.length);
								// Hex encoding keeps the encrypted bytes on one text line; RC4
								// output may contain newline bytes that would break line-based
								// reading.
								String hexStr = BufferUtils.encodeHexString(inputLine);
								bw.write(hexStr + "\n");
							}
						}
						catch(Exception e)
						{
						}
						try
						{
							if (bw != null)
								bw.close();
							bw = null;
						}
						catch(Exception e)
						{		
						}
					}
				}
			}
		}
		catch(Exception e)
		{}
	}

	/**
	 * Fourth protocol step: posts one report encoded by the session and checks a single reply
	 * header, returning 0 on a match, 5 on a mismatch, 4 when the request fails, and 1 if the
	 * header is missing. It appends a delayed flag line, and for delayed reports the original
	 * time, to the caller's buffer before sending, so the buffer is changed.
	 */
	private final int checkHostLog(String licenseURL, SubSes session, StringBuffer reportBuffer, boolean delayed, String delayTime)
	{
		int result = 1;

		try
		{
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			Map<String, String> setProps = new HashMap<String, String>();
			Map<String, String> postData = new HashMap<String, String>();

			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
			postData.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), buildQuery(postData));
			setProps.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), session.getCookieValues());

			// Resent reports carry their stored time, so the report body shows both that it was
			// delayed and when it was first built.
			reportBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159)) + "" + ((delayed) ? FileChunk.getChars(-1 - 42, "") : Base64.regionMatches("", 57 * 5)) + "\n");
			if (delayed)
				reportBuffer.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160)) + "" + delayTime + "\n");
			
			byte[] reportBytes = reportBuffer.toString().getBytes();
			String encodedReport = session.encodeToStr(reportBytes, 0, reportBytes.length);
			
			for(;;)
			{
				try
				{
					// Unlike the earlier steps, the report travels as the request body with an
					// explicit method; the request header still carries the fixed query and
					// cookies.
					sendRequest(licenseURL, Base64.regionMatches("", 65 - 14), encodedReport.getBytes(), setProps, headers);
					break;
				}
				catch (Exception e)
				{
					return 4;
				}
			}
			
			Map<String, String> flatheaders = session.processHeaders(headers);
			String agree = flatheaders.get(FileChunk.getChars(102 + 120, ""));
			if (!agree.equals(Base64.regionMatches("", 12 + 6)))
				result = 5;
			else
				result = 0;
		}
		catch (Exception e)
		{

		}
		
		return result;
	}

	/**
	 * Compares the first lc.length bytes of buf with lc XOR origKey at offset 11. Each mismatching
	 * byte logs an error block, and unless the license data contains a marker the JVM exits with
	 * status 1. A buf shorter than lc throws ArrayIndexOutOfBoundsException out to cs.
	 */
	private final void verifyChecksum(byte[] buf)
	{
		byte[] reqBytes = null;
		byte[] checkBytes = ModuleConnect.lc;
		byte[] origKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(1502 / 219, ""))).toByteArray();

		reqBytes = new byte[checkBytes.length];
		System.arraycopy(checkBytes, 0, reqBytes, 0, checkBytes.length);
		// Same offset as in buildSystemInfo: with a 16-byte origKey, byte 0 uses origKey[11] and
		// byte 5 uses origKey[0].
		for(int i = 0; i < reqBytes.length; i++)
			reqBytes[i] ^= origKey[(i + 11) % origKey.length];

		for(int i = 0;i < checkBytes.length;i++)
		{
			if (buf[i] != reqBytes[i])
			{
				logErrorBlockHigh();
				String key = (String) MediaStreamBase.sinfo.get("");
				String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
				if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(74 - 9, ""));
					System.exit(1);					
				}
			}
		}
	}	
	
	/**
	 * Cheap public trigger for the periodic recheck: it starts a daemon RecheckThread only after
	 * cs has succeeded once, when no recheck is running, and when the interval has elapsed;
	 * otherwise it returns at once.
	 */
	public void pg()
	{
		try
		{
			long curTime = System.currentTimeMillis();
			synchronized(this)
			{
				// The test and the flag changes happen under the same lock that RecheckThread uses
				// to clear checking, so two callers cannot both start a thread.
				if (lastCheckTime != -1 && !checking)
				{
					if (curTime-lastCheckTime >= checkIntervalMs)
					{
						// lastCheckTime is set when the recheck starts, not when it ends, so with
						// a one-hour interval the next recheck can start one hour after this one
						// began.
						lastCheckTime = curTime;
						checking = true;
						recheckThread = new RecheckThread(this);
						// As a daemon thread, a recheck in progress does not keep the JVM alive at
						// shutdown.
						recheckThread.setDaemon(true);
						recheckThread.start();
					}
				}
			}			
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * One stored or pending report: its text, the time it was built, and, for loaded lines only, a
	 * formatted GMT time sent with the resend.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String message = null;
	}

	/**
	 * Joins the non-blank strings from table entries 67 to 76 with single spaces, printing each
	 * one to standard output as it goes. It then logs one error: the error code with the joined
	 * text when msg is null, otherwise msg with the joined text, with any trailing space removed.
	 */
	private final void logError(int errorCode, String msg)
	{
		String info = "";
		for(int i = 67; i <= 76; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if(!line.trim().equals("")) {
			System.out.println(line);
			if(!line.endsWith(" "))
				line += " ";
			info += line;
		}
	}

	if(msg==null){
		msg = ""+errorCode+Base64.regionMatches("", 23 * 21)+info;
	}else{
		msg = ""+msg+FileChunk.getChars(1202 / 229, "")+info;
	}

	if(msg.endsWith(" "))
		msg = msg.substring(0, msg.length() - 1);
	WMSLoggerFactory.getLogger(null).error(msg);
	}


	/**
	 * Same joining as logError over table entries 86 to 94, with no code or message; used when
	 * serial validation fails (3 or 7) and by verifyChecksum on each mismatching byte.
	 */
	private final void logErrorBlockHigh()
	{
		String info = "";
		for(int i = 86; i <= 94; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if(!line.trim().equals("")) {
			System.out.println(line);
			if(!line.endsWith(" "))
				line += " ";
			info += line;
		}
	}

	if(info.endsWith(" ")) {
	info = info.substring(0, info.length() - 1);
	}
	WMSLoggerFactory.getLogger(null).error(info);
	}

	/**
	 * Same joining over table entries 77 to 85; cs logs this block for every failing result other
	 * than 3 and 7.
	 */
	private final void logErrorBlockLow()
	{
		String info = "";
		for(int i = 77; i <= 85; i++)
		{
			String line = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if(!line.trim().equals("")) {
			System.out.println(line);
			if(!line.endsWith(" "))
				line += " ";
			info += line;
		}
	}
	if(info.endsWith(" ")) {
	info = info.substring(0, info.length() - 1);
	}
	WMSLoggerFactory.getLogger(null).error(info);
	}
	
	
	/**
	 * Holds how far checkHost got before failing: 0 for success, 1 to 4 for the step that failed
	 * (handshake, key exchange, serial validation, report sending), which performCheck reads.
	 */
	class CSIResults
	{
		int level = 0;
	}
	
	/**
	 * Public entry point for a full check. It first verifies buf, which can end the process, then
	 * refreshes host details and runs performCheck. On success it transforms buf in place, queues
	 * a copy together with this object under a matching packet-map key, and records lastCheckTime,
	 * which enables pg. Failures log one of two error blocks.
	 */
	@SuppressWarnings("unchecked")
	public void cs(byte[] buf)
	{
		verifyChecksum(buf);
		collectHostInfo();
		
		int result = 0;
		
		result = performCheck();
		if (result != 0)
		{
			try
			{
				// Serial failures 3 and 7 are kept as they are; any other failure becomes 0 when
				// the license data contains the marker.
				if (result == 3 || result == 7)
					{}
				else
				{
					String key = (String) MediaStreamBase.sinfo.get("");
					String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
					if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						result = 0;
				}
			}catch(Exception e){}
		}
		
		try
		{
			String key = (String) MediaStreamBase.sinfo.get("");
			String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				int teg = decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
				// Reads the two characters that start 8 positions after the marker as hours: "12"
				// gives 12 × 3,600,000 = 43,200,000 ms. A non-numeric value keeps 1 hour, and text
				// too short to hold them throws and leaves the interval unchanged.
				String recheckHourS = decryptedS.substring(teg+8,teg+10);
				int recheckHour = 1;
				try{ recheckHour = Integer.parseInt(recheckHourS);}catch(Exception e){}
				checkIntervalMs = recheckHour * 60 * 60 * 1000;
			}
		}catch(Exception e)
		{
		}		
		
		switch(result)
		{
			case 0: 
				byte[] wowKey = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(921 / 144, ""))).toByteArray();
				// With a 16-byte key, byte 0 is XORed with key[8] and byte 8 with key[0]; the
				// caller's array is changed in place.
				for(int i = 0; i < buf.length; i++)
					buf[i] ^= wowKey[(i + 8) % wowKey.length];
				
				Map<String, List<Object>> mapPackets = (Map<String, List<Object>>) MediaStreamBase.sinfo.get(Base64.regionMatches("", -65 - -37));
				if (mapPackets!=null)
				{
					Iterator<String> iter = mapPackets.keySet().iterator();
					while(iter.hasNext())
					{
						String key = iter.next();
						if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
						{
							List<Object> packets = mapPackets.get(key);
							// A separate copy is queued, so later changes to buf by the caller do
							// not reach the queued packet; the lock on the list guards it against
							// concurrent readers.
							byte[] packetCopy = new byte[buf.length];
							System.arraycopy(buf, 0, packetCopy, 0, buf.length);
							synchronized(packets)
							{
								packets.add(packetCopy);
								packets.add(this);
							}
						}
					}
				}

				// Setting lastCheckTime only here makes a successful cs the event that turns on
				// background rechecks in pg.
				synchronized(this)
				{
					lastCheckTime = System.currentTimeMillis();
				}
				break;
			case 3:
			case 7:
				logErrorBlockHigh();
				break;
			default:
				logErrorBlockLow();
				break;
		}
	}

	/**
	 * Gathers the values each session sends: a product version string, a sorted list of hardware
	 * addresses, and the serial from shared data, plus both GUIDs from Server. The fields are
	 * assigned together at the end. When the address lookup fails the address falls back to a
	 * fixed string, or the process exits unless the license data contains a marker.
	 */
	private final void collectHostInfo()
	{
		String wowzaProVersion = MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.regionMatches("", 29 + 7) + ReleaseInfo.getBuildNumber();
		String macAddress = null;
		String serialNumber = (String) MediaStreamBase.sinfo.get(FileChunk.getChars(910 / 134, ""));

		try{
			SortedSet<String> macAddresses = new TreeSet<String>();
			// The TreeSet sorts and removes duplicate addresses, so the joined value is the same
			// on every run whatever order the interfaces are listed in.
			Enumeration<?> nit = NetworkInterface.getNetworkInterfaces();
			while(nit.hasMoreElements()){
				NetworkInterface ni = null;

				try{
					ni = (NetworkInterface) nit.nextElement();

					if(ni==null) {
						logError(0x01,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
						if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0){
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 294 / 43));
							System.exit(1);	
						}
					}
						
					Class<?> c = ni.getClass();
					if(c==null) {
						logError(0x02,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
						if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0){
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 82 - 34));
							System.exit(1);	
						}
					}
						
					// The address bytes are read through reflection, by calling a no-argument
					// method found by name on the interface object.
					Method m = c.getMethod(FileChunk.getChars(-32 - -59, ""));
					if(m==null) {
						logError(0x03,null);
						String key = (String) MediaStreamBase.sinfo.get("");
						String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
						if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0){
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(31 * 39, ""));
							System.exit(1);
						}
					}

	
					byte[] macData = (byte[]) m.invoke(ni);
					// Interfaces that report no address are skipped; any exception for one
					// interface skips just that interface through the inner catch.
					if(macData==null)
						continue;
					
					String srlNo = null;
					boolean allzeros = true;
					// Each byte becomes uppercase hex, and allzeros stays true only if every byte
					// is 0, so an address such as 00-00-00-00-00-00 is left out.
					for(int i=0;i<macData.length;i++){
						int b = macData[i] & 0xff;
						if(b > 0)
							allzeros = false;
						String bStr = Integer.toHexString(b).toUpperCase();
						if (bStr.length() < 2)
							bStr = "" + bStr;
						srlNo = (i > 0) ? srlNo + "" : "";
						srlNo = srlNo + bStr;
					}
					
					if (!allzeros)
						macAddresses.add(srlNo);
				}catch(Exception e2){}
			}
			
			for(String magStr: macAddresses)
			{
				if (macAddress == null)
					macAddress = "";
				else
					macAddress += "";
				macAddress += magStr;
			}
			// With no usable interface the address becomes a fixed fallback string rather than
			// null, so reports and sessions always carry a value.
			if (macAddress == null)
				macAddress = FileChunk.getChars(33 - -41, "");
		}catch(Exception e){
			logError(0x06,null);
			
			String key = (String) MediaStreamBase.sinfo.get("");
			String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
			if (decryptedS.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0){
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(57 * 33, ""));
				System.exit(1);
			}
		}
		
		this.wowzaProVersion = wowzaProVersion;
		this.macAddress = macAddress;
		this.serialNumber = serialNumber;
		this.serverGUID = Server.getInstance().getServerGUID();
		this.sessionGUID = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Tries license hosts in order until one gives a definitive answer (0, 3 or 7) and returns the
	 * last host's result. If every host failed early, at handshake or key exchange, and the state
	 * file is writable, it stores the current report so that a later successful check can send it.
	 */
	private final int performCheck()
	{
		int result = 1;
		
		String osName = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String licURL = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String licIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		// The host names and fallback addresses come from one of two table pairs, chosen by a
		// case-insensitive match of an OS system property.
		if (osName != null && osName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			licURL = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			licIPs = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		String[] licArr = licURL.split(FileChunk.getChars(5 * 51, ""));
		String[] licIPArr = licIPs.split(FileChunk.getChars(7 * 53, ""));

		int j;
		boolean isAlwaysFB = true;
		for(j = 0;j < licArr.length;j++)
		{
			String ipaddr = null;
			try{ipaddr = Inet4Address.getByName(licArr[j]).getHostAddress();}catch(Exception e){}
			// When DNS lookup fails, the fallback address at the same index is used, so the
			// address list needs at least as many entries as the host list; otherwise an
			// out-of-bounds exception leaves this method.
			if (ipaddr == null)
				ipaddr = licIPArr[j];
			CSIResults csiResults = new CSIResults();
			result = checkHost(ipaddr, csiResults);
			
			

			// isAlwaysFB stays true only while every host stopped at level 1 or 2; a single host
			// reaching validation or report sending, or succeeding, clears it.
			if (csiResults.level <= 0 || csiResults.level > 2)
				isAlwaysFB = false;
			
			if (result == 0 || result == 3 || result == 7)
				break;
		}

		// j equals the host count only when the loop ran to the end without a definitive answer.
		if (j == licArr.length && isAlwaysFB && isStateFileWritable())
		{
			SubSes session = new SubSes();
			session.setSerialNumber(serialNumber);
			session.setMacAddress(macAddress);
			session.setWowzaProVersion(wowzaProVersion);

			// This report is saved for later, not sent; buildReport still advances counter.
			StringBuffer reportBuffer = buildReport(session);
			if (reportBuffer != null)
			{
				List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
				DelayedLogLine logLine = new DelayedLogLine();
				logLine.message = reportBuffer.toString();
				logLine.date = new Date();
				logLines.add(logLine);
				saveDelayedLines(logLines);
			}
		}
		
		return result;
	}
	

	/**
	 * Runs the four protocol steps against one host on a fresh session, stopping at the first
	 * failure and recording its step in csiResults. Stored reports are resent first, then the
	 * current one; those that could not be sent are saved again. Afterwards, whatever the outcome,
	 * it may compare the server's last reported date with a date range in the license data and
	 * exit the process when the date falls outside it.
	 */
	private final int checkHost(String ipAddr, CSIResults csiResults)
	{
		int result = 1;
		int helevel = 0;

		SubSes session = new SubSes();

		session.setSerialNumber(serialNumber);
		session.setMacAddress(macAddress);
		session.setWowzaProVersion(wowzaProVersion);

		String prot = FileChunk.getChars(29 * 23, "");
		String port = RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		// The URL is a fixed scheme text plus the chosen address plus a fixed port and path text.
		String licenseURL = prot + ipAddr + port;

		try
		{
			result = handshake(licenseURL, session);
			if (result != 0)
			{
				helevel = 1;
			}
			else
			{
				result = exchangeKey(licenseURL, session);
				if (result != 0)
				{
					helevel = 2;
				}
				else
				{
					result = validateSerial(licenseURL, session);
					if (result != 0)
					{
						helevel = 3;
					}
					else
					{
						// Loading deletes the state file, so the only lines that survive are those
						// added to remainingLines and written back below.
						List<DelayedLogLine> delayedLines = loadDelayedLines();
						List<DelayedLogLine> remainingLines = new ArrayList<DelayedLogLine>();

						for(DelayedLogLine dl : delayedLines)
						{
							StringBuffer delayedBuffer = new StringBuffer(dl.message);
							// Stored reports are sent one by one while results stay 0; after the
							// first failure, the rest, and the current report, are kept for later.
							if (result == 0)
								result = checkHostLog(licenseURL, session, delayedBuffer, true, dl.dateText);
							else
								remainingLines.add(dl);
						}
						
						// The current report is built even when it will only be stored, so counter
						// advances on every successful validation.
						StringBuffer reportBuffer = buildReport(session);
						if (result == 0)
							result = checkHostLog(licenseURL, session, reportBuffer, false, null);
						else
						{
							DelayedLogLine dl = new DelayedLogLine();
							dl.message = reportBuffer.toString();
							dl.date = new Date();
							remainingLines.add(dl);
						}
						
						if (remainingLines.size() > 0)
							saveDelayedLines(remainingLines);

						if (result != 0)
						{
							helevel = 4;
						}
						else
							result = 0;
					}
				}
			}
		}
		catch (Exception e)
		{

		}

		csiResults.level = helevel;
		
		String key = (String) MediaStreamBase.sinfo.get("");
		String decryptedS = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), key);
		// The range check runs only when the decoded license data contains this marker, and it
		// takes the bounds from the last entry whose name matches and which holds two values.
		if (decryptedS.indexOf(FileChunk.getChars(382 / 86, "")) >= 0)
		{
			String[] licArr = decryptedS.split(FileChunk.getChars(1046 / 231, ""));
			int k;
			int date1 = 0;
			int date2 = 0;
			for(k = 0; k < licArr.length; k++)
			{
				String[] sn = licArr[k].split(FileChunk.getChars(-12 - -30, ""));
				if (sn.length != 2)
					continue;
				if (sn[0].equals(""))
				{
					String[] snDates = sn[1].split(Base64.regionMatches("",61 + 65));
					if (snDates.length == 2)
					{
						// Each bound is a fixed prefix plus the stored value, parsed as an int; if
						// no entry matches, both bounds stay 0, so any positive formatted date
						// lies outside the range.
						date1 = Integer.parseInt(FileChunk.getChars(-55 - -17, "") + snDates[0]);
						date2 = Integer.parseInt(Base64.regionMatches("", 53 * 41) + snDates[1]);
					}
				}
			}
			
			// getLastHeaderDate is null when no response carried a date, for example when the
			// handshake request failed, and then no range check happens.
			Date lastDate = session.getLastHeaderDate();
			if (lastDate != null)
			{
				FastDateFormat dtFormat = FastDateFormat.getInstance(Base64.regionMatches("",49 * 53),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
				// Example: with bounds 100 and 200, a formatted server date of 150 passes, while
				// 250 ends the JVM with status 0.
				int serverDate = Integer.parseInt(dtFormat.format(lastDate));
				if (serverDate < date1 || serverDate > date2)
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);					
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Background recheck started by pg: it runs performCheck away from the caller's thread, then
	 * clears the owner's running state so that pg can schedule the next one.
	 */
	class RecheckThread extends Thread
	{
		SubCL owner = null;
		public RecheckThread(SubCL owner)
		{
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			// Only performCheck runs here: a recheck neither verifies nor transforms a buffer, and
			// it does not refresh host details or lastCheckTime.
			int result = owner.performCheck();
			// The flags are cleared before the result is acted on, under the same lock pg uses, so
			// the next recheck can be scheduled even if this one failed.
			synchronized(owner)
			{
				owner.checking = false;
				owner.recheckThread = null;
			}
			// Result 7 from a recheck exits the process with status 1; other failures here are
			// only logged by the steps themselves.
			if (result == 7)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -46 - 52));
				System.exit(1);
			}
		}
	}
}
