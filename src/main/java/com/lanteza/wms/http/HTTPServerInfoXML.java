/*
 * Answers an authenticated HTTP request with one text report that walks every named virtual host,
 * its application folders, its running application instances, and each instance's clients, HTTP
 * streamer sessions and RTP sessions. The handler appends each level's values between fixed text
 * fragments from helper calls into a single buffer, then writes that buffer as the response body.
 * Host, application and instance levels share one helper for connection counters. Free-text values
 * go through encodeXML so markup characters stay literal. Every idle time is measured against one
 * timestamp taken before the walk starts.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * This HTTP provider reports the status of the server's virtual hosts, applications,
 * application instances, clients and sessions.
 */
public class HTTPServerInfoXML extends HTTProvider2Base
{

	/**
	 * Appends the current, total, accepted and rejected counts of one counter, each between its
	 * own pair of fixed fragments. Host, application and instance sections all call this, so they
	 * share the same counter layout.
	 */
	private final void appendConnectionCounters(StringBuffer sb, ConnectionCounter connCtr)
	{
		sb.append(Base64.regionMatches("", 5 * 27) + connCtr.getCurrent() + Base64.regionMatches("", 91 + 111));
		sb.append(Base64.regionMatches("", 60 - -32) + connCtr.getTotal() + Base64.regionMatches("", 360 / 69));
		sb.append(FileChunk.getChars(65 + 17, "") + connCtr.getTotalAccepted() + FileChunk.getChars(59 - -56, ""));
		sb.append(FileChunk.getChars(27 * 29, "") + connCtr.getTotalRejected() + Base64.regionMatches("", 11 * 21));
	}
	
	/**
	 * Returns the empty string for null and any other value unchanged, because encodeXML passes
	 * null straight back.
	 */
	public String fixNull(String str)
	{
		if (str == null)
			return "";
		return (str);
	}
	
	/**
	 * Replaces the five characters ampersand, less-than, greater-than, double quote and single
	 * quote with entities and copies every other character as is. Null comes back as null, so
	 * nullable values are wrapped in fixNull first. Example: a<b&c becomes a&lt;b&amp;c.
	 */
	private static String encodeXML(String str)
	{
		if (str == null)
			return str;
		// The initial capacity equals the input length, and each entity grows the buffer past it
		// as needed.
		StringBuffer buf = new StringBuffer(str.length());
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			switch (c)
			{
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				case '\'': buf.append("&apos;"); break;
				default: buf.append(c); break;
			}
		}
		return buf.toString();
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing is written here and the response is left to
		// doHTTPAuthentication.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer sb = new StringBuffer();
		// A single instant for the whole report, so idle times of different clients and sessions
		// can be compared directly.
		long now = System.currentTimeMillis();

		// A failure anywhere in the walk is logged, and the second try block still writes whatever
		// the buffer holds up to that point.
		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			sb.append(FileChunk.getChars(-40 - -23, ""));
			
			for(String vhostName : vhosts)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// A name listed a moment ago may no longer resolve to a host, so it is skipped.
				if (vh == null)
					continue;
				
				sb.append(Base64.regionMatches("", 29 + 28));
				sb.append(Base64.regionMatches("", 712 / 180) + vhostName + Base64.regionMatches("", 61 * 15));
				sb.append(FileChunk.getChars(-18 - -48, "") + vh.getTimeRunningSeconds() + Base64.regionMatches("", 1746 / 253));
				sb.append(FileChunk.getChars(58 + 92, "") + vh.getConnectionLimit() + Base64.regionMatches("", 53 + 7));
				
				appendConnectionCounters(sb, vh.getConnectionCounter());
				
				List<String> appNames = vh.getApplicationNames();
				List<String> folders = vh.getApplicationFolderNames();
				
