/*
 * Serves an HTTP adaptive-streaming protocol through the server's request pipeline. service
 * receives each message on an Apache MINA session and either retries a parked request, checks the
 * connection for idleness, or hands the message to serviceMsg, which picks a handler by path
 * suffix. The manifest and fragment handlers resolve the application context, find or create an
 * HTTP streamer session and validate it. They then read from live packetizers, DVR stores or a VOD
 * index, while other handlers serve a cached policy file and answer publish requests. A handler
 * whose content is not yet available parks the request in the connection's RtmpSessionInfo, and
 * later calls to service retry it until requestTimeout expires.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

/**
 * Each handler passes this adapter as the IHTTPSessionFactory argument of getOrCreateSession.
 * createHTTPSessionInstance is its factory method and returns HTTPStreamerSessionSmoothStreamer,
 * the type the handlers cast found sessions to when they need the live playlist, the VOD index or
 * fragment logging.
 */
@SuppressWarnings("unused")
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterSmoothStreamer> CLASS = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Global switch for extra output: when true, canHandle logs its verdict and the manifest,
	 * fragment and publish handlers print paths, manifests and byte counts.
	 */
	public static boolean doDebug = false;

	/**
	 * Minimum age in milliseconds of the cached policy text before onClientAccessPolicy checks the
	 * file again. For example, text read at 10000 is reused for every request up to 15000 and
	 * re-read on the first request after that.
	 */
	public final static int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Path of the policy file. init may replace it from a property, and getClientAccessPolicyFile
	 * expands variables in it once, writing the result back to this field.
	 */
	protected String clientAccessPolicyPath = FileChunk.getChars(-2 - -58, "");
	/**
	 * Set once the variables in clientAccessPolicyPath have been expanded, so the expansion is not
	 * repeated on later calls.
	 */
	protected boolean clientAccessPolicyResolved = false;
	/**
	 * Time in milliseconds at which the policy file was last found to exist; -1 until then.
	 * Because a null clientAccessPolicyStr forces a read by itself, the initial value never delays
	 * the first read.
	 */
	protected long lastClientAccessPolicyRead = (long) -1;
	/**
	 * Cached policy text with a newline after each line. It stays null until a read succeeds, and
	 * a reread that fails keeps the previous text.
	 */
	protected String clientAccessPolicyStr = null;
	/**
	 * Milliseconds a parked request may wait, measured from the parked message's creation time,
	 * before service drops it with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which service closes a connection whose last request set
	 * close-on-idle and whose write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which service closes other connections with an empty write queue. It
	 * is also how long a non-empty write queue may stay the same size before the connection is
	 * closed as stalled.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug record of one client session's outstanding fragment requests, stored under the
	 * fragment's start-timecode string.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Debug record of one fragment request: its fragment type and its start timecode as text.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Map from session id to debug record; null disables fragment tracking. The fragment handlers
	 * check it for null and lock it, because request threads and the dump thread share it.
	 */
	private Map<String, DebugSession> debugSessions = null;

	/**
	 * Background thread that prints the outstanding debug requests of its adapter every second,
	 * with no exit condition.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer adapter;

		@Override
		public void run()
		{
			System.out.println(Base64.regionMatches("", 33 * 19));
			while (true)
			{
				try
				{
					// Dumps before sleeping, so the first report appears as soon as the thread
					// starts.
					adapter.dumpDebugRequests();
					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					// An error is printed and the loop goes on, so a persistent failure is printed
					// about once per second.
					System.out.println(FileChunk.getChars(-41 - 46, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The only debug thread object; the constructor is the single place that tries to start it.
	 */
	private DebugThread debugThread = null;

	/**
	 * Name of the query parameter that carries a play start offset. onManifest and onISMVData
	 * parse it into sessionPlayStart, and onManifest also writes the name into manifest
	 * placeholders.
	 */
	protected String playStartQueryParameter = FileChunk.getChars(31 * 3, "");
	/**
	 * Name of the query parameter that carries a play duration. It is handled in the same places,
	 * and in the same way, as playStartQueryParameter.
	 */
	protected String playDurationQueryParameter = Base64.regionMatches("", 17 - -27);

	public HTTPStreamerAdapterSmoothStreamer()
	{
		// debugSessions is initialised to null and nothing assigns it before this check, so the
		// debug thread is not started here.
		if (debugSessions != null)
			debugThread.start();
	}

	/**
	 * Configures the adapter once, before any request. It sets session protocol 0, installs the
	 * DVR player adapter that the handlers cast to DvrPlayerAdapterSmoothStreaming, and reads
	 * overrides for the policy path, the three timeouts and the play query parameter names.
	 */
	@Override
	public void init()
	{
		super.init();

		setSessionProtocol(0);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		// Each property read passes the field's current value as its default, so an absent
		// property keeps the initial value; for example, tcpKeepAliveTimeout stays 5000.
		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.getChars(13 * 37, ""), clientAccessPolicyPath);
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(7 * 25, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(1176 / 219, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(56 - -33, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 25 * 51), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 17 * 31), playDurationQueryParameter);

	}

	/**
	 * Answers whether the base class handles the given application name, after adjusting the name;
	 * the verdict is logged when doDebug is set.
	 */
	@Override
	public boolean canHandle(String strAppName)
	{
		int paramIndex = strAppName.indexOf("");
		if (paramIndex >= 0)
			strAppName = strAppName.substring(0, paramIndex);

		// The decision itself belongs to the base class.
		boolean value = super.canHandle(strAppName);
		if (doDebug)
			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(582 / 95, "") + strAppName + FileChunk.getChars(827 / 128, "") + value);
		return value;
	}

	/**
	 * Prints one line per tracked fragment request across all sessions. The text is built inside
	 * the lock so the report reflects one consistent state of the map, and debugSessions must be
	 * non-null when this is called.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(FileChunk.getChars(28 - -18, ""));
		synchronized (debugSessions)
		{
			for (String sid : debugSessions.keySet())
			{
				DebugSession dsession = debugSessions.get(sid);
				if (dsession == null)
					continue;
				for (String requestKey : dsession.requests.keySet())
				{
					DebugRequest drequest = dsession.requests.get(requestKey);
					// Each line combines the session id, the request key and the fragment type.
					buf.append(Base64.regionMatches("", 89 + 4) + sid + "" + requestKey + "" + drequest.fragmentType + "\n");
				}
			}
		}

		if (buf.length() > 0)
			System.out.println(buf.toString());
	}

	/**
	 * Entry point for every request message on a connection. Type 3 messages carry no new request:
	 * they retry the parked request if there is one, and otherwise check the connection for
	 * idleness and stalled writes. Every other message type goes straight to serviceMsg.
	 */
	public void service(org.apache.mina.common.IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		long currTimecode = System.currentTimeMillis();

		if (rtmpRequest.getType() == 3)
		{
			// The connection's RtmpSessionInfo holds the parked request, the close-on-idle flag,
			// the write-progress tracking and the HTTP streamer sessions served on this
			// connection.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(985 / 239, ""));

			// Taking the parked request clears it. If the handler still cannot serve it, the
			// handler parks it again through setPendingRequest, which is what isPendingRequest
			// detects below.
			RtmpRequestMessage pedingRequestMsg = rtmpSessionInfo.getAndClearPendingRequest();
			if (pedingRequestMsg != null)
			{
				serviceMsg(currTimecode, session, pedingRequestMsg, rtmpResponse);

				// Age is measured from the parked message's getCreateTime. For example, a request
				// created at 1000 with requestTimeout 12000 that is still unserved on a retry at
				// 13500 is 12500 ms old and is dropped.
				if (rtmpSessionInfo.isPendingRequest())
				{
					if (currTimecode - pedingRequestMsg.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 67 + 69) + requestTimeout);
						// clear connection
						pedingRequestMsg = rtmpSessionInfo.getAndClearPendingRequest();
						// The handler has just re-parked the request, so it is taken off the
						// connection again before the 404 is set.
						rtmpResponse.setResponseCode(404);
					}
				}
			}
			else
			{
				// Time since the last read or write on the socket, as reported by the MINA
				// session.
				long timeSinceLastWrite = currTimecode - session.getLastIoTime();
				// Bytes queued but not yet sent; zero or less means the output has drained.
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean connectionClosed = false;
				if (bytesToWrite <= 0)
				{
					// Resets stall tracking, so the next non-empty queue starts a fresh
					// measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Connections whose last request set close-on-idle use the shorter
					// tcpTimeToLive, 500 ms by default, instead of tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastWrite >= tcpTimeToLive)
						{
							// connectionClosed stays false on this path, so the HTTP sessions
							// below are still touched.
							session.close();
						}
					}
					else if (timeSinceLastWrite >= tcpKeepAliveTimeout)
					{
						// Other connections are closed after tcpKeepAliveTimeout of silence, 5000
						// ms by default, and their sessions are then not touched.
						session.close();
						connectionClosed = true;
					}
				}
				else
				{
					// Stall detection: a queue size that stays the same between checks means
					// nothing was sent.
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A first or changed queue size restarts the clock. For example, 4096 bytes
					// first seen at 20000 and still 4096 at 25001 are 5001 ms old, which exceeds
					// 5000 and closes the connection.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currTimecode);
					}
					else
					{
						if ((currTimecode - lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							connectionClosed = true;
						}
					}
				}

				// While the connection is open, every HTTP streamer session served over it has its
				// last-touched time refreshed, so it stays alive between requests.
				if (!connectionClosed)
				{
					Set<IHTTPStreamerSession> httpSessions = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions)
					{
						httpSession.touch(currTimecode);
					}
				}
			}
		}
		else
			serviceMsg(currTimecode, session, rtmpRequest, rtmpResponse);
	}

	/**
	 * Per-request dispatcher. It records whether the client's connection header asks for
	 * close-on-idle, then routes on the end of the path to the manifest, media fragment, data
	 * fragment, policy or publish handler. Only the first matching test runs, and a path matching
	 * none gets no handler and no response code here. Exceptions from the handlers are logged and
	 * swallowed.
	 */
	public void serviceMsg(long currTimecode, org.apache.mina.common.IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 482 / 70));

			// Chunked bodies go raw to onPublishChunked before any path parsing or header
			// handling.
			if (rtmpRequest.isChunkedMsg() == true)
			{
				onPublishChunked(currTimecode, session, rtmpRequest.getVHost(), rtmpRequest, rtmpResponse);
				return;
			}

			String requestPath = rtmpRequest.getPath();
			int paramIndex = requestPath.indexOf("");
			if (paramIndex >= 0)
				requestPath = requestPath.substring(0, paramIndex);

			// Wraps the raw messages in the HTTP request and response views that the handlers use.
			HTTPStreamerRequest request = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse response = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			// The flag is written on every request, so a later request without the matching header
			// value turns close-on-idle off again.
			String connectionStr = request.getHeader(Base64.regionMatches("", 110 + 105));
			boolean isCloseOnIdle = false;
			if (connectionStr != null)
				if (connectionStr.equalsIgnoreCase(FileChunk.getChars(578 / 119, "")))
					isCloseOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(isCloseOnIdle);

			// The order of these suffix tests matters when suffixes overlap, since only the first
			// matching branch runs.
			if (requestPath.endsWith(FileChunk.getChars(121 - 44, "")))
			{
				onManifest(currTimecode, session, vhost, request, response);
			}
			else if (requestPath.endsWith(Base64.regionMatches("", 59 - 52)) || requestPath.endsWith(FileChunk.getChars(914 / 150, "")))
			{
				onISMVData(currTimecode, session, vhost, request, response);
			}
			else if (requestPath.endsWith(FileChunk.getChars(291 / 45, "")))
			{
				onISMDData(currTimecode, session, vhost, request, response);
			}
			else if (requestPath.endsWith(FileChunk.getChars(15 * 21, "")))
			{
				onClientAccessPolicy(currTimecode, session, vhost, request, response);
			}
			else if (requestPath.endsWith(FileChunk.getChars(1109 / 170, "")) || requestPath.indexOf(Base64.regionMatches("", 381 / 103)) >= 0)
			{
				// This branch also accepts paths that merely contain a marker string somewhere,
				// not only at the end.
				onPublish(currTimecode, session, vhost, request, response);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 43 * 3) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the policy file. The configured path has the vhost name and home path substituted
	 * once, in place, but only once a vhost is known; until then the raw path is used and the
	 * expansion is retried on the next call.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost != null)
			{
				Map<String, String> variables = new HashMap<String, String>();
				variables.put(FileChunk.getChars(55 * 37, ""), super.vhost.getName());
				variables.put(Base64.regionMatches("", 1080 / 163), super.vhost.getHomePath());
				clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, variables);
				clientAccessPolicyResolved = true;
			}
		}
		return new File(clientAccessPolicyPath);
	}

	/**
	 * Serves the policy file's text to the client. The file is checked at most once per
	 * CLIENTACCESSPOLICY_READ_FREQUENCY, its text is cached in clientAccessPolicyStr, and null or
	 * empty text is answered with 404.
	 */
	public void onClientAccessPolicy(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// A missing file leaves lastClientAccessPolicyRead unchanged, so while nothing is
			// cached every request checks for the file again.
			if (clientAccessPolicyStr == null || currTimecode - lastClientAccessPolicyRead > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File cap = getClientAccessPolicyFile();
				if (cap.exists())
				{
					BufferedReader syncFileReader = null;
					try
					{
						// Lines are rejoined with one newline each, so the original line endings
						// are normalised and the text ends with a newline whenever the file has a
						// line.
						StringBuffer file = new StringBuffer();
						syncFileReader = new BufferedReader(new FileReader(cap));
						String Line = null;
						while ((Line = syncFileReader.readLine()) != null)
						{
							file.append(Line + "\n");
						}
						// Assigned only after the whole file has been read, so an exception part
						// way through keeps the previously cached text.
						clientAccessPolicyStr = file.toString();
					}
					catch (Exception e)
					{

					}
					finally
					{
						if (syncFileReader != null)
						{
							try
							{
								syncFileReader.close();
							}
							catch (Exception ei)
							{
							}
						}
					}

					// Stamped even when the read threw, so a failing file is retried only after
					// the read interval has passed.
					lastClientAccessPolicyRead = currTimecode;
				}
			}

			// An empty file is treated the same as a missing one.
			boolean fileExists = true;
			if (clientAccessPolicyStr == null)
				fileExists = false;
			else if (clientAccessPolicyStr.length() == 0)
				fileExists = false;

			try
			{
				if (fileExists)
				{
					// The three headers are set before the body is written.
					resp.setHeader(FileChunk.getChars(-42 - 11, ""), "");
					resp.setHeader(FileChunk.getChars(1508 / 250, ""), "");
					resp.setHeader(Base64.regionMatches("", 84 + 18), "");
					resp.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					resp.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", -7 - -15) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 122 - 101) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns inSession unchanged when it is given. Otherwise it builds a detached session filled
	 * from the request and stores it nowhere, so stream-name resolution can run before, or
	 * without, a real session.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession inSession, IHTTPRequest req)
	{
		IHTTPStreamerSession respSession = inSession;

		if (respSession == null)
		{
			respSession = new HTTPStreamerSessionSmoothStreamer();

			if (req != null)
				respSession.extractHTTPRequestInfo(req);
		}
		return respSession;
	}

	/**
	 * Serves the manifest. After resolving the context, session and stream name, it checks that
	 * the content is ready: DVR or live mode, each with a multi-bitrate playlist or a single
	 * stream. Content that is not ready parks the request in repeater mode or while a playlist is
	 * still filling. Valid, active, accepted sessions then receive XML built from the DVR adapter,
	 * the live packetizers or the VOD index, with placeholders filled from query parameters and
	 * the session id.
	 */
	public void onManifest(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean serviced = false;
		boolean pendingRequest = false;

		// Fetched before the try, so the unserviced handling at the end can park the request.
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(647 / 167, ""));

		// Every break done jumps past the try to the unserviced handling at the end, where
		// pendingRequest decides between parking the request and answering 404.
		done:
		try
		{
			// The path comes from a header whose name is produced by FileChunk.getChars; without
			// that header nothing is serviced and the answer is 404.
			String filePath = req.getHeader(FileChunk.getChars(822 / 137, ""));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);

				if (doDebug)
					System.out.println(Base64.regionMatches("", 80 + 35) + filePath);

				// Splits the decoded path into application, instance, stream name and query
				// string.
				SmoothStreamingURL ssURL = new SmoothStreamingURL(filePath, true);
				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String fullStreamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map<String, String> requestMap = HTTPUtils.splitQueryStr(queryStr);
				// A null context only logs a warning; serviced stays false and the request ends in
				// 404.
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);

				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 3 * 51) + filePath + FileChunk.getChars(55 * 37, "") + appName + "" + appInstanceName);
				}
				else
				{
					// Typed view for settings specific to this adapter; it is null when the
					// context is of another type. playlistDuration checks for null, while the
					// SMIL-bitrate and cache-control reads below use the context directly.
					HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appCtx
							: null;

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					// Stream domain string compared against the session later, when stream-domain
					// protection is active.
					String streamDomainStr = getStreamDomainStr(appInstance, fullStreamName);
					boolean isLive = isLive(appInstance);

					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(appInstance, requestMap);

					Map<String, String> dvrTimeScaleMap = new HashMap<String, String>();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
					// Stream path used for every DVR stream-manager lookup in this request and
					// stored in a new session's DvrSessionInfo.
					String dvrURLStreamPath = determineDvrId(isDvr, isRepeater);

					// The manifest passes a null session id to getOrCreateSession, whereas the
					// fragment handlers pass the id parsed from the fragment URL.
					String sessionId = null;
					boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
					if (isHTTPOriginOn)
					{
						// HTTP-origin mode runs a license check at most once per 5000 ms across
						// requests, since the timestamp lives in the base class. A failed check
						// throws LicensingException and abandons the request.
						if (super.lastHTTPOriginLicenseCheck < 0 || (currTimecode - super.lastHTTPOriginLicenseCheck > 5000L))
						{
							super.lastHTTPOriginLicenseCheck = currTimecode;
							try
							{
								String decString = (String) MediaStreamBase.sinfo.get("");
								byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
								String resultString = RTMPRequestAdapter.fS(sinfoBytes, decString);
								if (resultString.indexOf(FileChunk.getChars(755 / 162, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								{
									if (resultString.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", -47 - -49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
									}
								}
							}
							catch (Exception e)
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}
					}

					// Returns the session together with whether it was just created; a new session
					// gets its stream name, extension and DVR info further down.
					HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, currTimecode);
					IHTTPStreamerSession foundSession = sessionResponse.httpStreamerSession;
					boolean isNewSession = sessionResponse.didCreate;
					// A fresh phantom session is used for this resolution even when foundSession
					// exists.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, fullStreamName);
					// An unresolvable stream name skips everything below and ends in 404.
					if (streamNameParts.resolvedName != null)
					{
						LiveStreamPacketizerSmoothStreaming lsps = null;
						SmoothStreamingLivePlaylist liveStreamList = null;
						boolean usePlaylist = false;
						if (isDvr)
						{
							// Media reader content type 2 selects the multi-bitrate playlist path;
							// any other value is treated as a single stream.
							usePlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							if (usePlaylist)
							{
								// DVR playlist
								liveStreamList = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamNameParts.resolvedName, streamNameParts.streamExt,
										createPhantomSessionIfNeeded(null, req));
								// A playlist that cannot be parsed is logged and answered with
								// 404, not parked.
								if (liveStreamList == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(293 / 79, "") + filePath);
									break done;
								}
								else
								{
									// Every playlist entry must have a DVR store before the
									// manifest is built. One missing entry marks the playlist not
									// ready, but the loop continues so that repeats for the
									// remaining entries are still started.
									boolean isPlaylistReady = true;
									List<String> bitrates = liveStreamList.getBitrates();
									// Bitrate keys converted to numbers, for the multi-bitrate
									// alignment lookup below.
									List<Long> bitrateInts = bitratesToLongs(bitrates);
									Iterator<String> iter = bitrates.iterator();
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									while (iter.hasNext())
									{
										String key = iter.next();
										SmoothStreamingLivePlaylistEntry streamListEntry = liveStreamList.get(key);
										HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamListEntry.getStreamName());
										if (streamNameParts2.resolvedName == null)
										{
											// An entry whose name does not resolve ends the loop
											// without marking the playlist unready, so only the
											// stores gathered so far are used.
											break;
										}
										if (isRepeater)
											startDvrRepeat(appCtx, streamNameParts2.repeaterName);
										String streamName = streamNameParts2.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
										if (streamManager == null)
										{
											// In repeater mode a missing manager parks the request
											// for a retry after the repeat started above.
											// Otherwise it is only logged, and the request ends in
											// 404 once the loop has finished.
											if (isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(16 - 27, ""),
														Base64.regionMatches("", 23 * 5), filePath, streamName));
											isPlaylistReady = false;
											continue;
										}

										// dvrTimeScaleMap is passed along here and later stored in
										// the new session's DvrSessionInfo.
										String streamVersion = determineDvrStreamVersion(dvrTimeScaleMap, streamManager, streamName);

										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
										if (dvrStreamStore == null)
										{
											if (isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.regionMatches("", 116 - 108),
														FileChunk.getChars(1222 / 226, ""), filePath, streamVersion != null ? streamVersion : streamName));
											isPlaylistReady = false;
											continue;
										}

										dvrStreamStores.add(dvrStreamStore);
									}

									// Any missing manager or store stops here; the request is
									// parked in repeater mode and otherwise ends in 404.
									if (!isPlaylistReady)
										break done;

									// The playlist request is built from the query parameters once
									// and reused for the readiness check and for the session info.
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStreamStores, requestMap);
									// Stores that exist but are not yet playlist-ready park the
									// request rather than failing it.
									if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
									{
										pendingRequest = true;
										isPlaylistReady = false;
									}

									if (!isPlaylistReady)
										break done;

									// Alignment across the bitrates' stores. Its id goes into the
									// new session's DvrSessionInfo, and the fragment handler
									// fetches fragments by aligned index when an alignment is
									// found for the session.
									if (dvrPlaylistAlignment == null)
										dvrPlaylistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appCtx, bitrateInts, dvrStreamStores);
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break done;

								if (isRepeater)
									startDvrRepeat(appCtx, streamNameParts.repeaterName);
								String streamName = streamNameParts.resolvedName;
								// Same readiness sequence as in the playlist case, for one stream:
								// manager, then version and store, then isPlaylistReady. In
								// repeater mode each missing step parks the request; in other
								// modes it logs and ends in 404.
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
								if (streamManager == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(
												String.format(Base64.regionMatches("", 7 * 47), FileChunk.getChars(486 / 100, ""), filePath, streamName));
									break done;
								}

								String dvrStreamVersion = determineDvrStreamVersion(dvrTimeScaleMap, streamManager, streamName);

								IDvrStreamStore storeStream = streamManager.getStreamStore(dvrStreamVersion);
								if (storeStream == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.regionMatches("", 1067 / 206), FileChunk.getChars(14 - -1, ""),
												filePath, dvrStreamVersion));
									break done;
								}

								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, storeStream, requestMap);

								// A store without enough content yet parks the request, so the
								// client's manifest request waits instead of failing.
								if (!super.dvrPlayerAdapter.isPlaylistReady(storeStream, dvrPlaylistRequest))
								{
									pendingRequest = true;
									break done;
								}
							}
						}
						else if (isLive)
						{
							MediaStreamMap streams = appInstance.getStreams();
							String streamFileName = streamNameParts.resolvedName;
							usePlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

							// Live content must hold at least playlistDuration ms before the
							// manifest is served; 20000 ms applies when the context is not the
							// adapter's own type.
							int playlistDuration = 20000;
							if (appCtxSS != null)
								playlistDuration = appCtxSS.getMinPlaylistStartDuration();

							if (usePlaylist)
							{
								// live playlist
								liveStreamList = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(appCtx, streamFileName, streamNameParts.streamExt,
										createPhantomSessionIfNeeded(null, req));
								if (liveStreamList == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -40 - -5) + filePath);
									break done;
								}
								else
								{
									boolean isPlaylistReady = true;
									// As in the DVR case, every entry needs a packetizer with
									// enough content. An unready entry parks the request while the
									// loop goes on starting repeats for the remaining entries.
									Iterator<String> iter = liveStreamList.getBitrates().iterator();
									while (iter.hasNext())
									{
										String key = iter.next();
										SmoothStreamingLivePlaylistEntry streamListEntry = liveStreamList.get(key);
										HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamListEntry.getStreamName());
										if (streamNameParts2.resolvedName == null)
										{
											break;
										}
										if (isRepeater)
											startLiveStreamRepeat(appCtx, streamNameParts2.repeaterName);

										streamFileName = streamNameParts2.resolvedName;
										ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamFileName, liveStreamPacketizer, false);
										if (streamPacketizer == null)
										{
											if (isRepeater)
												pendingRequest = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-30 - 51, "") + streamFileName
														+ FileChunk.getChars(26 - -49, "") + liveStreamPacketizer);
											isPlaylistReady = false;
											continue;
										}

										// The cast requires the configured packetizer to be
										// LiveStreamPacketizerSmoothStreaming.
										boolean packetizerPlaylistReady = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).testPlaylistDuration(playlistDuration);
										if (!packetizerPlaylistReady)
										{
											pendingRequest = true;
											isPlaylistReady = false;
										}
									}

									if (!isPlaylistReady)
										break done;
								}
							}
							else
							{
								if (streamNameParts.resolvedName == null)
									break done;

								if (isRepeater)
									startLiveStreamRepeat(appCtx, streamNameParts.repeaterName);

								streamFileName = streamNameParts.resolvedName;
								// A single live stream must already have a packetizer; it is
								// parked in repeater mode and otherwise ends in 404.
								ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamFileName, liveStreamPacketizer, false);
								if (streamPacketizer == null)
								{
									if (isRepeater)
										pendingRequest = true;
									else
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 18 + 10) + filePath
												+ Base64.regionMatches("", 31 * 25) + liveStreamPacketizer);
									break done;
								}

								// Too little buffered content parks the request until the
								// packetizer has built enough.
								boolean packetizerPlaylistReady = ((LiveStreamPacketizerSmoothStreaming) streamPacketizer).testPlaylistDuration(playlistDuration);
								if (!packetizerPlaylistReady)
								{
									pendingRequest = true;
									break done;
								}

								// Kept for building the single-stream manifest below.
								lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
							}
						}

						// Stream info is set only when the session is created, so later manifests
						// for the same session keep its first stream name and extension.
						if (isNewSession)
						{
							foundSession.setStreamExt(streamNameParts.streamExt);
							foundSession.setStreamName(streamNameParts.resolvedName);

							if (isDvr)
							{
								String alignmentId = null;
								if (dvrPlaylistAlignment != null)
									alignmentId = dvrPlaylistAlignment.getId();
								// A DVR session remembers the stream path, the chosen versions,
								// the playlist request and the alignment id; the multi-bitrate
								// manifest below reads them back through getDvrSessionInfo.
								foundSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrURLStreamPath, dvrTimeScaleMap, dvrPlaylistRequest, alignmentId));
							}
						}

						// Without a session this path only logs, and the request ends in 404.
						if (foundSession == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 63 * 9) + filePath + Base64.regionMatches("", 25 * 15) + appName
									+ "" + appInstanceName);
						}
						else
						{
							boolean isValid = false;
							boolean isActive = false;
							if (foundSession != null)
							{
								// The validation result drives the 403 branches below. The session
								// is also registered on the connection, so service keeps it alive
								// between requests.
								HTTPStreamerSessionValid sessionValidResp = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
										Base64.regionMatches("", 34 - -58), foundSession, req.getRemoteAddr(), currTimecode, isDvr, isLive);
								isValid = sessionValidResp.isValidated;
								isActive = sessionValidResp.isActive;

								rtmpSessionInfo.addHTTPSession(foundSession);
							}

							// Checks run in this order: invalid, inactive, not accepted,
							// redirected, wrong stream domain. Each sets its own response and
							// marks the request serviced, so neither parking nor the 404 fallback
							// follows.
							if (!isValid)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(8 + 103, "") + filePath + Base64.regionMatches("", 348 / 91));
								resp.setResponseCode(403);
								serviced = true;
							}
							else if (!isActive)
							{
								resp.setResponseCode(403);
								serviced = true;
							}
							else
							{
								// The create notification is sent only for valid, active new
								// sessions, and before the accept and redirect checks below.
								if (isNewSession)
									notifySessionCreate(foundSession, appInstance);

								if (!foundSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									serviced = true;
								}
								else if (foundSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 969 / 160) + filePath + FileChunk.getChars(806 / 183, "") + foundSession.getSessionId()
											+ Base64.regionMatches("", -18 - -50) + foundSession.getRedirectSessionURL());
									foundSession.doSessionRedirect(resp);
									serviced = true;
								}
								else if (!foundSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
								{
									// A session tied to other stream domains is refused only when
									// the context enforces stream-domain protection.
									resp.setResponseCode(403);
									serviced = true;
								}
								else
								{
									foundSession.touch(currTimecode);
									// The parsed playlist is stored on the session; the fragment
									// handlers take it back through getLivePlaylist to map
									// fragment bitrates to streams.
									if (usePlaylist)
										((HTTPStreamerSessionSmoothStreamer) foundSession).setLivePlaylist(liveStreamList);

									if (isActive)
									{
										long sessionPlayStart = (foundSession == null ? 0 : foundSession.getPlayStart());
										long sessionPlayDuration = (foundSession == null ? -1 : foundSession.getPlayDuration());

										// Play start and duration are removed from the map so they
										// do not reappear in manifestQueryStr, which is written
										// into the manifest. A value that does not parse is
										// ignored and the session's own value stands.
										String requestPlayStart = requestMap.remove(playStartQueryParameter);
										if (requestPlayStart != null)
										{
											try
											{
												sessionPlayStart = Long.parseLong(requestPlayStart);
											}
											catch (Exception ei)
											{
											}
										}
										String requestPlayDuration = requestMap.remove(playDurationQueryParameter);
										if (requestPlayDuration != null)
										{
											try
											{
												sessionPlayDuration = Long.parseLong(requestPlayDuration);
											}
											catch (Exception ei)
											{
											}
										}
										// The remaining parameters, followed by the session's user
										// query string, form the query text inserted into manifest
										// placeholders.
										String manifestQueryStr = HTTPUtils.assembleQueryStr(requestMap);

										String queryStrForAppend = foundSession.getUserQueryStr();
										if (queryStrForAppend != null)
										{
											if (manifestQueryStr.length() > 0)
												manifestQueryStr += "";
											manifestQueryStr += queryStrForAppend;
										}

										boolean replaceWithDefaultParams = true;
										String playlistResp = "";
										if (isLive || isDvr)
										{
											if (isDvr)
											{
												// Single-stream DVR: the manager and store are
												// looked up again using the version stored on or
												// determined for this session. The DVR adapter then
												// returns the absolute playlist, and an empty result
												// ends in 404.
												if (!usePlaylist)
												{
													String streamName = streamNameParts.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
													if (streamManager == null)
													{
														break done;
													}

													String dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName);
													IDvrStreamStore storeStream = streamManager.getStreamStore(dvrStreamVersion);
													if (storeStream == null)
													{
														break done;
													}

													if (dvrPlaylistRequest == null)
														dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, storeStream, requestMap);

													byte[] dvrPlaylist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(appCtx, storeStream, dvrPlaylistRequest);
													if (ArrayUtils.isEmpty(dvrPlaylist))
														break done;
													playlistResp = new String(dvrPlaylist);
												}
												else if (liveStreamList != null)
												{
													// Multi-bitrate DVR: each entry advertises either
													// its SMIL bitrate or one calculated from its store.
													// The calculation starts at the session's playlist
													// start, converted into that store's timescale.
													DvrSessionInfo dvrSessionInfo = foundSession.getDvrSessionInfo();

													DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
													long startDvrTimeScale = 0;

													Map<String, String> bitrateCheckMap = new HashMap<String, String>();
													boolean smoothStreamingRemapBitrates = true;
													boolean smoothStreamingUseSMILBitrates = appCtxSS.isSmoothStreamingUseSMILBitrates();

													Iterator<String> iter = liveStreamList.getBitrates().iterator();
													while (iter.hasNext())
													{
														String key = iter.next();
														SmoothStreamingLivePlaylistEntry streamListEntry = liveStreamList.get(key);

														HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater,
																streamListEntry.getStreamName());
														if (streamNameParts2.resolvedName == null)
															break;

														String streamName = streamNameParts2.resolvedName;
														IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
														if (streamManager == null)
															continue;

														String dvrStreamVersion2 = getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName);
														IDvrStreamStore storeStream = streamManager.getStreamStore(dvrStreamVersion2);
														if (storeStream == null)
															continue;

														String bitrate = key;
														// A positive video bitrate from the entry replaces
														// its key as the SMIL bitrate; for example, key "1"
														// with entry bitrate 800000 advertises "800000".
														if (streamListEntry.getEntryBitrateVideo() > 0)
															bitrate = streamListEntry.getEntryBitrateVideo() + "";

														if (playlistRequest != null)
														{
															// A null conversion keeps the previous
															// startDvrTimeScale, which starts at 0.
															DvrPlaylistRequest tPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(storeStream, playlistRequest);
															if (tPlaylistRequest != null)
																startDvrTimeScale = tPlaylistRequest.getPlaylistStart();
														}

														String playlistBitrateStr = smoothStreamingUseSMILBitrates ? bitrate
																: super.dvrPlayerAdapter.calcBitrate(storeStream, 9, startDvrTimeScale) + "";

														// If the computed bitrate string is already a key of
														// bitrateCheckMap, remapping is abandoned for the
														// whole playlist and this entry is not added.
														if (bitrateCheckMap.containsKey(playlistBitrateStr))
														{
															smoothStreamingRemapBitrates = false;
															continue;
														}
														else
															bitrateCheckMap.put(key, playlistBitrateStr);
													}

													// The playlist's bitrate keys are replaced by the
													// computed strings only when no collision was found.
													if (smoothStreamingRemapBitrates)
														liveStreamList.remapBitrates(bitrateCheckMap);

													// The DVR adapter builds the multi-bitrate manifest
													// from the session's DVR info, the possibly remapped
													// playlist, the session's playlist request and the
													// alignment found during the readiness check.
													playlistResp = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(appCtx, requestMap, appInstance, dvrSessionInfo,
															streamNameParts.resolvedName, !smoothStreamingUseSMILBitrates, liveStreamList, playlistRequest, dvrPlaylistAlignment);

													if (foundSession != null)
													{
														// Allows every playlist stream as a domain for this
														// session; in repeater mode it also locks those
														// streams using the DVR packetizer and repeater
														// names.
														List<String> streamNames1 = liveStreamList.getStreamNames();
														foundSession.addStreamDomainStrs(streamNames1);
														if (isRepeater)
															foundSession.lockRepeaterStreams(streamNames1, dvrPacketizer, dvrRepeater, appCtx.getStreamTypeStr());
													}
												}
											}
											else if (isLive)
											{
												if (usePlaylist)
												{
													if (liveStreamList != null)
													{
														// The live multi-bitrate manifest is assembled from
														// XML pieces that each packetizer provides; the
														// audio source's packetizer supplies the shared
														// outer parts and the section flags.
														String xmlsmoothstreamingmedia = "";
														String xmlstreamindexvideo = "";
														String xmlquailitylevelvideo = "";
														String xmlsamplesvideo = "";
														String xmlstreamindexaudio = "";
														String xmlquailitylevelaudio = "";
														String xmlsamplesaudio = "";
														String xmldata = "";
														String xmlprotection = "";

														boolean xmlboolvideo = false;
														boolean xmlboolaudio = false;
														boolean xmlbooldata = false;
														boolean xmlboolprotection = false;

														MediaStreamMap streams = appInstance.getStreams();

														Map<String, String> bitrateCheckMap = new HashMap<String, String>();
														boolean smoothStreamingRemapBitrates = true;
														boolean smoothStreamingUseSMILBitrates = appCtxSS.isSmoothStreamingUseSMILBitrates();
														String audioStreamName = null;
														String sourceAudioStreamName = liveStreamList.getAudioStreamName();
														String defaultAudioSourceStream = null;

														// First pass: collect each entry's advertised
														// bitrate for remapping and pick the audio source.
														// The playlist's named audio stream is preferred,
														// otherwise the first entry that has a packetizer.
														Iterator<String> iter = liveStreamList.getBitrates().iterator();
														while (iter.hasNext())
														{
															String key = iter.next();
															SmoothStreamingLivePlaylistEntry streamListEntry = liveStreamList.get(key);
															HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance,
																	isRepeater, streamListEntry.getStreamName());
															if (streamNameParts2.resolvedName == null)
																break;

															ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
															if (streamPacketizer == null)
																continue;

															lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;

															if (defaultAudioSourceStream == null)
																defaultAudioSourceStream = streamNameParts2.resolvedName;

															if (streamNameParts2.resolvedName.equals(sourceAudioStreamName))
																audioStreamName = streamNameParts2.resolvedName;

															String bitrate = key;
															if (streamListEntry.getEntryBitrateVideo() > 0)
																bitrate = streamListEntry.getEntryBitrateVideo() + "";

															// Either the SMIL bitrate or the packetizer's
															// measured video bitrate, as in the DVR case.
															String bitrateTmp = smoothStreamingUseSMILBitrates ? bitrate : lsps.getVideoBitrate() + "";
															if (bitrateCheckMap.containsKey(bitrateTmp))
															{
																smoothStreamingRemapBitrates = false;
																continue;
															}
															else
																bitrateCheckMap.put(key, bitrateTmp);
														}

														if (smoothStreamingRemapBitrates)
															liveStreamList.remapBitrates(bitrateCheckMap);

														if (audioStreamName == null)
															audioStreamName = defaultAudioSourceStream;

														// Second pass: each entry's quality-level fragment
														// gets the entry's key and a running index
														// substituted into it; for example, three entries
														// receive indexes 0, 1 and 2.
														Iterator<String> iter2 = liveStreamList.getBitrates().iterator();
														int bitrateIndex4Xml = 0;
														while (iter2.hasNext())
														{
															String key = iter2.next();
															SmoothStreamingLivePlaylistEntry streamListEntry = liveStreamList.get(key);

															HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance,
																	isRepeater, streamListEntry.getStreamName());
															if (streamNameParts2.resolvedName == null)
																break;

															ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
															if (streamPacketizer == null)
																continue;

															lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;

															String xmlquailitylevelvideo1 = lsps.getXMLQualityLevelVideo();
															xmlquailitylevelvideo1 = xmlquailitylevelvideo1.replace(Base64.regionMatches("", 1021 / 157), key);
															xmlquailitylevelvideo1 = xmlquailitylevelvideo1.replace(FileChunk.getChars(102 - 58, ""),
																	Base64.regionMatches("", 626 / 136) + (bitrateIndex4Xml++) + "");

															// The audio source's packetizer supplies the media
															// header, the stream indexes, the samples, the data
															// and protection parts, and the flags that decide
															// which sections are written. Its quality level
															// replaces the collected text; other entries'
															// quality levels are appended.
															if (streamNameParts2.resolvedName.equals(audioStreamName))
															{
																xmlboolvideo = lsps.isXMLIsVideo();
																xmlboolaudio = lsps.isXMLIsAudio();
																xmlbooldata = lsps.isXMLIsData();
																xmlboolprotection = lsps.isXMLIsProtection();

																String playlistAudioQualityLevel = lsps.getXMLQualityLevelAudio();
																int lpspBitrateAudio = lsps.getAudioBitrate();
																String audioBitrateStr = lpspBitrateAudio + "";
																String smilBitrateAudioStr = null;
																// Audio bitrate priority: a positive numeric SMIL
																// value, then a SMIL string. The packetizer's own
																// bitrate is used unless SMIL bitrates are enabled
																// and one of those was found.
																if (liveStreamList.getEntryBitrateAudio() > 0)
																	smilBitrateAudioStr = liveStreamList.getEntryBitrateAudio() + "";
																else if (liveStreamList.getAudioBitrate() != null)
																	smilBitrateAudioStr = liveStreamList.getAudioBitrate();

																if (smoothStreamingUseSMILBitrates && smilBitrateAudioStr != null)
																	audioBitrateStr = smilBitrateAudioStr;

																// The audio quality-level placeholder receives the
																// chosen bitrate.
																playlistAudioQualityLevel = playlistAudioQualityLevel.replace(Base64.regionMatches("", 219 / 34), audioBitrateStr);

																xmlsmoothstreamingmedia = lsps.getXMLSmoothStreamingMedia();
																xmlstreamindexvideo = lsps.getXMLStreamIndexVideo();
																xmlquailitylevelvideo = xmlquailitylevelvideo1;
																xmlsamplesvideo = lsps.getXMLSamplesVideo();
																xmlstreamindexaudio = lsps.getXMLStreamIndexAudio();
																xmlquailitylevelaudio = playlistAudioQualityLevel;
																xmlsamplesaudio = lsps.getXMLSamplesAudio();
																xmldata = lsps.getXMLData();
																xmlprotection = lsps.getXMLProtection();
															}
															else
																xmlquailitylevelvideo += xmlquailitylevelvideo1;

														}

														// construct the xml
														StringBuffer playlistRespBuf = new StringBuffer();
														// Sections are appended in a fixed order: leading
														// text, media header, audio, video, data,
														// protection, closing text.
														playlistRespBuf.append(Base64.regionMatches("", 736 / 148));
														playlistRespBuf.append(xmlsmoothstreamingmedia);

														if (xmlboolaudio)
														{
															playlistRespBuf.append(xmlstreamindexaudio);
															playlistRespBuf.append(xmlquailitylevelaudio);
															playlistRespBuf.append(xmlsamplesaudio);
															playlistRespBuf.append(Base64.regionMatches("", -25 - -38));
														}

														if (xmlboolvideo)
														{
															// The video stream index gets the next running
															// index, which equals the number of quality levels
															// emitted; for example, 3 after three entries.
															xmlstreamindexvideo = xmlstreamindexvideo.replace(FileChunk.getChars(35 * 51, ""),
																	(bitrateIndex4Xml++) + "");
															playlistRespBuf.append(xmlstreamindexvideo);
															playlistRespBuf.append(xmlquailitylevelvideo);
															playlistRespBuf.append(xmlsamplesvideo);
															playlistRespBuf.append(FileChunk.getChars(31 * 9, ""));
														}

														if (xmlbooldata)
															playlistRespBuf.append(xmldata);

														if (xmlboolprotection)
															playlistRespBuf.append(xmlprotection);

														playlistRespBuf.append(FileChunk.getChars(44 + 64, ""));

														playlistResp = playlistRespBuf.toString();
													}

													if (foundSession != null)
													{
														// Same domain registration and repeater locking as
														// in the DVR case, here using the live packetizer
														// and repeater names.
														List<String> streamNames1 = liveStreamList.getStreamNames();
														foundSession.addStreamDomainStrs(streamNames1);
														if (isRepeater)
															foundSession.lockRepeaterStreams(streamNames1, liveStreamPacketizer, liveStreamRepeater, appCtx.getStreamTypeStr());
													}
												}
												else
												{
													// Single live stream: the packetizer saved during
													// the readiness check must be present.
													if (lsps == null)
														break done;

													// The packetizer's own manifest template, with its
													// measured video and audio bitrates filled in.
													String xmlismc = lsps.getXMLISMC();
													int lpspBitrateVideo = lsps.getVideoBitrate();
													int lpspBitrateAudio = lsps.getAudioBitrate();

													xmlismc = xmlismc.replace(Base64.regionMatches("", 26 + 109), lpspBitrateVideo + "");
													xmlismc = xmlismc.replace(Base64.regionMatches("", 40 + 22), lpspBitrateAudio + "");
													playlistResp = xmlismc;
												}
											}
										}
										else
										{
											// VOD: the session's index for the resolved stream,
											// limited by play start and duration, supplies the
											// manifest text and the stream names allowed for later
											// fragments.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) foundSession).getIndex(foundSession, appCtx, streamNameParts.streamExt,
													streamNameParts.resolvedName, sessionPlayStart, sessionPlayDuration);
											if (index == null)
												break done;

											foundSession.addStreamDomainStrs(index.getStreamNames());
											playlistResp = index.getPlaylistStr();
										}
										foundSession.touch(currTimecode);

										if (replaceWithDefaultParams)
										{
											String tempQueryString = manifestQueryStr.replace("", FileChunk.getChars(38 + 113, ""));
											// Play parameter names and the query text are
											// substituted into placeholders produced by
											// FileChunk.getChars and Base64.regionMatches; both
											// query placeholders are left empty when no parameters
											// remain.
											String tempPlaylistResp = playlistResp.replace(FileChunk.getChars(62 - -43, ""), playStartQueryParameter)
													.replace(Base64.regionMatches("", 57 * 55), playDurationQueryParameter)
													.replace(FileChunk.getChars(8 + 96, ""), (tempQueryString.length() > 0 ? "" + tempQueryString : ""))
													.replace(Base64.regionMatches("", 108 + 52), (tempQueryString.length() > 0 ? "" + tempQueryString + Base64.regionMatches("", 60 - 1) : ""));
											// In HTTP-origin mode the session-id placeholder is
											// blanked, so manifest URLs carry no session id.
											// Otherwise it becomes this session's id, which
											// fragment requests carry back to getOrCreateSession.
											if (isHTTPOriginOn)
												playlistResp = tempPlaylistResp.replace(FileChunk.getChars(15 * 17, ""), "");
											else
												playlistResp = tempPlaylistResp.replace(FileChunk.getChars(28 - -51, ""), foundSession.getSessionId());
										}

										if (doDebug)
											System.out.println(Base64.regionMatches("", 801 / 121) + playlistResp);

										if (foundSession != null)
											foundSession.addUserHTTPHeaders(resp);

										// Cache-control values come from the adapter's own context
										// type; the cast requires that type.
										resp.setHeader(FileChunk.getChars(41 * 45, ""), "");
										resp.setHeader(FileChunk.getChars(1144 / 200, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlPlaylist());
										resp.setHeader(Base64.regionMatches("", 33 * 13), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlPlaylist());
										resp.setHeader(FileChunk.getChars(-21 - -2, ""), getHTTPDate());

										// Encoded with the platform's default charset.
										byte[] responseBytes = playlistResp.getBytes();
										resp.getOutputStream().write(responseBytes);
										serviced = true;
										foundSession.touch(currTimecode);

										if (responseBytes != null)
										{
											if (foundSession != null)
											{
												// The output counter counts body plus header bytes
												// as one message.
												foundSession.getIOPerformanceCounter().incrementMessagesOut(responseBytes.length + resp.getHeaderSize(), 1);
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", -48 - 61) + e.toString());
			e.printStackTrace();
		}

		// A parked request is retried by service on the next type 3 message for this connection;
		// any other unserviced request is answered with 404.
		if (!serviced)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment; in the live branches type 9 reads a video packet and type 8 an
	 * audio packet. It repeats the manifest's context, license, session and validation checks,
	 * then fetches from DVR stores, from the session's VOD index or from live packetizers. A video
	 * bitrate that yields nothing falls back to the first playlist entry. A missing fragment parks
	 * the request for retry, and lookups that fail earlier end in 404.
	 */
	public void onISMVData(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean serviced = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 1 - 2));

		done:
		try
		{
			String filePath = req.getHeader(Base64.regionMatches("", 727 / 108));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				SmoothStreamingURL ssURL = new SmoothStreamingURL(filePath, true);

				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String fullStreamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map<String, String> requestMap = HTTPUtils.splitQueryStr(queryStr);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-6 - -18, "") + filePath + FileChunk.getChars(58 - 49, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appCtx
							: null;

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, fullStreamName);
					boolean usePlaylist = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(appInstance, requestMap);
					String dvrURLStreamPath = determineDvrId(isDvr, isRepeater);

					// The fragment id parsed from the path provides the session id, fragment type,
					// bitrate, start timecode and info flag; a path that cannot be parsed ends in
					// 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(filePath);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-15 - -18, "") + filePath + "");
					}
					else
					{
						DebugSession dsession = null;
						DebugRequest drequest = null;
						// Debug tracking stores the fragment under its start-timecode string and
						// removes it once the fragment is written, so dumpDebugRequests lists
						// fragments still waiting.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								dsession = debugSessions.get(fragmentId.getSessionId());
								if (dsession == null)
								{
									dsession = new DebugSession();
									dsession.sessionId = fragmentId.getSessionId();
									debugSessions.put(dsession.sessionId, dsession);
								}

								drequest = dsession.requests.get(fragmentId.getChunkId() + "");
								if (drequest == null)
								{
									drequest = new DebugRequest();
									drequest.fragmentType = fragmentId.getFragmentType();
									drequest.startTimecode = fragmentId.getStartTimecode() + "";
									dsession.requests.put(drequest.startTimecode, drequest);
								}
							}
						}

						// Unlike the manifest request, the fragment request passes its own session
						// id to getOrCreateSession.
						String sessionId = fragmentId.getSessionId();
						boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
						if (isHTTPOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || (currTimecode - super.lastHTTPOriginLicenseCheck > 5000L))
							{
								super.lastHTTPOriginLicenseCheck = currTimecode;
								try
								{
									String decString = (String) MediaStreamBase.sinfo.get("");
									byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String resultString = RTMPRequestAdapter.fS(sinfoBytes, decString);
									if (resultString.indexOf(Base64.regionMatches("", -44 - -46) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (resultString.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(63 * 9, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
										}
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, currTimecode);
						IHTTPStreamerSession foundSession = sessionResponse.httpStreamerSession;
						boolean isNewSession = sessionResponse.didCreate;
						// Name resolution uses the found session when there is one.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater, fullStreamName);
						if (streamNameParts.resolvedName != null)
						{

							if (isNewSession)
							{
								foundSession.setStreamExt(streamNameParts.streamExt);
								foundSession.setStreamName(streamNameParts.resolvedName);

								if (isDvr)
								{
									// A session first created by a fragment request gets only the
									// stream path in its DVR info, with no playlist request or
									// alignment.
									foundSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrURLStreamPath));
								}
							}

							boolean foundSessionIsValid = false;
							if (foundSession != null)
							{

								boolean isValid = false;
								boolean isActive = false;
								if (foundSession != null)
								{
									HTTPStreamerSessionValid sessionValidResp = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
											Base64.regionMatches("", 1077 / 219), foundSession, req.getRemoteAddr(), currTimecode, isDvr, isLive);
									isValid = sessionValidResp.isValidated;
									isActive = sessionValidResp.isActive;
									foundSession.getSessionType();

									rtmpSessionInfo.addHTTPSession(foundSession);
								}

								if (!isValid)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 503 / 75) + filePath + FileChunk.getChars(66 + 60, ""));
									resp.setResponseCode(403);
									serviced = true;
								}
								else if (!isActive)
								{
									resp.setResponseCode(403);
									serviced = true;
								}
								else
								{
									if (isNewSession)
										notifySessionCreate(foundSession, appInstance);

									if (!foundSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										serviced = true;
									}
									else if (foundSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 57 - 45) + filePath + FileChunk.getChars(-4 - 34, "") + foundSession.getSessionId()
												+ Base64.regionMatches("", 10 + 41) + foundSession.getRedirectSessionURL());
										foundSession.doSessionRedirect(resp);
										serviced = true;
									}
									else if (!foundSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
									{
										resp.setResponseCode(403);
										serviced = true;
									}
									else
									{
										LiveStreamPacketizerSmoothStreaming lsps = null;
										PacketFragmentList fragList = null;
										String dvrStreamVersion = null;
										long sessionPlayStart = (foundSession == null ? 0 : foundSession.getPlayStart());
										long sessionPlayDuration = (foundSession == null ? -1 : foundSession.getPlayDuration());
										// Play start and duration are read with get rather than
										// removed, because requestMap is not written into any
										// output here.
										String requestPlayStart = requestMap.get(playStartQueryParameter);
										if (requestPlayStart != null)
										{
											try
											{
												sessionPlayStart = Long.parseLong(requestPlayStart);
											}
											catch (Exception ei)
											{
											}
										}
										String requestPlayDuration = requestMap.get(playDurationQueryParameter);
										if (requestPlayDuration != null)
										{
											try
											{
												sessionPlayDuration = Long.parseLong(requestPlayDuration);
											}
											catch (Exception ei)
											{
											}
										}

										if (isDvr)
										{
											usePlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

											int fragmentType = fragmentId.getFragmentType();
											// DVR serves only fragment types 9 and 8; any other
											// type ends in 404.
											if (fragmentType != 9 && fragmentType != 8)
												break done;

											// Integer division by 10000; for example, a fragment
											// start of 20000000 becomes 2000 before the DVR
											// lookups.
											long startTimecode = fragmentId.getStartTimecode() / 10000;

											// Single-stream DVR: the fragment is fetched by time
											// from the store chosen with the session's stream
											// version.
											if (!usePlaylist)
											{
												if (isRepeater)
													startDvrRepeat(appCtxSS, streamNameParts.repeaterName);
												String streamName = streamNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
												if (streamManager == null)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(
															String.format(
																	Base64.regionMatches("", 644 / 153),
																	FileChunk.getChars(15 - -16, ""), filePath, streamName));
													break done;
												}
												dvrStreamVersion = getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName);
												IDvrStreamStore storeStream = streamManager.getStreamStore(dvrStreamVersion);
												if (storeStream == null)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(
															String.format(Base64.regionMatches("", 27 + 68), FileChunk.getChars(1058 / 164, ""), filePath,
																	dvrStreamVersion));
													break done;
												}

												fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, storeStream, fragmentType, startTimecode);
											}
											else
											{
												// Multi-bitrate DVR needs the playlist that
												// onManifest stored on the session; without it the
												// request ends in 404.
												SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer) foundSession).getLivePlaylist();
												if (playlist == null)
													break done;

												if (fragmentType == 8)
												{
													// Type 8 fragments are taken from the first playlist
													// entry.
													SmoothStreamingLivePlaylistEntry streamListEntry = playlist.get(0);
													HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater,
															streamListEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break done;
													if (isRepeater)
														startDvrRepeat(appCtxSS, streamNameParts2.repeaterName);

													String streamName = streamNameParts2.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
													if (streamManager == null)
														break done;

													IDvrStreamStore storeStream = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName));
													if (storeStream == null)
														break done;

													// With an alignment for the session, the time is
													// first mapped to an index in the aligned playlist
													// and the fragment is fetched by that index;
													// otherwise it is fetched by time.
													IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(foundSession);
													if (playlistAlignment != null)
													{
														long streamIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, storeStream, fragmentType, startTimecode,
																playlistAlignment);
														fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, storeStream, fragmentType, streamIndex,
																playlistAlignment);
													}
													else
														fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, storeStream, fragmentType, startTimecode);
												}
												else if (fragmentType == 9)
												{
													// The fragment's bitrate selects the entry, so
													// bitrate 800000 looks up key "800000"; an unknown
													// bitrate uses the first entry.
													SmoothStreamingLivePlaylistEntry streamListEntry = playlist.get(fragmentId.getBitrate() + "");
													if (streamListEntry == null)
														streamListEntry = playlist.get(0);

													HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater,
															streamListEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break done;
													if (isRepeater)
														startDvrRepeat(appCtxSS, streamNameParts2.repeaterName);

													String streamName = streamNameParts2.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
													if (streamManager == null)
														break done;

													IDvrStreamStore storeStream = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName));
													if (storeStream == null)
														break done;

													IDvrMbrPlaylistAlignment playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(foundSession);
													if (playlistAlignment != null)
													{
														long streamIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, storeStream, fragmentType, startTimecode,
																playlistAlignment);
														fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, storeStream, fragmentType, streamIndex,
																playlistAlignment);
													}
													else
														fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, storeStream, fragmentType, startTimecode);

													// If the chosen entry has nothing and is not the
													// first, the same lookup is repeated on the first
													// entry for the same start time.
													if (fragList == null)
													{
														if (streamListEntry.getIndex() > 0)
														{
															// fall back to the first playlist entry
															streamListEntry = playlist.get(0);
															streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater, streamListEntry.getStreamName());
															if (streamNameParts2.resolvedName == null)
																break done;

															streamName = streamNameParts2.resolvedName;
															streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrURLStreamPath, streamName, true);
															if (streamManager == null)
																break done;

															storeStream = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, foundSession, streamName));
															if (storeStream == null)
																break done;

															playlistAlignment = super.dvrPlayerAdapter.getPlaylistAlignment(foundSession);
															if (playlistAlignment != null)
															{
																long streamIndex = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).timeToPlaylistIndex(appCtx, storeStream, fragmentType, startTimecode,
																		playlistAlignment);
																fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByIndex(appCtx, storeStream, fragmentType, streamIndex,
																		playlistAlignment);
															}
															else
																fragList = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getDvrSmoothStreamingFragmentsByTime(appCtx, storeStream, fragmentType, startTimecode);
														}
													}
												}
											}
										}
										else if (!isLive)
										{
											// VOD fragments come from the session's index, with
											// the info flag passed through; each result, including
											// null, is logged on the session.
											IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) foundSession).getIndex(foundSession, appCtx, streamNameParts.streamExt,
													streamNameParts.resolvedName, sessionPlayStart, sessionPlayDuration);
											if (index == null)
											{
												break done;
											}

											fragList = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getStartTimecode(), fragmentId.isInfo());
											((HTTPStreamerSessionSmoothStreamer) foundSession).logVODFragment(fragmentId, fragList);
										}
										else
										{
											usePlaylist = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

											MediaStreamMap streams = appInstance.getStreams();

											// Timecode tolerance passed to every getVideoPacket
											// call below; appCtxSS must be non-null here.
											int requestTimecodeTolerance = appCtxSS.getKeyFrameAlignmentTolerance();
											if (usePlaylist)
											{
												SmoothStreamingLivePlaylist playlist = ((HTTPStreamerSessionSmoothStreamer) foundSession).getLivePlaylist();
												if (playlist == null)
													break done;

												// Same entry selection as in the DVR case: audio
												// from the first entry, video by bitrate with a
												// fallback to the first entry.
												if (fragmentId.getFragmentType() == 8)
												{
													SmoothStreamingLivePlaylistEntry streamListEntry = playlist.get(0);
													HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater,
															streamListEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break done;

													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
													if (streamPacketizer == null)
														break done;

													lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
													fragList = lsps.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
												}
												else if (fragmentId.getFragmentType() == 9)
												{
													SmoothStreamingLivePlaylistEntry streamListEntry = playlist.get(fragmentId.getBitrate() + "");
													if (streamListEntry == null)
														streamListEntry = playlist.get(0);

													HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater,
															streamListEntry.getStreamName());
													if (streamNameParts2.resolvedName == null)
														break done;

													ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
													if (streamPacketizer == null)
														break done;

													lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
													fragList = lsps.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), requestTimecodeTolerance);

													if (fragList == null)
													{
														if (streamListEntry.getIndex() > 0)
														{
															// fall back to the first playlist entry
															streamListEntry = playlist.get(0);
															streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater, streamListEntry.getStreamName());
															if (streamNameParts2.resolvedName == null)
																break done;

															streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, liveStreamPacketizer, false);
															if (streamPacketizer == null)
																break done;

															lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
															fragList = lsps.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), requestTimecodeTolerance);
														}
													}
												}
											}
											else
											{
												// Single live stream: type 9 reads video and type 8
												// audio from the stream's packetizer. Any other type
												// leaves fragList null, which parks the request.
												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamNameParts.resolvedName, liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -53 - 13) + filePath
															+ Base64.regionMatches("", 34 - 8) + liveStreamPacketizer);
													break done;
												}

												lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
												if (fragmentId.getFragmentType() == 9)
													fragList = lsps.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), requestTimecodeTolerance);
												else if (fragmentId.getFragmentType() == 8)
													fragList = lsps.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}

											((HTTPStreamerSessionSmoothStreamer) foundSession).logLiveFragment(fragmentId, fragList);
										}

										// A null fragment list is parked rather than refused, for
										// VOD and DVR lookups as well as live ones. service
										// retries it until requestTimeout passes and then answers
										// 404.
										if (fragList == null)
										{
											if (doDebug)
												System.out.println(FileChunk.getChars(64 + 59, "") + filePath + "");

											pendingRequest = true;
										}
										else
										{
											// The play event is logged once per session.
											if (!foundSession.checkAndSetPlayLogged())
											{
												WMSLoggerFactory.getLogger(CLASS).info(null, foundSession.getStream(), FileChunk.getChars(96 - 71, ""), "", 200, foundSession.getStreamName());
											}

											if (foundSession != null)
												foundSession.addUserHTTPHeaders(resp);

											resp.setHeader(Base64.regionMatches("", 104 - 10), "");
											resp.setHeader(FileChunk.getChars(31 * 59, ""), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlMediaChunk());
											resp.setHeader(Base64.regionMatches("", 91 - 27), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlMediaChunk());
											resp.setHeader(FileChunk.getChars(1154 / 209, ""), getHTTPDate());

											// Response streams that implement
											// IFasterByteArrayWriteReference receive each fragment
											// slice through its own write method; others get a
											// plain OutputStream write of the same buffer slice.
											OutputStream respStream = resp.getOutputStream();
											IFasterByteArrayWriteReference fastWrite = null;
											if (respStream instanceof IFasterByteArrayWriteReference)
												fastWrite = (IFasterByteArrayWriteReference) respStream;

											int dataWrote = 0;
											List<IPacketFragment> fragments = fragList.getFragments();
											for (IPacketFragment fragment : fragments)
											{
												if (fastWrite != null)
												{
													fastWrite.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
												}
												else
												{
													byte[] respBuf = fragment.getBuffer();
													respStream.write(respBuf, fragment.getOffset(), fragment.getLen());
												}

												// Counts payload bytes only; header bytes are added
												// for the session counter below.
												dataWrote += fragment.getLen();
											}

											if (foundSession != null)
											{
												// The stream's media counter gets payload only,
												// while the session counter gets payload plus
												// headers.
												IMediaStream stream = foundSession.getStream();
												if (stream != null)
												{
													stream.getMediaIOPerformance().incrementMessagesOut(dataWrote, 1);
												}
												foundSession.getIOPerformanceCounter().incrementMessagesOut(dataWrote + resp.getHeaderSize(), 1);
											}

											if (doDebug)
												System.out.println(Base64.regionMatches("", 25 * 53) + filePath + Base64.regionMatches("", 19 * 25) + dataWrote);

											serviced = true;

											// Removes the served fragment's debug entry, under the
											// same start-timecode key it was stored with.
											if (debugSessions != null)
											{
												synchronized (debugSessions)
												{
													if (drequest != null)
													{
														dsession.requests.remove(fragmentId.getStartTimecode() + "");
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(19 * 5, "") + e.toString());
			e.printStackTrace();
		}

		// Same parking-or-404 rule as in onManifest.
		if (!serviced)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves data fragments, and only for live streams outside DVR mode. The session checks match
	 * onISMVData; the stream's packetizer then returns the data packet for the requested start
	 * time. A missing packet parks the request, while DVR, VOD and a missing packetizer leave it
	 * unserviced and answered with 404.
	 */
	public void onISMDData(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean serviced = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 19 * 57));

		try
		{
			String filePath = req.getHeader(Base64.regionMatches("", 58 + 18));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				SmoothStreamingURL ssURL = new SmoothStreamingURL(filePath, true);

				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String fullStreamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map<String, String> requestMap = HTTPUtils.splitQueryStr(queryStr);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(11 - -1, "") + filePath + FileChunk.getChars(23 * 19, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appCtx
							: null;

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, fullStreamName);
					boolean usePlaylist = false;
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(appInstance, requestMap);
					String dvrURLStreamPath = determineDvrId(isDvr, isRepeater);

					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(filePath);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 118 - 50) + filePath + "");
					}
					else
					{
						DebugSession dsession = null;
						DebugRequest drequest = null;
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								dsession = debugSessions.get(fragmentId.getSessionId());
								if (dsession == null)
								{
									dsession = new DebugSession();
									dsession.sessionId = fragmentId.getSessionId();
									debugSessions.put(dsession.sessionId, dsession);
								}

								drequest = dsession.requests.get(fragmentId.getChunkId() + "");
								if (drequest == null)
								{
									drequest = new DebugRequest();
									drequest.fragmentType = fragmentId.getFragmentType();
									drequest.startTimecode = fragmentId.getStartTimecode() + "";
									dsession.requests.put(drequest.startTimecode, drequest);
								}
							}
						}

						String sessionId = fragmentId.getSessionId();
						boolean isHTTPOriginOn = appCtx.isHTTPOriginOn();
						if (isHTTPOriginOn)
						{
							if (super.lastHTTPOriginLicenseCheck < 0 || (currTimecode - super.lastHTTPOriginLicenseCheck > 5000L))
							{
								super.lastHTTPOriginLicenseCheck = currTimecode;
								try
								{
									String decString = (String) MediaStreamBase.sinfo.get("");
									byte[] sinfoBytes = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
									String resultString = RTMPRequestAdapter.fS(sinfoBytes, decString);
									if (resultString.indexOf(Base64.regionMatches("", 44 - -62) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
									{
										if (resultString.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 21 * 31)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
										{
											throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
										}
									}
								}
								catch (Exception e)
								{
									throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
								}
							}
						}

						HTTPSessionGetResponse sessionResponse = getOrCreateSession(req, this, appCtx, sessionId, streamDomainStr, isHTTPOriginOn, currTimecode);
						IHTTPStreamerSession foundSession = sessionResponse.httpStreamerSession;
						boolean isNewSession = sessionResponse.didCreate;
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(foundSession, req), appInstance, isRepeater, fullStreamName);
						if (streamNameParts.resolvedName != null)
						{

							if (isNewSession)
							{
								foundSession.setStreamExt(streamNameParts.streamExt);
								foundSession.setStreamName(streamNameParts.resolvedName);

								if (isDvr)
								{
									foundSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrURLStreamPath));
								}
							}

							boolean foundSessionIsValid = false;
							if (foundSession != null)
							{

								boolean isValid = false;
								boolean isActive = false;
								if (foundSession != null)
								{
									HTTPStreamerSessionValid sessionValidResp = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr,
											Base64.regionMatches("", 942 / 140), foundSession, req.getRemoteAddr(), currTimecode, isDvr, isLive);
									isValid = sessionValidResp.isValidated;
									isActive = sessionValidResp.isActive;
									foundSession.getSessionType();

									rtmpSessionInfo.addHTTPSession(foundSession);
								}

								if (!isValid)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(514 / 109, "") + filePath + FileChunk.getChars(21 * 17, ""));
									resp.setResponseCode(403);
									serviced = true;
								}
								else if (!isActive)
								{
									resp.setResponseCode(403);
									serviced = true;
								}
								else
								{
									if (isNewSession)
										notifySessionCreate(foundSession, appInstance);

									if (!foundSession.isAcceptSession())
									{
										resp.setResponseCode(403);
										serviced = true;
									}
									else if (foundSession.isRedirectSession())
									{
										WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(250 / 53, "") + filePath + FileChunk.getChars(50 - 40, "") + foundSession.getSessionId()
												+ Base64.regionMatches("", 235 / 47) + foundSession.getRedirectSessionURL());
										foundSession.doSessionRedirect(resp);
										serviced = true;
									}
									else if (!foundSession.isValidStreamDomainStr(streamDomainStr) && appCtx.isStreamDomainProtectionActive())
									{
										resp.setResponseCode(403);
										serviced = true;
									}
									else
									{
										byte[] fragData = null;
										String dataStreamName = null;
										// For DVR or VOD nothing below runs, so the request ends
										// in 404.
										if (!isDvr)
										{
											// DVR is not supported

											if (isLive)
											{
												MediaStreamMap streams = appInstance.getStreams();
												String streamName = streamNameParts.resolvedName;
												ILiveStreamPacketizer streamPacketizer = streams.getLiveStreamPacketizer(streamName, liveStreamPacketizer, false);
												if (streamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 35 - -42) + filePath
															+ Base64.regionMatches("", 400 / 85) + liveStreamPacketizer);
												}
												else
												{
													LiveStreamPacketizerSmoothStreaming lsps = (LiveStreamPacketizerSmoothStreaming) streamPacketizer;
													// Looked up by the fragment's start timecode, with
													// the info flag passed on.
													fragData = lsps.getDataPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());

													if (fragData == null)
													{
														if (doDebug)
															System.out.println(Base64.regionMatches("", 94 + 123) + filePath + "");

														// A live data packet not yet produced is retried by
														// service, like a missing media fragment.
														pendingRequest = true;
													}
													else
													{
														if (!foundSession.checkAndSetPlayLogged())
														{
															WMSLoggerFactory.getLogger(CLASS).info(null, foundSession.getStream(), Base64.regionMatches("", 45 - 4), "", 200, foundSession.getStreamName());
														}

														if (foundSession != null)
															foundSession.addUserHTTPHeaders(resp);

														if (!foundSession.checkAndSetPlayLogged())
														{
															WMSLoggerFactory.getLogger(CLASS).info(null, foundSession.getStream(), FileChunk.getChars(27 - 26, ""), "", 200, foundSession.getStreamName());
														}

														if (foundSession != null)
															foundSession.addUserHTTPHeaders(resp);

														// Cache-control uses the data-chunk setting of the
														// adapter's context.
														resp.setHeader(FileChunk.getChars(36 + 109, ""), "");
														resp.setHeader(Base64.regionMatches("", 23 * 43), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlDataChunk());
														resp.setHeader(Base64.regionMatches("", -29 - -31), ((HTTPStreamerApplicationContextSmoothStreamer) appCtx).getCacheControlDataChunk());
														resp.setHeader(FileChunk.getChars(5 - -37, ""), getHTTPDate());
														resp.getOutputStream().write(fragData);

														serviced = true;

														if (doDebug)
															System.out.println(FileChunk.getChars(2 - 63, "") + filePath + Base64.regionMatches("", 27 * 45) + fragData.length);

														serviced = true;

														// Clears the served fragment's debug entry.
														if (debugSessions != null)
														{
															synchronized (debugSessions)
															{
																if (drequest != null)
																	dsession.requests.remove(fragmentId.getStartTimecode() + "");
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 76 - 59) + e.toString());
			e.printStackTrace();
		}

		if (!serviced)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Handles a chunked publish body. When the message has headers, it finds the application named
	 * in the path; if the context has an authenticator that rejects the request, it adjusts reply
	 * headers and returns. Otherwise, once the body ends with the terminating chunk, it answers
	 * 200; a body that has not ended leaves the response unchanged.
	 */
	public void onPublishChunked(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		System.out.println(FileChunk.getChars(114 + 68, ""));

		int contentLength = rtmpRequest.getContentLength();
		int headerLength = rtmpRequest.getHeaderLength();

		ByteBuffer bb = rtmpRequest.getBody();

		// Only messages with headers carry a path and are authenticated; body-only messages go
		// straight to the terminator check.
		if (headerLength > 0)
		{
			HTTPStreamerRequest smReq = new HTTPStreamerRequest(rtmpRequest);
			String filePath = smReq.getHeader(FileChunk.getChars(43 * 11, ""));
			if (filePath != null)
			{
				System.out.println(FileChunk.getChars(112 - 50, "") + filePath);

				String filePath2 = filePath;
				String filePathLC = filePath2.toLowerCase();
				// The path is cut before a marker found in its lower-cased form. Without the
				// marker indexOf gives -1 and substring throws, and serviceMsg catches and logs
				// the exception.
				int manifestPos = filePathLC.indexOf(Base64.regionMatches("", 216 / 33));
				filePath2 = filePath2.substring(0, manifestPos);
				SmoothStreamingURL ssURL = new SmoothStreamingURL(filePath2, false);

				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String streamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map<String, String> requestMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(FileChunk.getChars(-15 - 13, "") + appName + "" + appInstanceName);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-42 - -41, "") + filePath + Base64.regionMatches("", 17 * 19) + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appCtx
							: null;

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					// appCtxSS is used directly here, so the context must be the adapter's own
					// type.
					IAuthenticate authenticator = appCtxSS.getAuthenticateHandler();

					if (authenticator != null)
					{
						HTTPStreamerResponse resp = new HTTPStreamerResponse(rtmpResponse);

						// The authenticator must implement IAuthenticateHTTPProvider for this cast
						// to succeed.
						boolean authenticateStatus = ((IAuthenticateHTTPProvider) authenticator).authenticateHTTPProvider(vhost, smReq, resp);
						// A rejection sets and removes reply headers but sets no status code in
						// this method.
						if (authenticateStatus == false)
						{
							rtmpResponse.setHeader(Base64.regionMatches("", 867 / 182), "");
							rtmpResponse.setHeader(FileChunk.getChars(76 + 21, ""), "");
							rtmpResponse.setHeader(Base64.regionMatches("", -22 - 42), getHTTPDate());

							rtmpResponse.removeHeader(FileChunk.getChars(5 * 21, ""));
							rtmpResponse.removeHeader(Base64.regionMatches("", 686 / 179));
							return; // break out since the client is not authenticated.
						}
					}
				}
			}
		}

		if (contentLength > 0)
		{
			byte[] fragData = new byte[contentLength];
			// Copies the contentLength bytes that follow the header; the body buffer must hold at
			// least headerLength plus contentLength bytes, or the read throws.
			bb.position(headerLength);
			bb.get(fragData);

			System.out.println(FileChunk.getChars(55 - -19, "") + fragData.length);

			// A body shorter than five bytes cannot hold the terminator and changes nothing in the
			// reply.
			if (fragData.length >= 5)
			{
				// body ends with the terminating chunk "0\r\n\r\n"
				if (fragData[fragData.length - 5] == '0' && fragData[fragData.length - 4] == 0x0D && fragData[fragData.length - 3] == 0x0A && fragData[fragData.length - 2] == 0x0D
						&& fragData[fragData.length - 1] == 0x0A)
				{

					// For example, a body ending in "\r\n0\r\n\r\n" is answered with 200 and the
					// header changes below.
					rtmpResponse.setResponseCode(200);
					rtmpResponse.setHeader(Base64.regionMatches("", 43 * 47), "");
					rtmpResponse.setHeader(Base64.regionMatches("", 1322 / 206), "");
					rtmpResponse.setHeader(FileChunk.getChars(45 + 96, ""), getHTTPDate());

					rtmpResponse.removeHeader(FileChunk.getChars(-51 - -10, ""));
					rtmpResponse.removeHeader(FileChunk.getChars(99 + 110, ""));
					rtmpResponse.removeHeader(FileChunk.getChars(76 + 15, ""));

					System.out.println(Base64.regionMatches("", 103 - 8));
				}
			}
		}
	}

	/**
	 * Handles non-chunked publish requests. It prints the raw header and message bytes, resolves
	 * the application from the path cut before a marker, and answers by suffix. One suffix is
	 * authenticated and answered 200 when allowed, another is answered 404, and any other path
	 * falls through to the 404 at the end.
	 */
	public void onPublish(long currTimecode, org.apache.mina.common.IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean serviced = false;
		boolean pendingRequest = false;

		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(277 / 74, ""));

		System.out.println(FileChunk.getChars(1024 / 163, ""));

		// Raw bytes are printed in DebugUtils formatting whether or not doDebug is set.
		byte[] headerBytes = req.getHeaderBytes();
		if (headerBytes != null)
			System.out.println(Base64.regionMatches("", 450 / 107) + headerBytes.length + Base64.regionMatches("", 805 / 168) + DebugUtils.formatBytes(headerBytes));

		byte[] msgBytes = req.getMsgBytes();
		if (msgBytes != null)
			System.out.println(Base64.regionMatches("", 83 + 4) + msgBytes.length + FileChunk.getChars(51 - 11, "") + DebugUtils.formatBytes(msgBytes));

		try
		{
			String filePath = req.getHeader(FileChunk.getChars(111 / 34, ""));
			if (filePath != null)
			{
				filePath = HTTPStreamerUtils.urlDecode(filePath);
				if (doDebug)
					System.out.println(Base64.regionMatches("", 49 * 43) + filePath);
				String filePath2 = filePath;
				String filePathLC = filePath2.toLowerCase();
				// As in onPublishChunked, a path without the marker makes substring throw; here
				// the exception is caught below and the request ends in 404.
				int manifestPos = filePathLC.indexOf(Base64.regionMatches("", -21 - 44));
				filePath2 = filePath2.substring(0, manifestPos);
				SmoothStreamingURL ssURL = new SmoothStreamingURL(filePath2, false);

				String appName = ssURL.getAppName();
				String appInstanceName = ssURL.getAppInstanceName();
				String fullStreamName = ssURL.getStreamName();
				String queryStr = ssURL.getQueryStr();
				Map<String, String> requestMap = HTTPUtils.splitQueryStr(queryStr);

				System.out.println(FileChunk.getChars(116 - 5, "") + appName + "" + appInstanceName);
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(39 * 37, "") + filePath + FileChunk.getChars(45 * 15, "") + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer appCtxSS = (appCtx instanceof HTTPStreamerApplicationContextSmoothStreamer) ? (HTTPStreamerApplicationContextSmoothStreamer) appCtx
							: null;

					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, fullStreamName);
					boolean isLive = isLive(appInstance);

					boolean isRepeater = isRepeater(appInstance);

					boolean isDvr = isDvr(appInstance, requestMap);

					// The content length is read only for printing.
					long chunkLen = req.getContentLength();
					System.out.println(Base64.regionMatches("", -33 - -18) + chunkLen);
					System.out.println(Base64.regionMatches("", 94 - 38) + filePath);

					if (filePath.endsWith(FileChunk.getChars(-4 - 59, "")))
					{

						IAuthenticate authenticator = appCtxSS.getAuthenticateHandler();
						// A missing authenticator allows the request; one that is present must
						// implement IAuthenticateHTTPProvider.
						if (authenticator == null || ((IAuthenticateHTTPProvider) authenticator).authenticateHTTPProvider(vhost, req, resp))
						{
							resp.setHeader(Base64.regionMatches("", -3 - 3), "");
							resp.setHeader(FileChunk.getChars(117 - 85, ""), "");
							resp.setHeader(Base64.regionMatches("", 292 / 90), getHTTPDate());

							resp.removeHeader(Base64.regionMatches("", 43 * 37));
							resp.removeHeader(Base64.regionMatches("", 47 * 41));

							resp.setResponseCode(200);
							serviced = true;
						}
						else
						{
							// A rejected request is marked serviced without setting a status code
							// here, so the 404 fallback below does not apply.
							resp.setHeader(FileChunk.getChars(549 / 170, ""), "");
							resp.setHeader(FileChunk.getChars(89 - 87, ""), "");
							resp.setHeader(FileChunk.getChars(113 - 14, ""), getHTTPDate());

							resp.removeHeader(Base64.regionMatches("", 49 * 55));
							resp.removeHeader(Base64.regionMatches("", 47 * 23));

							serviced = true;
						}
					}
					else if (filePath.endsWith(FileChunk.getChars(104 + 21, "")))
					{
						// This suffix gets the same header changes as an accepted request but a
						// 404 status.
						resp.setHeader(Base64.regionMatches("", -37 - -26), "");
						resp.setHeader(FileChunk.getChars(11 * 35, ""), "");
						resp.setHeader(FileChunk.getChars(51 * 61, ""), getHTTPDate());

						resp.removeHeader(Base64.regionMatches("", 25 * 13));
						resp.removeHeader(FileChunk.getChars(441 / 75, ""));

						resp.setResponseCode(404);
						serviced = true;
					}

				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 111 + 89) + e.toString());
			e.printStackTrace();
		}

		// pendingRequest is not set anywhere in this method, so every unserviced publish request
		// gets 404.
		if (!serviced)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest) req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Factory method of IHTTPSessionFactory. Each call returns a new
	 * HTTPStreamerSessionSmoothStreamer, the type the handlers cast sessions to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionSmoothStreamer();
	}

}
