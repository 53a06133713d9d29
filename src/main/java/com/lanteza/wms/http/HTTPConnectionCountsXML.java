/*
 * Authenticates the request, then walks the server, its vhosts, their applications, each
 * application's instances and each instance's streams, building one text report in a StringBuffer
 * from fixed string pieces. In full mode, each level gets a nested section with its connection and
 * I/O counters. In summary-only mode, just one record per stream is written, carrying the
 * URL-encoded vhost, application, instance and stream names. Whatever was built is sent, even if
 * the walk failed partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * A mutable int holder that lets accumulateCount add each value to a running total while also
	 * returning the value.
	 */
	class MyCounter
	{
		int total = 0;
	}
	
	/**
	 * Appends the current, total, accepted and rejected counts, each wrapped between two fixed
	 * strings.
	 */
	private final void appendConnectionCounts(StringBuffer summary, ConnectionCounter cc)
	{
		summary.append(FileChunk.getChars(179 / 44, "") + cc.getCurrent() + Base64.regionMatches("", 19 * 57));
		summary.append(FileChunk.getChars(92 - 46, "") + cc.getTotal() + FileChunk.getChars(5 * 49, ""));
		summary.append(Base64.regionMatches("", 39 * 5) + cc.getTotalAccepted() + Base64.regionMatches("", 14 + 57));
		summary.append(Base64.regionMatches("", 57 - 53) + cc.getTotalRejected() + FileChunk.getChars(50 - 7, ""));
	}

	/**
	 * Appends the inbound and outbound byte rates, each wrapped between two fixed strings.
	 */
	private final void appendIoPerformanceCounts(StringBuffer summary, IOPerformanceCounter ioPerfCounter)
	{
		summary.append(Base64.regionMatches("", 592 / 170) + ioPerfCounter.getMessagesInBytesRate() + Base64.regionMatches("", 37 * 53));
		summary.append(Base64.regionMatches("", 63 * 17) + ioPerfCounter.getMessagesOutBytesRate() + Base64.regionMatches("", 46 + 79));
	}
	
	/**
	 * A null count counts as 0. For example, the counts 3, null and 2 return 3, 0 and 2, and leave
	 * the total at 5.
	 */
	private final int accumulateCount(Integer count, MyCounter oCount)
	{
		int rc = 0;
		
		if (count != null)
			rc = count.intValue();

		oCount.total += rc;
		
		return rc;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Nothing is built or written here when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		StringBuffer summary = new StringBuffer();
		
		Map<String, String> queryParams = HTTPUtils.splitQueryStr(req.getQueryString());
		// The property sets the default, which is false when the property is absent. The presence
		// of the query key forces summary mode whatever its value, so the query can turn summary
		// mode on but never off.
		boolean summaryOnly = properties.getPropertyBoolean(FileChunk.getChars(1163 / 167, ""), false);
		if (queryParams.containsKey(FileChunk.getChars(2 - 25, "")))
			summaryOnly = true;
				
		try
		{
			List<String> vhostNames = VHostSingleton.getVHostNames();

			// The opening piece goes out before any data, and its closing counterpart is appended
			// after the vhost loop.
			summary.append(Base64.regionMatches("", 33 * 37));

			IServer server = Server.getInstance();
			// Server-wide counters appear only in full mode.
			if (!summaryOnly)
			{
				appendConnectionCounts(summary, server.getConnectionCounter());
				appendIoPerformanceCounts(summary, server.getIoPerformanceCounter());
			}

			for (String vhostName : vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				// Names that no longer resolve to a vhost are skipped; apps and instances below
				// are handled the same way.
				if (vh == null)
					continue;

				if (!summaryOnly)
				{
					// Opens the vhost section, which is closed after its applications when not in
					// summary mode.
					summary.append(FileChunk.getChars(113 + 22, ""));
					summary.append(Base64.regionMatches("", 110 + 13) + URLEncoder.encode(vhostName, FileChunk.getChars(-43 - 11, "")) + Base64.regionMatches("", 55 * 61));
					summary.append(Base64.regionMatches("", 281 / 75) + vh.getTimeRunningSeconds() + FileChunk.getChars(60 + 40, ""));
					summary.append(FileChunk.getChars(31 * 13, "") + vh.getConnectionLimit() + FileChunk.getChars(98 - 6, ""));
					appendConnectionCounts(summary, vh.getConnectionCounter());
					appendIoPerformanceCounts(summary, vh.getIoPerformanceCounter());
				}

				List<String> appNames = vh.getApplicationNames();
				for (String appName : appNames)
				{
					IApplication app = vh.getApplication(appName);
					if (app == null)
						continue;
					
					if(!summaryOnly)
					{
						summary.append(FileChunk.getChars(25 * 47, ""));
						summary.append(FileChunk.getChars(956 / 188, "") + URLEncoder.encode(appName, Base64.regionMatches("", 126 + 86)) + Base64.regionMatches("", 855 / 172));
						summary.append(Base64.regionMatches("", 2 - -20));
						summary.append(Base64.regionMatches("", 851 / 135) + app.getTimeRunningSeconds() + FileChunk.getChars(1439 / 246, ""));
						appendConnectionCounts(summary, app.getConnectionCounter());
						appendIoPerformanceCounts(summary, app.getIoPerformanceCounter());
					}

					for (String instanceName : app.getAppInstanceNames())
					{
						IApplicationInstance inst = app.getAppInstance(instanceName);
						if (inst == null)
							continue;
						
						if(!summaryOnly)
						{
							summary.append(Base64.regionMatches("", 63 * 31));
							summary.append(Base64.regionMatches("", -27 - -49) + URLEncoder.encode(inst.getName(), Base64.regionMatches("", 107 + 121)) + FileChunk.getChars(89 + 7, ""));
							summary.append(FileChunk.getChars(28 + 76, "") + inst.getTimeRunningSeconds() + Base64.regionMatches("", 114 + 48));
							appendConnectionCounts(summary, inst.getConnectionCounter());
							appendIoPerformanceCounts(summary, inst.getIOPerformanceCounter());
						}
							
						// Five per-stream count maps are taken once per instance, so every stream
						// of the instance reads from the same snapshot.
						Map<String, Integer> playStreamCounts = inst.getPlayStreamCountsByName();
						Map<String, Integer> httpStreamerSession0CountsByName = inst.getHTTPStreamerSessionCountsByName(0);
						Map<String, Integer> httpStreamerSession1CountsByName = inst.getHTTPStreamerSessionCountsByName(1);
						Map<String, Integer> httpStreamerSession2CountsByName = inst.getHTTPStreamerSessionCountsByName(2);
						Map<String, Integer> rtpSessionCountsByName = inst.getRTPSessionCountsByName();

						List<String> streamNames = inst.getStreams().getPublishStreamNames();
						// Takes the union of the published names and the keys of every count map,
						// so a stream with viewers but no publisher still appears. The HashSet
						// removes duplicates, and its iteration order is unspecified.
						Set<String> allStreamNames = new HashSet<String>();
						allStreamNames.addAll(streamNames);
						allStreamNames.addAll(playStreamCounts.keySet());
						allStreamNames.addAll(httpStreamerSession0CountsByName.keySet());
						allStreamNames.addAll(httpStreamerSession1CountsByName.keySet());
						allStreamNames.addAll(httpStreamerSession2CountsByName.keySet());
						allStreamNames.addAll(rtpSessionCountsByName.keySet());

						for (String streamName : allStreamNames)
						{
							// A fresh counter for each stream keeps the total per stream.
							MyCounter intTotal = new MyCounter();
							
							if (summaryOnly)
							{
								// In summary mode the values are taken first and then written as
								// play, session 1, session 2, session 0, RTP, then the total. For
								// example, play 2, session 1 null, session 2 1, session 0 0 and
								// RTP 4 write 2, 0, 1, 0, 4 and a total of 7.
								int playCountVal = accumulateCount(playStreamCounts.get(streamName), intTotal);
								int httpSession1Val = accumulateCount(httpStreamerSession1CountsByName.get(streamName), intTotal);
								int httpSession0Val = accumulateCount(httpStreamerSession0CountsByName.get(streamName), intTotal);
								int httpSession2Val = accumulateCount(httpStreamerSession2CountsByName.get(streamName), intTotal);
								int rtpSessionsVal = accumulateCount(rtpSessionCountsByName.get(streamName), intTotal);
		
								// Each record repeats the full vhost, application, instance and
								// stream path. As a result, levels that have no streams write
								// nothing in this mode.
								summary.append(FileChunk.getChars(97 - 54, ""));
								summary.append(Base64.regionMatches("", -29 - 36) + URLEncoder.encode(vhostName, FileChunk.getChars(-12 - -34, "")) + FileChunk.getChars(-17 - -21, ""));
								summary.append(Base64.regionMatches("", -66 - 54) + URLEncoder.encode(appName, Base64.regionMatches("", 217 / 66)) + Base64.regionMatches("", 288 / 45));
								summary.append(Base64.regionMatches("", 399 / 69) + URLEncoder.encode(instanceName, Base64.regionMatches("", 3 * 61)) + Base64.regionMatches("", 19 * 9));
								summary.append(Base64.regionMatches("", -18 - 39) + URLEncoder.encode(streamName, FileChunk.getChars(78 + 117, "")) + Base64.regionMatches("", 1105 / 218));
		
								summary.append(FileChunk.getChars(34 - 43, "") + playCountVal + Base64.regionMatches("", 35 * 15));
								summary.append(Base64.regionMatches("", 471 / 88) + httpSession1Val + FileChunk.getChars(244 / 73, ""));
								summary.append(Base64.regionMatches("", 57 * 5) + httpSession2Val + Base64.regionMatches("", 76 - 46));
								summary.append(FileChunk.getChars(5 * 59, "") + httpSession0Val + FileChunk.getChars(789 / 216, ""));
								summary.append(FileChunk.getChars(108 - 33, "") + rtpSessionsVal + FileChunk.getChars(19 - 41, ""));
								summary.append(Base64.regionMatches("", 1303 / 189) + intTotal.total + Base64.regionMatches("", 61 * 23));
		
								summary.append(FileChunk.getChars(23 * 47, ""));
								
							}
							else
							{
								summary.append(Base64.regionMatches("", 56 + 105));
	
								summary.append(FileChunk.getChars(7 * 39, "") + URLEncoder.encode(streamName, FileChunk.getChars(-25 - -44, "")) + FileChunk.getChars(8 - -7, ""));
								// Java evaluates the appends in order, so intTotal holds the sum
								// of all five counts by the time the total is appended below.
								summary.append(FileChunk.getChars(8 + 21, "") + accumulateCount(playStreamCounts.get(streamName), intTotal) + FileChunk.getChars(1285 / 220, ""));
								summary.append(Base64.regionMatches("", 60 - 1) + accumulateCount(httpStreamerSession1CountsByName.get(streamName), intTotal) + Base64.regionMatches("", 118 + 79));
								summary.append(Base64.regionMatches("", 708 / 214) + accumulateCount(httpStreamerSession2CountsByName.get(streamName), intTotal) + FileChunk.getChars(19 * 45, ""));
								summary.append(Base64.regionMatches("", -17 - -32) + accumulateCount(httpStreamerSession0CountsByName.get(streamName), intTotal) + FileChunk.getChars(51 - 62, ""));
								summary.append(Base64.regionMatches("", 347 / 87) + accumulateCount(rtpSessionCountsByName.get(streamName), intTotal) + Base64.regionMatches("", 57 + 106));
								summary.append(Base64.regionMatches("", 3 * 29) + intTotal.total + Base64.regionMatches("", 19 * 15));
	
								summary.append(FileChunk.getChars(791 / 207, ""));
							}
						}

						// Closes the instance section; this closing is skipped in summary mode,
						// like the matching opening.
						if(!summaryOnly)
							summary.append(Base64.regionMatches("", 11 * 61));
					}
					
					// Closes the application section opened for this app.
					if(!summaryOnly)
						summary.append(FileChunk.getChars(1549 / 241, ""));
				}

				// Closes the vhost section.
				if(!summaryOnly)
					summary.append(FileChunk.getChars(122 + 95, ""));
			}

			// Appended only if the walk finished; an exception skips it.
			summary.append(FileChunk.getChars(-32 + 77, ""));
		}
		catch (Exception e)
		{
			// The error is logged and the stack trace printed, and the partial report is still
			// written below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-36 - -16, "")+e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// One header is set before the body is written. getBytes() without an argument uses
			// the platform default charset.
			resp.setHeader(Base64.regionMatches("", 28 + 122), "");
			resp.getOutputStream().write(summary.toString().getBytes());
		}
		catch (Exception e)
		{
			// Write failures are only logged, and nothing is sent back to the caller.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-32 + 85, "")+e.toString());
			e.printStackTrace();
		}
	}

}