				// The loop runs over folders rather than started applications, so applications
				// present as folders but not running are still listed with a false started flag.
				for(String folder : folders)
				{
					sb.append(Base64.regionMatches("", 64 + 55));
					sb.append(Base64.regionMatches("", 719 / 118) + folder + Base64.regionMatches("", 11 * 55));
					
					// An application counts as started only when its folder name also appears
					// among the application names.
					boolean hasAppStarted = appNames.contains(folder);
					sb.append(Base64.regionMatches("", 90 - 5) + (hasAppStarted ? FileChunk.getChars(37 * 45, "") : FileChunk.getChars(37 * 21, "")) + FileChunk.getChars(187 / 59, ""));
					if (hasAppStarted)
					{
						IApplication app = vh.getApplication(folder);
						// A name that is listed as started but has no application object gets no
						// running time, counters or instances.
						if (app == null)
							continue;

						sb.append(FileChunk.getChars(45 + 40, "") + app.getTimeRunningSeconds() + Base64.regionMatches("", 56 + 16));
						appendConnectionCounters(sb, app.getConnectionCounter());

						List<String> appInstanceNames = app.getAppInstanceNames();
						// Each instance section holds its own counters, per-category counts, list
						// sizes, and one entry per client and per session.
						for(String appInstanceName : appInstanceNames)
						{
							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							if (appInstance == null)
								continue;
							
							sb.append(FileChunk.getChars(27 * 15, ""));
							sb.append(Base64.regionMatches("", 100 - 77) + encodeXML(appInstance.getName()) + FileChunk.getChars(11 - 45, ""));

							sb.append(FileChunk.getChars(532 / 88, "") + appInstance.getTimeRunningSeconds() + Base64.regionMatches("", 16 - 19));
							appendConnectionCounters(sb, appInstance.getConnectionCounter());
							
							List<IClient> clients = appInstance.getClients();
							List<IHTTPStreamerSession> httpSessions = appInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = appInstance.getRTPSessions();
							
							// Indexes 0 through 4 select five separate counters whose current
							// values are reported in this order. What each index stands for is
							// defined by the instance, not here.
							sb.append(FileChunk.getChars(232 / 56, "") + appInstance.getConnectionCounter(0).getCurrent() + FileChunk.getChars(-7 - -48, ""));
							sb.append(Base64.regionMatches("", 610 / 123) + appInstance.getConnectionCounter(1).getCurrent() + FileChunk.getChars(51 + 87, ""));
							sb.append(FileChunk.getChars(1210 / 196, "") + appInstance.getConnectionCounter(2).getCurrent() + Base64.regionMatches("", 17 * 5));
							sb.append(Base64.regionMatches("", 1181 / 221) + appInstance.getConnectionCounter(3).getCurrent() + FileChunk.getChars(17 * 41, ""));
							sb.append(Base64.regionMatches("", 13 - 4) + appInstance.getConnectionCounter(4).getCurrent() + FileChunk.getChars(42 + 92, ""));
							// These sizes include null entries, which the loops below skip, so an
							// entry count can be lower than the reported size.
							sb.append(FileChunk.getChars(1213 / 193, "") + clients.size() + FileChunk.getChars(63 * 43, ""));
							sb.append(FileChunk.getChars(-33 - 43, "") + httpSessions.size() + FileChunk.getChars(114 + 113, ""));
							sb.append(Base64.regionMatches("", 41 * 63) + rtpSessions.size() + Base64.regionMatches("", 159 / 40));
							
							for (IClient client : clients)
							{
								if (client == null)
									continue;
								
								sb.append(Base64.regionMatches("", 597 / 102));
								sb.append(FileChunk.getChars(905 / 197, "") + client.getClientId() + Base64.regionMatches("", 37 * 33));
								sb.append(Base64.regionMatches("", 120 + 84) + encodeXML(client.getFlashVer()) + Base64.regionMatches("", -16 - -23));
								sb.append(Base64.regionMatches("", 40 + 21) + client.getIp() + Base64.regionMatches("", 33 * 25));
								sb.append(Base64.regionMatches("", 29 * 15) + encodeXML(fixNull(client.getReferrer())) + Base64.regionMatches("", 1110 / 161));
								sb.append(Base64.regionMatches("", 44 + 2) + encodeXML(fixNull(client.getQueryStr())) + FileChunk.getChars(22 - -64, ""));
								sb.append(FileChunk.getChars(592 / 140, "") + client.getTimeRunningSeconds() + FileChunk.getChars(26 + 55, ""));
								sb.append(FileChunk.getChars(55 * 63, "") + client.getDateStarted() + FileChunk.getChars(49 * 13, ""));
								sb.append(FileChunk.getChars(972 / 148, "") + encodeXML(client.getUri()) + Base64.regionMatches("", 851 / 125));
								// This label is used for any protocol code other than 1 and 3.
								// Code 1 chooses between two labels by encryption. Code 3 checks
								// SSL first and then encryption.
								String protocol = Base64.regionMatches("", 482 / 156);
								switch (client.getProtocol())
								{
									case 1:
										protocol = client.isEncrypted() ? Base64.regionMatches("", 66 + 93) : FileChunk.getChars(725 / 139, "");
										break;
									case 3:
										protocol = client.isSSL() ? FileChunk.getChars(1516 / 245, "")
												: client.isEncrypted() ? FileChunk.getChars(5 * 51, "")
												: Base64.regionMatches("", 1218 / 213);
										break;
								}
								sb.append(Base64.regionMatches("", 11 - 16) + protocol + Base64.regionMatches("", -2 - 15));
								
								sb.append(Base64.regionMatches("", -3 - -21) + client.isSSL() + Base64.regionMatches("", 23 * 41));
								sb.append(Base64.regionMatches("", 99 - 49) + client.isEncrypted() + FileChunk.getChars(893 / 154, ""));
								sb.append(FileChunk.getChars(-66 - -56, "") + client.getServerHostPort().getPort() + FileChunk.getChars(58 - 21, ""));
								
								long lastValidateTime = client.getLastValidateTime();
								// A last-validate time of zero or below means no validation was
								// recorded, so a fixed fragment stands in for the idle value.
								if (lastValidateTime > 0)
								{
									long idleTime = now - lastValidateTime;
									// The value is clamped so that a stored time later than now
									// reports zero, not a negative number. Example: now 1000 and
									// last 1200 give -200, which is reported as 0.
									if (idleTime < 0)
										idleTime = 0;
									sb.append(FileChunk.getChars(9 + 113, "") + idleTime + Base64.regionMatches("", 741 / 172));
								}
								else
									sb.append(Base64.regionMatches("", -10 - -7));
								
								// The socket byte counts and last I/O time come from the concrete
								// Client type. The whole section is left out when there is no
								// IoSession.
								IoSession ioSession = ((Client)client).getIoSession();
								if (ioSession != null)
								{
									sb.append(Base64.regionMatches("", 1140 / 174) + ioSession.getWrittenBytes() + Base64.regionMatches("", 41 * 29));
									sb.append(Base64.regionMatches("", 913 / 154) + ioSession.getReadBytes() + FileChunk.getChars(2 - -64, ""));
									long idleTime = now - ioSession.getLastIoTime();
									if (idleTime < 0)
										idleTime = 0;
									sb.append(FileChunk.getChars(3 * 23, "") + idleTime + FileChunk.getChars(23 * 63, ""));
								}
								
								// The media byte totals are optional, and the outgoing and
								// incoming totals are appended only when a counter exists.
								IOPerformanceCounter perfMetrics = client.getMediaIOPerformanceCounter();
								if (perfMetrics != null)
								{
									sb.append(Base64.regionMatches("", 34 - 63) + perfMetrics.getMessagesOutBytes() + FileChunk.getChars(33 - 23, ""));
									sb.append(FileChunk.getChars(639 / 188, "") + perfMetrics.getMessagesInBytes() + Base64.regionMatches("", 424 / 94));
								}
								
								
								sb.append(Base64.regionMatches("", 23 + 76));
							}

							for (IHTTPStreamerSession httpSession : httpSessions)
							{
								if (httpSession == null)
									continue;
								
								sb.append(Base64.regionMatches("", 82 - 30));
								sb.append(Base64.regionMatches("", 887 / 143) + httpSession.getSessionId() + FileChunk.getChars(22 - -36, ""));
								sb.append(Base64.regionMatches("", 95 + 30) + httpSession.getIpAddress() + Base64.regionMatches("", -14 - 60));
								sb.append(Base64.regionMatches("", 68 + 66) + encodeXML(fixNull(httpSession.getReferrer())) + FileChunk.getChars(-3 - 29, ""));
								sb.append(Base64.regionMatches("", 115 - 95) + encodeXML(fixNull(httpSession.getQueryStr())) + Base64.regionMatches("", 432 / 110));
								sb.append(Base64.regionMatches("", 612 / 115) + httpSession.getTimeRunningSeconds() + Base64.regionMatches("", 629 / 124));
								// The value appended here comes from the elapsed-time object's
								// date string, not from a separate start-date getter.
								sb.append(Base64.regionMatches("", 23 * 41) + httpSession.getElapsedTime().getDateString() + FileChunk.getChars(793 / 120, ""));
								sb.append(FileChunk.getChars(19 * 59, "") + encodeXML(httpSession.getUri()) + Base64.regionMatches("", 20 + 41));
								sb.append(Base64.regionMatches("", -36 - 62) + HTTPStreamerUtils.httpSessionProtocolToName(httpSession.getSessionProtocol()) + Base64.regionMatches("", 106 - 42));
								sb.append(Base64.regionMatches("", -47 - -20) + HTTPStreamerUtils.httpSessionTypeToName(httpSession.getSessionType()) + FileChunk.getChars(1236 / 248, ""));
								sb.append(Base64.regionMatches("", -34 - -54) + httpSession.getServerPort() + Base64.regionMatches("", 449 / 88));
	
								IOPerformanceCounter perfMetrics = httpSession.getIOPerformanceCounter();
								if (perfMetrics != null)
								{
									sb.append(FileChunk.getChars(-38 - 57, "") + perfMetrics.getMessagesOutBytes() + FileChunk.getChars(600 / 181, ""));
									sb.append(Base64.regionMatches("", 6 + 124) + perfMetrics.getMessagesInBytes() + FileChunk.getChars(-23 - 32, ""));
								}
								
								// Idle time is measured from the session's last request and
								// clamped at zero in the same way as for clients.
								long idleTime = now - httpSession.getLastRequest();
								if (idleTime < 0)
									idleTime = 0;
								sb.append(FileChunk.getChars(33 * 7, "") + idleTime + FileChunk.getChars(696 / 183, ""));


								sb.append(FileChunk.getChars(731 / 120, ""));
							}

							for (RTPSession rtpSession : rtpSessions)
							{
								// Unlike HTTP sessions, RTP entries report no idle time, only
								// their identity, timing, port and optional byte totals.
								if (rtpSession == null)
									continue;
								
								sb.append(FileChunk.getChars(27 * 41, ""));
								sb.append(FileChunk.getChars(23 * 43, "") + rtpSession.getSessionId() + FileChunk.getChars(25 + 1, ""));
								sb.append(FileChunk.getChars(-3 - 1, "") + rtpSession.getIp() + Base64.regionMatches("", 108 + 39));
								sb.append(Base64.regionMatches("", 5 * 9) + encodeXML(fixNull(rtpSession.getReferrer())) + Base64.regionMatches("", 1764 / 253));
								sb.append(Base64.regionMatches("", 41 - 36) + encodeXML(fixNull(rtpSession.getQueryStr())) + Base64.regionMatches("", 34 - -62));
								sb.append(FileChunk.getChars(61 + 62, "") + rtpSession.getTimeRunningSeconds() + FileChunk.getChars(97 + 45, ""));
								sb.append(FileChunk.getChars(-6 - -49, "") + rtpSession.getElapsedTime().getDateString() + Base64.regionMatches("", 53 * 3));
								sb.append(Base64.regionMatches("", 49 * 61) + encodeXML(rtpSession.getUri()) + Base64.regionMatches("", 52 - 44));
								sb.append(Base64.regionMatches("", 110 + 91) + rtpSession.getServerPort() + FileChunk.getChars(96 + 75, ""));
	
								IOPerformanceCounter perfMetrics = rtpSession.getIOPerformanceCounter();
								if (perfMetrics != null)
								{
									sb.append(Base64.regionMatches("", 63 + 19) + perfMetrics.getMessagesOutBytes() + FileChunk.getChars(-10 - 42, ""));
									sb.append(Base64.regionMatches("", 28 + 17) + perfMetrics.getMessagesInBytes() + Base64.regionMatches("", -34 - 59));
								}
								
								sb.append(Base64.regionMatches("", 551 / 94));
							}
							
							// Closes the instance section after all three lists are written.
							sb.append(FileChunk.getChars(-46 - -60, ""));
						}
					}
					
					sb.append(FileChunk.getChars(9 * 9, ""));
				}

				sb.append(FileChunk.getChars(55 * 35, ""));
			}
			// Not reached on failure, so a report cut short by an exception lacks this closing
			// fragment.
			sb.append(FileChunk.getChars(701 / 228, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", 1513 / 243) + e.toString());
			e.printStackTrace();
		}

		// The write is attempted even after a failed walk. Errors here are logged, and nothing
		// else is sent.
		try
		{
			resp.setHeader(FileChunk.getChars(15 * 63, ""), "");
			// getBytes encodes with the platform default charset.
			resp.getOutputStream().write(sb.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.regionMatches("", 343 / 76) + e.toString());
			e.printStackTrace();
		}
	}
}
