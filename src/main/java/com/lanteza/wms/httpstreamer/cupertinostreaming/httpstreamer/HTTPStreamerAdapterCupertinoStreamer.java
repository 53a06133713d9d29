/*
 * Handles segmented HTTP streaming requests that arrive through the server's request pipeline:
 * playlists, encryption keys and media chunks for live, DVR and on-demand sources, including
 * repeater mode. service receives every message. Type 3 messages are timer ticks: they either
 * retry a parked request or enforce idle limits on the connection. All other messages go to
 * serviceMsg, which routes by path suffix to onCheckAvailibility, onPlaylist, onEncKey or
 * onMediaFile. Each handler parses the URL into a fresh RequestInfo and then writes a response,
 * answers 403 or 404, or parks the request on the connection's RtmpSessionInfo so a later tick
 * runs it again.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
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

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Also serves as the session factory. createHTTPSessionInstance returns the session type that the
 * handlers later cast to HTTPStreamerSessionCupertino, so that cast depends on this class creating
 * the sessions.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Logger key shared by every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	 
	/**
	 * Per-request scratch state. Each handler creates a new instance, fills it through
	 * parseRequest, and reads handled and pending in its shared tail. That tail either leaves the
	 * written response alone, parks the request for a retry, or answers 404.
	 */
	class RequestInfo
	{
		/**
		 * Set once any response has been produced, including a 403 or a redirect. While it is
		 * false, the handler's tail answers 404 or parks the request.
		 */
		boolean handled = false;

		/**
		 * Set when a repeater or DVR source is not ready yet. An unhandled request with this flag
		 * is stored on sessionInfo instead of failing, and service runs it again on the next timer
		 * tick.
		 */
		boolean pending = false;

		/**
		 * Connection-level state taken from an IoSession attribute. It holds the parked request
		 * and the set of HTTP sessions served over this connection.
		 */
		RtmpSessionInfo sessionInfo = null;

		String requestUri = null;
		CupertinoStreamingURL streamingUrl = null;
		String appName = null;
		String appInstanceName = null;
		String streamName = null;
		String queryStr = null;
		/**
		 * Bitrate named in the URL. Zero or less means none was given, and the handlers then serve
		 * the requested stream itself instead of picking a rendition from a multi-bitrate index.
		 */
		long bitrate = 0;
		Map<String, String> queryParams = null;
		boolean audioOnly = false;

		HTTPStreamerApplicationContextCupertinoStreamer appContext = null;
		String playlistHostDomain = null;
		/**
		 * Prefix substituted into generated playlists. parseRequest builds it, and it stays empty
		 * when there is neither a configured host domain nor a request header value.
		 */
		String playlistBaseUrl = null;

		IApplicationInstance appInstance = null;

		/**
		 * Fills the fields from the URI request header. Returns true only when that header exists
		 * and an application context resolves for the parsed app and instance names, so callers
		 * can use appContext and appInstance freely after a true result. The prefix argument only
		 * tags log lines.
		 */
		final boolean parseRequest(IHTTPRequest httpRequest, String prefix)
		{
			boolean ret = false;
			requestUri = httpRequest.getHeader(FileChunk.getChars(45 * 49, ""));
			if (requestUri != null)
			{
				// The URI is decoded before the streaming URL parser sees it, and the logged URI
				// is the decoded form.
				requestUri = HTTPStreamerUtils.urlDecode(requestUri);

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 33 + 52) + prefix + FileChunk.getChars(586 / 134, "") + requestUri);
				}

				// Application, instance, stream, query and bitrate all come from this one parser,
				// so every handler interprets URLs the same way.
				streamingUrl = new CupertinoStreamingURL(requestUri, true);
				appName = streamingUrl.getAppName();
				appInstanceName = streamingUrl.getAppInstanceName();
				streamName = streamingUrl.getStreamName();
				queryStr = streamingUrl.getQueryStr();
				bitrate = streamingUrl.getBitrate();
				queryParams = HTTPUtils.splitQueryStr(queryStr);
				queryParams.containsKey(audioOnlyQueryParameter);
				audioOnly = queryParams.containsKey(audioOnlyQueryParameter);
				// A null context makes parseRequest return false, and each caller then ends with
				// 404 through its tail.
				appContext = (HTTPStreamerApplicationContextCupertinoStreamer) getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appContext != null)
				{
					playlistHostDomain = appContext.getPlaylistHostDomain();
					
					// This request header value is the fallback host when no playlist host domain
					// is configured.
					playlistBaseUrl = httpRequest.getHeader(FileChunk.getChars(19 + 13, ""));

					// Precedence: configured domain first, then the header value, then empty. Both
					// non-empty forms get the context's protocol prepended; for example, with no
					// domain and a header value present, the result is protocol plus header value.
					if (playlistHostDomain != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistHostDomain;
					else if (playlistBaseUrl != null)
						playlistBaseUrl = appContext.getPlaylistHostProtocol() + playlistBaseUrl;
					else
						playlistBaseUrl = "";
					
					// Set only on the success path, which keeps it consistent with the true return
					// value.
					appInstance = appContext.getAppInstance();
					ret = true;
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-20 - -31, "") + prefix + FileChunk.getChars(51 * 53, "") + requestUri + FileChunk.getChars(57 * 27, "") + appName + "" + appInstanceName);
				}
			}
			return ret;
		}
	}

	/**
	 * Turned on in init when the class logger has debug enabled. It guards the string building for
	 * per-request log lines.
	 */
	protected boolean debugLog = false;

	/**
	 * Milliseconds a parked request may wait. When a retried request parks itself again and is
	 * older than this, service answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which service closes a connection that asked to close on idle, once
	 * its write queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for keep-alive connections. It is also the longest a non-empty write queue may
	 * stay the same size before service closes the connection.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Default Content-Type values for each kind of response. init may replace each of them from
	 * adapter properties.
	 */
	protected String playlistMimeType = Base64.regionMatches("", 55 * 63);
	protected String videoMimeType = FileChunk.getChars(25 * 13, "");
	protected String audioAACMimeType = FileChunk.getChars(82 - 37, "");
	protected String audioMP3MimeType = FileChunk.getChars(46 - 62, "");
	protected String audioAC3MimeType = FileChunk.getChars(1080 / 205, "");
	protected String keyMimeType = FileChunk.getChars(93 + 93, "");

	/**
	 * Query parameter names that the handlers both read from requests and write into generated
	 * playlists. Changing one alters the URLs that are produced and the URLs that are recognised
	 * together.
	 */
	protected String audioOnlyQueryParameter = FileChunk.getChars(33 * 41, "");
	protected String playStartQueryParameter = Base64.regionMatches("", 13 * 19);
	protected String playDurationQueryParameter = FileChunk.getChars(1381 / 237, "");

	public HTTPStreamerAdapterCupertinoStreamer()
	{
		super();
	}

	@Override
	public void init()
	{
		// super.init runs first so that getProperties returns this adapter's properties before
		// they are read. Each property falls back to the field's current value.
		super.init();

		setSessionProtocol(1);
		// The DVR branches later cast dvrPlayerAdapter to DvrPlayerAdapterCupertino, and they rely
		// on this assignment being made here.
		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();
		playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches("", 10 + 122), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(Base64.regionMatches("", 9 * 25), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.regionMatches("", 57 * 13), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(FileChunk.getChars(43 * 41, ""), audioMP3MimeType);
		audioAC3MimeType = getProperties().getPropertyStr(Base64.regionMatches("", 31 * 45), audioAC3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.regionMatches("", 35 * 5), keyMimeType);

		// The timeout properties are read as integers in milliseconds and feed the idle and
		// parking checks in service.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(37 * 21, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(797 / 139, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches("", -26 - -3), tcpKeepAliveTimeout);

		audioOnlyQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(27 * 41, ""), audioOnlyQueryParameter);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 73 - 34), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 11 * 55), playDurationQueryParameter);

		if (WMSLoggerFactory.getLogger(CLASS).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Reads two properties in turn, and the second overrides the first when present. With neither
	 * property set, the result is 10000.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int chunkDurationTarget = props.getPropertyInt(Base64.regionMatches("", 544 / 86), 10000);
		chunkDurationTarget = props.getPropertyInt(FileChunk.getChars(21 * 15, ""), chunkDurationTarget);
		return chunkDurationTarget;
	}

	/**
	 * Cuts the path at the separator before delegating to the base check. The decision is logged
	 * only when debug is on.
	 */
	@Override
	public boolean canHandle(String requestFilePath)
	{
		int cp = requestFilePath.indexOf("");
		if (cp >= 0)
			requestFilePath = requestFilePath.substring(0, cp);

		boolean ret = super.canHandle(requestFilePath);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches("", 750 / 172) + requestFilePath + FileChunk.getChars(23 * 41, "") + ret);
		return ret;
	}

	/**
	 * Entry point for every message on a connection. Type 3 messages are timer ticks: they retry a
	 * parked request or, when none is parked, enforce idle and stalled-write limits and keep the
	 * connection's HTTP sessions alive. Any other message is a real request and goes to
	 * serviceMsg. The current time is read once and passed down as lastHTTPOriginLicenseCheck,
	 * which the handlers treat as the current time.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long lastHTTPOriginLicenseCheck = System.currentTimeMillis();
		if (request.getType() == 3)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(45 * 51, ""));
			// getAndClearPendingRequest removes the parked request. A retry that is still not
			// ready must park itself again through the handler's pending path.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				serviceMsg(lastHTTPOriginLicenseCheck, session, pendingRequest, response);

				// True only if the retry parked the request again. It is then dropped with 404
				// once it is older than requestTimeout; for example, created at 1000 and checked
				// at 9500 with a timeout of 8000 gives 8500 elapsed, so the request fails.
				if (sessionInfo.isPendingRequest())
				{
					long createTime = pendingRequest.getCreateTime();
					long elapsedTime = lastHTTPOriginLicenseCheck - createTime;
					if (elapsedTime > requestTimeout)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 33 - -57) + requestTimeout);
						// Clearing it again stops the next tick from retrying a request that has
						// already been answered with 404.
						pendingRequest = sessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				long currTime = lastHTTPOriginLicenseCheck;
				// Time since the connection last read or wrote anything. Both idle limits below
				// are measured against it.
				long timeSinceLastIO = currTime - session.getLastIoTime();

				boolean isClosed = false;

				long bytesToWrite = session.getScheduledWriteBytes();
				// Nothing is queued to write, so the stall tracker is reset to -1 and the idle
				// limit that matches the client's connection preference applies.
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1);

					if (sessionInfo.isCloseOnIdle())
					{
						if (timeSinceLastIO >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (timeSinceLastIO >= tcpKeepAliveTimeout)
					{
						session.close();
						isClosed = true;
					}
				}
				else
				{
					// Bytes are still queued. A backlog that has kept the same size for longer
					// than tcpKeepAliveTimeout means the client stopped reading, so the connection
					// is closed. Any change in size restarts the timer; for example, 4096 bytes
					// queued at 10000 and still 4096 at 16000 with a 5000 timeout closes the
					// connection.
					long lastBytesToWrite = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();

					// -1 means there is no earlier sample, because the tracker is reset each time
					// the queue drains.
					if (lastBytesToWrite != -1 && lastBytesToWrite == bytesToWrite)
					{
						if (currTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							isClosed = true;
						}
					}
					else
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(currTime);
					}
				}

				// Touching each HTTP session with the tick time keeps sessions on a live
				// connection from expiring between requests.
				if (!isClosed)
				{
					Set<IHTTPStreamerSession> hs = sessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpSession : hs)
						httpSession.touch(currTime);
				}
			}
		}
		else
		{
			serviceMsg(lastHTTPOriginLicenseCheck, session, request, response);
		}
	}

	/**
	 * Wraps the request and response in HTTP views, records whether the client wants the
	 * connection closed on idle, and routes by path suffix. Any exception is logged and swallowed,
	 * which leaves the response in whatever state the handler reached.
	 */
	public void serviceMsg(long lastHTTPOriginLicenseCheck, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 26 + 71));

			String filePath = request.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.getChars(71 + 100, "") + filePath);

			IHTTPRequest httpRequest = new HTTPStreamerRequest(request);
			IHTTPResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			String range = httpRequest.getHeader(FileChunk.getChars(108 + 3, ""));

			String connectionHeader = httpRequest.getHeader(Base64.regionMatches("", 926 / 180));
			// Stored per connection so that service later knows which idle limit applies to this
			// client.
			boolean closeOnIdle = (connectionHeader != null && connectionHeader.equalsIgnoreCase(FileChunk.getChars(40 + 21, "")));
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// a range header with a specific value marks an availability check
			boolean validateRequest = false;

			if (range != null)
			{
				range = range.trim();
				int len = range.length();

				if (len > 0)
				{
					int cp = range.indexOf("");
					if (cp >= 0)
					{
						String rangeValue = range.substring(cp + 1);
						if (rangeValue.equals(Base64.regionMatches("", 200 / 36)))
							validateRequest = true;
					}
				}
			}

			int cp = filePath.indexOf("");
			if (cp >= 0)
				filePath = filePath.substring(0, cp);

			// An availability check takes priority over suffix routing, so probe requests never
			// reach the full handlers.
			if (validateRequest)
			{
				onCheckAvailibility(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
			}
			else
			{
				// Playlist suffixes go to onPlaylist, the key suffix to onEncKey, and media
				// suffixes to onMediaFile. A path that matches none of them gets no handler and no
				// response code from this method.
				if (filePath.endsWith(Base64.regionMatches("", 320 / 88)) || filePath.endsWith(Base64.regionMatches("", 80 + 63)))
				{
					onPlaylist(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (filePath.endsWith(FileChunk.getChars(-25 - 23, "")))
				{
					onEncKey(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
				else if (filePath.endsWith(Base64.regionMatches("", 30 - -39)) || filePath.endsWith(FileChunk.getChars(-43 - 23, "")) || filePath.endsWith(Base64.regionMatches("", 35 - -5)))
				{
					onMediaFile(lastHTTPOriginLicenseCheck, session, vhost, httpRequest, httpResponse);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(157 / 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	// An empty replacement strips the token in up to three passes, otherwise the token is replaced
	private final String replaceToken(String fileData, String match, String newValue)
	{
		// Each pass removes one form of the token together with its neighbouring separator, in a
		// fixed order. The loop stops as soon as the token no longer appears, so later passes run
		// only for leftovers.
		if (newValue.length() <= 0)
		{
			for (int i = 0; i < 3; i++)
			{
				if (fileData.indexOf(match) < 0)
					break;

				switch (i)
				{
				case 0:
				{
					if (fileData.indexOf("" + match + "") >= 0)
						fileData = fileData.replace("" + match + "", "");
					break;
				}
				case 1:
				{
					if (fileData.indexOf("" + match + "") >= 0)
						fileData = fileData.replace("" + match + "", "");
					break;
				}
				case 2:
				{
					if (fileData.indexOf("" + match) >= 0)
						fileData = fileData.replace("" + match, "");
					break;
				}
				}
			}
		}
		else
			fileData = fileData.replace(match, newValue);

		return fileData;
	}

	/**
	 * Answers an availability probe with a short body in the playlist mime type when the stream
	 * can be served, without registering a real session. Names are resolved with a throwaway
	 * session from createPhantomSessionIfNeeded. A repeater source that is not up yet sets
	 * pending, so the probe is parked and retried; any other missing source gives 404.
	 */
	public void onCheckAvailibility(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 897 / 227));

		// Every break processRequest jumps past the try block to the shared tail, which turns an
		// unhandled request into either a parked request or a 404.
		processRequest:
		try
		{
			if (info.parseRequest(httpRequest, FileChunk.getChars(846 / 176, "")))
			{
				// The thread context is set before any lookups so that calls made for this
				// application run under its instance.
				setThreadContext(info.appInstance);

				boolean isLive = isLive(info.appInstance);
				boolean repeaterMode = isRepeater(info.appInstance);
				boolean dvrMode = isDvr(info.appInstance, info.queryParams);
				// The DVR id depends on both flags, so repeater and local DVR streams are looked
				// up under their own ids.
				String dvrId = determineDvrId(dvrMode, repeaterMode);

				HTTPStreamerStreamNameParts nameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), info.appInstance, repeaterMode, info.streamName);
				if (nameParts.resolvedName != null)
				{
					String fileData = "";
					// Streams whose reader content type is 2 are checked with doesFileExist first,
					// ahead of the DVR and live branches.
					if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
					{
						if (!HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
							break processRequest;
						
						fileData = Base64.regionMatches("", 1400 / 253);
					}					
					else if (dvrMode)
					{
						// The repeat is started before the manager lookup, so a manager that is
						// missing now may exist when the parked request is retried.
						if (repeaterMode)
							startDvrRepeat(info.appContext, nameParts.repeaterName);

						String streamName = nameParts.resolvedName;
						IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, !repeaterMode);
						// A missing manager parks the request only in repeater mode. Otherwise it
						// is logged and answered with 404.
						if (parentManager == null)
						{
							if (repeaterMode)
							{
								info.pending = true;
								break processRequest;
							}
							WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.regionMatches("", 94 - 18), FileChunk.getChars(43 * 55, ""), info.requestUri, streamName));
							break processRequest;
						}
						fileData = FileChunk.getChars(166 / 48, "");
					}
					else
					{
						if (isLive)
						{
							MediaStreamMap streamMap = info.appInstance.getStreams();

							if (repeaterMode)
								startLiveStreamRepeat(info.appContext, nameParts.repeaterName);

							ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false);
							// A missing packetizer follows the same rule: parked in repeater mode,
							// otherwise logged and answered with 404.
							if (packetizer == null)
							{
								if (repeaterMode)
								{
									info.pending = true;
									break processRequest;
								}
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -11 - -56) + info.requestUri + FileChunk.getChars(29 * 57, "") + nameParts.resolvedName);
								break processRequest;
							}
							fileData = FileChunk.getChars(1072 / 246, "");
						}
						else
						{
							// On-demand streams without index content must exist as files, or the
							// request ends with 404.
							if (!HTTPStreamerSessionCupertino.doesFileExist(info.appContext, info.streamName, nameParts.streamExt, nameParts.resolvedName, createPhantomSessionIfNeeded(null, httpRequest)))
								break processRequest;
							fileData = FileChunk.getChars(-56 - 19, "");
						}
					}

					// Headers and the body are written only on success, because every failure path
					// breaks out before this point.
					httpResponse.setHeader(Base64.regionMatches("", 1687 / 249), playlistMimeType);
					httpResponse.setHeader(FileChunk.getChars(53 * 41, ""), info.appContext.getCacheControlPlaylist());
					httpResponse.setHeader(FileChunk.getChars(468 / 101, ""), getHTTPDate());
					httpResponse.getOutputStream().write(fileData.getBytes());
					info.handled = true;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-6 - 46, "") + e.toString());
			e.printStackTrace();
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest) httpRequest;
				info.sessionInfo.setPendingRequest(req.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session unchanged when it is non-null. Otherwise it builds a new
	 * HTTPStreamerSessionCupertino filled from the request, when there is one, so that name
	 * resolution and file checks always have a session to read. Callers here use the result only
	 * for those lookups.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpStreamerSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession ret = httpStreamerSession;
		if (ret == null)
		{
			ret = new HTTPStreamerSessionCupertino();
			if (httpRequest != null)
				ret.extractHTTPRequestInfo(httpRequest);
		}
		return ret;
	}

	/**
	 * Builds and sends a playlist. After parsing it runs the origin licence check, gets or creates
	 * the HTTP session, resolves the stream, and prepares DVR state for a new session. It then
	 * validates the session and its access rules and produces one of three bodies: an index file's
	 * playlist, a generated master playlist, or a chunk list from a DVR store, live packetizer or
	 * index. Placeholders are replaced with request values and the body may be gzipped. Missing
	 * repeater sources park the request, and other failures give 403 or 404.
	 */
	public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(106 + 61, ""));

		processRequest:
		try
		{
			if (info.parseRequest(httpRequest, Base64.regionMatches("", 49 * 51)))
			{
				setThreadContext(info.appInstance);

				// This value is compared later against the session's allowed stream domains.
				String remoteIpAddress = getStreamDomainStr(info.appInstance, info.streamName);
				// Session id taken from the query string. getOrCreateSession reports through
				// didCreate whether it had to create a new session.
				String currentSessionId = parseSessionId(info.queryStr);

				boolean httpOriginOn = info.appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// licence check, repeated at most every five seconds
					if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > 5000)
					{
						// The field is updated before the check runs, so a failed check is not
						// repeated until the interval has passed. Any failure, including an error
						// while reading the licence data, becomes a LicensingException that the
						// outer catch logs, and the request ends with 404.
						this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						try
						{
							String appStr = (String) MediaStreamBase.sinfo.get("");
							BigInteger key = (BigInteger) MediaStreamBase.sinfo.get("");
							String sinfo = RTMPRequestAdapter.fS(key.toByteArray(), appStr);

							if (sinfo.indexOf(Base64.regionMatches("", 61 - 7) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(FileChunk.getChars(126 + 93, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				// didCreate decides whether later steps store the stream name, extension and DVR
				// state on the session and fire the create notification.
				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, info.appContext, currentSessionId, remoteIpAddress, httpOriginOn,
						lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
				boolean sessionCreated = sessionGetResponse.didCreate;

				// A URL that is not a chunk list asks for the master playlist.
				boolean masterRequest = (!info.streamingUrl.isChunkList());

				boolean isLive = isLive(info.appInstance);
				boolean repeaterMode = isRepeater(info.appInstance);
				boolean dvrMode = isDvr(info.appInstance, info.queryParams);
				String dvrId = determineDvrId(dvrMode, repeaterMode);
				DvrPlaylistRequest dvrPlaylistRequest = null;

				IDvrMbrPlaylistAlignment mbrAlignment = null;

				String playlistFileData = null;
				// Name resolution needs a session, so a phantom stands in when none was returned;
				// a null real session is then logged and answered with 404.
				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, httpRequest);
				HTTPStreamerStreamNameParts nameParts = resolveStreamName(phantomSession, info.appInstance, repeaterMode, info.streamName);

				if (nameParts.resolvedName != null)
				{
					if (httpStreamerSession == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 601 / 125) + info.requestUri + Base64.regionMatches("", 71 - 47)
								+ info.appName + "" + info.appInstanceName);
					}
					else
					{
						// Only for a brand-new session in DVR repeater mode. For index content it
						// starts repeating every rendition the index names and stops at the first
						// name that cannot be resolved; otherwise it starts the single stream.
						if (sessionCreated && dvrMode && repeaterMode)
						{
							if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) httpStreamerSession;
								IHTTPStreamerCupertinoIndex m3u8Index = httpStreamerSessionCupertino.getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt,
										nameParts.resolvedName, 0, 0);
								if (m3u8Index != null)
								{
									List<String> iahl = m3u8Index.getStreamNames();
									for (int i = 0; i < iahl.size(); i++)
									{
										String streamName = iahl.get(i);
										HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(null, httpRequest), info.appInstance, repeaterMode, streamName);
										if (streamNameParts.resolvedName != null)
										{
											if (repeaterMode)
												startDvrRepeat(info.appContext, streamNameParts.repeaterName);
										}
										else
											break;
									}
								}
							}
							else
							{
								if (nameParts.resolvedName == null)
									break processRequest;

								if (repeaterMode)
									startDvrRepeat(info.appContext, nameParts.repeaterName);
							}
						}

						// An existing session reuses the playlist request and alignment stored in
						// its DvrSessionInfo. A new session builds them from the stream stores.
						if (dvrMode)
						{
							if (!sessionCreated)
							{
								if (httpStreamerSession != null)
								{
									DvrSessionInfo dvrSessionInfo = httpStreamerSession.getDvrSessionInfo();

									if (dvrSessionInfo != null)
									{
										dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
										mbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);
									}
								}
							}
							else
							{
								if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
								{
									HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) httpStreamerSession;
									IHTTPStreamerCupertinoIndex m3u8Index = httpStreamerSessionCupertino.getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt,
											nameParts.resolvedName, 0, 0);
									// These are parallel lists: store i and bitrate i belong to
									// the same rendition. A skipped rendition is left out of both
									// lists, so their positions stay matched.
									List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
									List<Long> uniqueBitrates = new ArrayList<Long>();

									if (m3u8Index != null)
									{
										List<Long> ibl = m3u8Index.getStreamBitrates();
										List<String> iahl = m3u8Index.getStreamNames();

										for (int i = 0; i < iahl.size(); i++)
										{
											String streamName = iahl.get(i);
											long bitrate = ibl.get(i);

											IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
											if (parentManager == null)
											{
												if (repeaterMode)
													info.pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(
															String.format(FileChunk.getChars(-6 - -15, ""), Base64.regionMatches("", 37 - 41),
																	info.requestUri, streamName));
												// A missing manager or store skips only that
												// rendition. In repeater mode it also sets pending,
												// and the request stops after the loop.
												continue;
											}

											String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
											IDvrStreamStore store = parentManager.getStreamStore(dvrStreamVersion);
											if (store == null)
											{
												if (repeaterMode)
													info.pending = true;
												else
													WMSLoggerFactory.getLogger(CLASS).warn(
															String.format(Base64.regionMatches("", 95 + 15), FileChunk.getChars(124 - 63, ""),
																	info.requestUri, dvrStreamVersion));
												continue;
											}

											dvrStreamStores.add(store);
											uniqueBitrates.add(Long.valueOf(bitrate));
										}

										// The playlist request and the alignment across bitrates
										// are built only when at least one store was found. The
										// alignment id is then kept in the session so that later
										// chunk requests can map indexes.
										if (!dvrStreamStores.isEmpty())
										{
											if (dvrPlaylistRequest == null)
												dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStores, info.queryParams);
											if (mbrAlignment == null)
												mbrAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, uniqueBitrates, dvrStreamStores);
										}
									}
								}
								else
								{
									IDvrStreamStore dvrStreamStore = null;

									String streamName = nameParts.resolvedName;
									IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
									if (parentManager == null)
									{
										if (repeaterMode)
										{
											info.pending = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(70 - 17, ""), Base64.regionMatches("", 47 * 25), info.requestUri, streamName));
										break processRequest;
									}

									String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
									dvrStreamStore = parentManager.getStreamStore(dvrStreamVersion);
									if (dvrStreamStore == null)
									{
										if (repeaterMode)
										{
											info.pending = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(CLASS).warn(
												String.format(FileChunk.getChars(55 * 17, ""), Base64.regionMatches("", 26 - -13), info.requestUri, dvrStreamVersion));
										break processRequest;
									}

									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dvrStreamStore, info.queryParams);
								}
							}

							// Pending set anywhere above stops the request here, before the
							// session is given its stream and DVR details.
							if (info.pending)
								break processRequest;
						}

						// The first request on a session records the resolved name and extension.
						// For DVR it also stores the playlist request and the alignment id, which
						// is null when no alignment was built.
						if (sessionCreated)
						{
							httpStreamerSession.setStreamExt(nameParts.streamExt);
							httpStreamerSession.setStreamName(nameParts.resolvedName);

							if (dvrMode)
							{
								String storedAlignmentId = null;
								if (mbrAlignment != null)
									storedAlignmentId = mbrAlignment.getId();
								httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId, null, dvrPlaylistRequest, storedAlignmentId));
							}
						}

						// Without origin mode the session id goes into the query string, so the
						// chunk and key URLs in the playlist carry it back.
						if (!httpOriginOn)
							info.queryParams.put(FileChunk.getChars(1113 / 167, ""), httpStreamerSession.getSessionId());

						String queryString = HTTPUtils.assembleQueryStr(info.queryParams);

						// A second query string without DVR parameters feeds the placeholder that
						// must not repeat DVR options.
						Map<String, String> queryStringMapNoDvr = getQueryMapNoDvr(info.queryParams);
						String queryStringNoDvr = HTTPUtils.assembleQueryStr(queryStringMapNoDvr);

						// Registering the session on the connection lets the timer ticks in
						// service touch it.
						info.sessionInfo.addHTTPSession(httpStreamerSession);

						// Repeater sources are checked again before serving, and a source that is
						// not present yet parks the request.
						if ((dvrMode && repeaterMode && !(info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)))
						{
							if (repeaterMode)
								startDvrRepeat(info.appContext, nameParts.repeaterName);

							String streamName = nameParts.resolvedName;
							IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, false);
							if (parentManager == null)
							{
								if (repeaterMode)
								{
									info.pending = true;
									break processRequest;
								}
								WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.regionMatches("", 7 + 71), Base64.regionMatches("", 32 - -38), info.requestUri, streamName));
								break processRequest;
							}

							String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
							IDvrStreamStore dvrStore = parentManager.getStreamStore(dvrStreamVersion);

							if (dvrStore == null)
							{
								if (repeaterMode)
								{
									info.pending = true;
									break processRequest;
								}
								WMSLoggerFactory.getLogger(CLASS).warn(
										String.format(FileChunk.getChars(62 + 92, ""), FileChunk.getChars(-24 - 15, ""), info.requestUri, dvrStreamVersion));
								break processRequest;
							}
						}
						else if ((isLive && repeaterMode && !(info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)))
						{
							MediaStreamMap streamMap = info.appInstance.getStreams();
							if (repeaterMode)
								startLiveStreamRepeat(info.appContext, nameParts.repeaterName);
							ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false);
							if (packetizer == null)
							{
								if (repeaterMode)
								{
									info.pending = true;
									break processRequest;
								}
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -33 - -62) + info.requestUri + FileChunk.getChars(33 + 90, "")
										+ nameParts.resolvedName);
								break processRequest;
							}
						}

						boolean isPlaylistValid = false;
						boolean isSessionValidated = false;

						if (httpStreamerSession != null)
						{
							// markSessionValid returns two flags, validated and active. Either one
							// being false ends the request with 403.
							HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr,
									Base64.regionMatches("", 39 * 47), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrMode, isLive);
							isSessionValidated = sessionValid.isValidated;
							isPlaylistValid = sessionValid.isActive;
						}

						if (!isSessionValidated)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(52 - 27, "") + info.requestUri + Base64.regionMatches("", 93 - 50));
							httpResponse.setResponseCode(403);
							info.handled = true;
							break processRequest;
						}
						else if (!isPlaylistValid)
						{
							httpResponse.setResponseCode(403);
							info.handled = true;
							break processRequest;
						}

						if (sessionCreated)
							notifySessionCreate(httpStreamerSession, info.appInstance);

						// Defaults come from the session: start 0 and duration -1 when there is no
						// session. Query parameters override them, and a value that cannot be
						// parsed silently keeps the default; for example, a start value of abc
						// leaves the session's start in place.
						long playStart = httpStreamerSession == null ? 0l : httpStreamerSession.getPlayStart();
						long playDuration = httpStreamerSession == null ? -1l : httpStreamerSession.getPlayDuration();

						String propString = info.queryParams.get(playStartQueryParameter);
						if (propString != null)
						{
							try
							{
								playStart = Long.parseLong(propString);
							}
							catch (Exception e)
							{
							}
						}
						propString = info.queryParams.get(playDurationQueryParameter);
						if (propString != null)
						{
							try
							{
								playDuration = Long.parseLong(propString);
							}
							catch (Exception e)
							{
							}
						}

						// Access rules apply in order: a rejected session gets 403, a redirect
						// session gets the redirect response, and then stream-domain protection
						// gives 403 when it is active and the domain does not match.
						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 30 - -45) + info.requestUri + Base64.regionMatches("", 1133 / 235)
									+ httpStreamerSession.getSessionId() + "");
							httpResponse.setResponseCode(403);
							info.handled = true;
							break processRequest;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(
									FileChunk.getChars(15 * 25, "") + info.requestUri + Base64.regionMatches("", 1397 / 242) + httpStreamerSession.getSessionId()
											+ FileChunk.getChars(-46 - -36, "") + httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							info.handled = true;
							break processRequest;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(remoteIpAddress) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(
									Base64.regionMatches("", 106 + 56) + info.requestUri + FileChunk.getChars(22 + 4, "") + httpStreamerSession.getSessionId()
											+ FileChunk.getChars(-42 - 52, "") + remoteIpAddress + FileChunk.getChars(376 / 57, "")
											+ httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							info.handled = true;
							break processRequest;

						}

						// Gzip defaults to off with a 4000-character threshold. Only the DVR
						// chunk-list branch replaces these values, using the DVR adapter context.
						boolean replaceTokens = false;
						boolean useGzip = false;
						int minGzipPlaylistSize = 4000;

						IHTTPStreamerCupertinoIndex m3u8Index = null;
						// For content type 2 the index is loaded with the play window. Its raw
						// stream names widen the session's allowed domains, and in repeater mode
						// its renditions are locked to the matching packetizer and repeater pair.
						if (info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) httpStreamerSession;

							m3u8Index = httpStreamerSessionCupertino.getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName, playStart,
									playDuration);
							if (m3u8Index == null)
								break processRequest;

							if (httpStreamerSession != null)
							{
								List<String> modList = m3u8Index.getStreamNamesRaw();
								httpStreamerSession.addStreamDomainStrs(modList);

								if (repeaterMode && !dvrMode)
								{
									List<String> restrictedStreams = m3u8Index.getStreamNames();
									httpStreamerSession.lockRepeaterStreams(restrictedStreams, liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
								}
								else if (dvrMode && repeaterMode)
								{
									List<String> restrictedStreams = m3u8Index.getStreamNames();
									httpStreamerSession.lockRepeaterStreams(restrictedStreams, dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
								}
							}
						}

						// With no bitrate in the URL and index content, the index supplies the
						// whole playlist. Any user query text is appended to both query strings
						// first.
						if (info.bitrate <= 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
						{
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryString.length() > 0)
									queryString = queryString + "";
								queryString = queryString + userQueryStr;
								queryStringNoDvr = queryStringNoDvr + userQueryStr;
							}

							if (m3u8Index == null)
								break processRequest;

							playlistFileData = m3u8Index.getPlaylistStr(info.audioOnly);
							replaceTokens = true;
						}
						else if (masterRequest)
						{
							// master playlist: one rendition entry, plus an audio-only entry when enabled
							String userQueryStr = httpStreamerSession.getUserQueryStr();
							if (userQueryStr != null)
							{
								if (queryString.length() > 0)
									queryString = queryString + "";
								queryString = queryString + userQueryStr;
								queryStringNoDvr = queryStringNoDvr + userQueryStr;
							}

							// Derives the chunk-list URI from the request URI: it cuts at the
							// separator and replaces the ten characters that start at a marker
							// found case-insensitively.
							String streamUri = info.requestUri;
							int cp = streamUri.indexOf("");
							if (cp > 0)
								streamUri = streamUri.substring(0, cp);
							cp = streamUri.toLowerCase().indexOf(FileChunk.getChars(-37 - 58, ""));
							if (cp >= 0)
								streamUri = streamUri.substring(0, cp) + Base64.regionMatches("", 35 + 29) + streamUri.substring(cp + 10);

							boolean autoCreateMultibitratePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
							boolean useCalculatedVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
							boolean useCalculatedAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
							boolean calculatePlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
							boolean calculateCodecs = info.appContext.isCalculateCodecs();
							boolean calculateResolution = info.appContext.isCalculateResolution();
							boolean relativePlaylistPlaylists = info.appContext.isRelativePlaylistPlaylists();
							int defaultVideoBitrate = info.appContext.getDefaultVideoBitrate();
							int defaultAudioBitrate = info.appContext.getDefaultAudioBitrate();
							int dvrAudioBitrate = defaultAudioBitrate;
							int dvrTotalBitrate = defaultVideoBitrate;
							String chunklistName = info.appContext.getChunklistName();
							int maxCalulatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
							int maxCalulatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
							int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();

							String resolutionAttr = "";
							String codecsAttr = "";
							String audioCodecsAttr = "";
							LiveStreamPacketizerCupertino cupertinoPacketizer = null;
							boolean addAudioOnlyRendition = false;
							IHTTPStreamerCupertinoIndex vodIndex = null;

							// Codecs, resolution and measured bitrates are gathered only when auto
							// multi-bitrate or calculated playlist bitrates are enabled. Otherwise
							// the configured defaults are used unchanged.
							if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates)
							{
								if (dvrMode)
								{
									if (repeaterMode)
										startDvrRepeat(info.appContext, nameParts.repeaterName);

									String streamName = nameParts.resolvedName;
									IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
									if (parentManager == null)
									{
										if (repeaterMode)
											info.pending = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(
													String.format(FileChunk.getChars(53 * 31, ""), FileChunk.getChars(15 * 47, ""), info.requestUri, streamName));
									}
									else
									{
										String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
										IDvrStreamStore dvrStore = parentManager.getStreamStore(dvrStreamVersion);
										if (dvrStore == null)
										{
											if (repeaterMode)
												info.pending = true;
											else
												WMSLoggerFactory.getLogger(CLASS).warn(
														String.format(FileChunk.getChars(63 - -33, ""), FileChunk.getChars(53 + 73, ""), info.requestUri, dvrStreamVersion));
										}
										else
										{
											IDvrManifest manifest = dvrStore.getManifest();
											// The playlist request is converted to the store's
											// time scale so that the codec entry and bitrate at
											// its start can be looked up.
											DvrPlaylistRequest scaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
											// An audio-only rendition is offered only when auto
											// multi-bitrate is on and the store has video.
											addAudioOnlyRendition = info.appContext.isAutoCreateMultibitratePlaylist();
											if (!dvrStore.hasVideo())
												addAudioOnlyRendition = false;

											String audioCodecs = null;
											if (dvrStore.hasAudio())
											{
												DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(scaledRequest.getPlaylistStart());
												if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
													audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecEntry.getAudioCodec());
												// The audio bitrate seeds the total and the video
												// bitrate is added to it, so dvrTotalBitrate covers
												// both tracks; for example, 128000 audio and 2000000
												// video give 2128000.
												dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStore, 8, scaledRequest.getPlaylistStart());
												dvrTotalBitrate = dvrAudioBitrate;
											}

											String videoCodecs = null;
											String videoResolution = null;
											if (dvrStore.hasVideo())
											{
												DvrManifestCodecEntry codecEntry = dvrStore.getManifest().getCodecEntryForTime(0L);
												if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
												{
													MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
													videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, false);
													videoResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
												}
												dvrTotalBitrate += dvrPlayerAdapter.calcBitrate(dvrStore, 9, scaledRequest.getPlaylistStart());
											}

											// The codecs attribute joins video then audio with a
											// separator. When one side is missing only the other
											// is used, and when both are missing the attribute
											// stays empty.
											String allCodecs;
											if (videoCodecs != null && audioCodecs != null)
												allCodecs = videoCodecs + Base64.regionMatches("", 984 / 148) + audioCodecs;
											else if (videoCodecs != null)
												allCodecs = videoCodecs;
											else if (audioCodecs != null)
												allCodecs = audioCodecs;
											else
												allCodecs = null;

											if (audioCodecs != null)
												audioCodecsAttr = Base64.regionMatches("", 33 * 19) + audioCodecs + "";
											if (allCodecs != null)
												codecsAttr = Base64.regionMatches("", -15 - -16) + allCodecs + "";
											if (videoResolution != null)
												resolutionAttr = Base64.regionMatches("", 196 / 48) + videoResolution;
										}
									}
								}
								else if (isLive)
								{
									MediaStreamMap streamMap = info.appInstance.getStreams();
									if (repeaterMode)
										startLiveStreamRepeat(info.appContext, nameParts.repeaterName);

									ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(nameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										if (repeaterMode)
											info.pending = true;
										else
											WMSLoggerFactory.getLogger(CLASS).warn(
													Base64.regionMatches("", 39 * 9) + info.requestUri + FileChunk.getChars(3 + 70, "") + nameParts.resolvedName);
									}
									else
									{
										// In the live case the codec strings, resolution and
										// audio-only flag come directly from the packetizer.
										cupertinoPacketizer = (LiveStreamPacketizerCupertino) packetizer;
										addAudioOnlyRendition = cupertinoPacketizer.isAudioOnlyRendition();
										String codecsStr = cupertinoPacketizer.getCodecsStr();
										if (codecsStr != null)
											codecsAttr = Base64.regionMatches("", 982 / 181) + codecsStr + "";
										String codecsAudioStr = cupertinoPacketizer.getCodecsAudioStr();
										if (codecsAudioStr != null)
											audioCodecsAttr = Base64.regionMatches("", 36 - -39) + codecsAudioStr + "";
										String resolutionStr = cupertinoPacketizer.getResolutionStr();
										if (resolutionStr != null)
											resolutionAttr = Base64.regionMatches("", 9 * 55) + resolutionStr;
									}
								}
								else
								{
									vodIndex = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt,
											nameParts.resolvedName, playStart, playDuration);
									if (vodIndex != null)
									{
										// For on-demand content an audio-only rendition is offered
										// only when the index reports both audio and video
										// bitrates above zero.
										addAudioOnlyRendition = vodIndex.getAudioBitrate() > 0 && vodIndex.getVideoBitrate() > 0;

										String codecsStr = vodIndex.getCodecsStr();
										if (codecsStr != null)
											codecsAttr = FileChunk.getChars(1116 / 229, "") + codecsStr + "";
										String codecsAudioStr = vodIndex.getCodecsAudioStr();
										if (codecsAudioStr != null)
											audioCodecsAttr = FileChunk.getChars(-34 - 17, "") + codecsAudioStr + "";
										String resolutionStr = vodIndex.getResolutionStr();
										if (resolutionStr != null)
											resolutionAttr = FileChunk.getChars(49 - 7, "") + resolutionStr;
									}
								}
							}

							// Pending from any lookup above stops the request before the master
							// playlist is built.
							if (info.pending)
								break processRequest;

							// The calculated bitrate replaces the configured default only when it
							// is positive. It is first scaled by bitrateAdjustmentFactor percent
							// and then capped at the maximum when that is positive; for example,
							// 2000000 measured with factor 110 and a cap of 2000000 gives 2200000,
							// which is capped to 2000000.
							if (useCalculatedVideoBitrate)
							{
								long calculatedBitrate = 0;
								if (cupertinoPacketizer != null)
									calculatedBitrate = cupertinoPacketizer.getCalculatedBitrate();
								else if (dvrMode)
									calculatedBitrate = dvrTotalBitrate;
								else if (vodIndex != null)
									calculatedBitrate = vodIndex.getAudioBitrate() + vodIndex.getVideoBitrate() + vodIndex.getID3Bitrate(false);

								if (calculatedBitrate > 0)
									calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

								if (calculatedBitrate > 0)
								{
									defaultVideoBitrate = (int) calculatedBitrate;
									if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
										defaultVideoBitrate = maxCalulatedVideoBitrate;
								}
							}

							// The audio bitrate follows the same rule. For an index, the index's
							// audio-side ID3 bitrate is added to its audio bitrate.
							if (useCalculatedAudioBitrate)
							{
								long calculatedBitrate = 0;
								if (cupertinoPacketizer != null)
									calculatedBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
								else if (dvrMode)
									calculatedBitrate = dvrAudioBitrate;
								else if (vodIndex != null)
									calculatedBitrate = vodIndex.getAudioBitrate() + vodIndex.getID3Bitrate(true);

								if (calculatedBitrate > 0)
									calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

								if (calculatedBitrate > 0)
								{
									defaultAudioBitrate = (int) calculatedBitrate;
									if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
										defaultAudioBitrate = maxCalulatedAudioBitrate;
								}
							}

							// Attributes gathered above are discarded when the context disables
							// codecs or resolution.
							if (!calculateCodecs)
							{
								codecsAttr = "";
								audioCodecsAttr = "";
							}
							if (!calculateResolution)
								resolutionAttr = "";

							// The version defaults to 3. A context value of 0 or less leaves out
							// the version line.
							int extXVersion = 3;
							if (info.appContext != null && info.appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
								extXVersion = info.appContext.getExtXVersion();

							StringBuffer buffer = new StringBuffer();
							buffer.append(Base64.regionMatches("", -7 - 29));
							if (extXVersion > 0)
								buffer.append(Base64.regionMatches("", -7 - 49).replace("", extXVersion + "") + "\n");
							buffer.append(Base64.regionMatches("", 1344 / 207) + defaultVideoBitrate + codecsAttr + resolutionAttr + "\n");
							// Each entry URI is either relative, built from the chunklist name
							// plus a fixed suffix, or absolute, built from the base URL plus the
							// encoded stream URI. The query string is appended when it is
							// non-empty.
							buffer.append((relativePlaylistPlaylists ? chunklistName + Base64.regionMatches("", 40 - -5) : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(streamUri))
									+ (queryString.length() > 0 ? "" + queryString : "") + "\n");
							// The second entry repeats the URI with the audio-only parameter, so a
							// chunk-list request for it sets audioOnly.
							if (autoCreateMultibitratePlaylist && addAudioOnlyRendition)
							{
								buffer.append(Base64.regionMatches("", 63 - -12) + defaultAudioBitrate + audioCodecsAttr + "\n");
								buffer.append((relativePlaylistPlaylists ? chunklistName + FileChunk.getChars(850 / 225, "") : info.playlistBaseUrl + "" + HTTPStreamerUtils.urlEncode(streamUri))
										+ "" + audioOnlyQueryParameter + (queryString.length() > 0 ? "" + queryString : "") + "\n");
							}
							playlistFileData = buffer.toString();
						}
						else
						{
							HTTPStreamerStreamNameParts thisHlsChunkNameParts = nameParts;
							String thisStreamName = info.streamName;

							// A bitrate in the URL picks the matching rendition from the index and
							// resolves that rendition's name. When no rendition matches, the
							// requested stream is used.
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) httpStreamerSession;

								m3u8Index = httpStreamerSessionCupertino.getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName,
										playStart, playDuration);

								if (m3u8Index != null)
								{
									String streamName = m3u8Index.getStreamNameByBitrate(info.bitrate);
									if (streamName != null)
									{
										thisStreamName = streamName;
										thisHlsChunkNameParts = resolveStreamName(httpStreamerSession, info.appInstance, repeaterMode, thisStreamName);
									}
								}
							}

							if (dvrMode)
							{
								if (repeaterMode)
									startDvrRepeat(info.appContext, nameParts.repeaterName);

								String streamName = thisHlsChunkNameParts.resolvedName;
								IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
								if (parentManager == null)
								{
									if (repeaterMode)
									{
										info.pending = true;
										break processRequest;
									}

									WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(-44 - -54, ""), Base64.regionMatches("", 368 / 96), info.requestUri, streamName));
									break processRequest;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
								IDvrStreamStore dvrStore = parentManager.getStreamStore(dvrStreamVersion);
								if (dvrStore == null)
								{
									if (repeaterMode)
									{
										info.pending = true;
										break processRequest;
									}

									WMSLoggerFactory.getLogger(CLASS).warn(
											String.format(Base64.regionMatches("", 7 * 55), FileChunk.getChars(686 / 106, ""), info.requestUri, dvrStreamVersion));
									break processRequest;
								}

								// A DVR store that cannot yet cover the playlist request parks the
								// request instead of returning a short list.
								if (!dvrPlayerAdapter.isPlaylistReady(dvrStore, dvrPlaylistRequest))
								{
									info.pending = true;
									break processRequest;
								}

								// A multi-bitrate playlist is produced only when the alignment
								// spans more than one rendition.
								boolean hasMbrAlignment = (mbrAlignment != null && mbrAlignment.size() > 1);
								byte[] respData = null;

								if (hasMbrAlignment)
									respData = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dvrStore, info.audioOnly, dvrPlaylistRequest,
											mbrAlignment);
								else
									respData = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dvrStore, info.audioOnly, dvrPlaylistRequest, mbrAlignment);

								// An empty result is treated as not ready yet, not as an error.
								if (ArrayUtils.isEmpty(respData))
								{
									info.pending = true;
									break processRequest;
								}

								playlistFileData = new String(respData);

								// DVR chunk lists have their query-string placeholders replaced
								// here, and their gzip settings come from the DVR adapter context.
								playlistFileData = replaceToken(playlistFileData, FileChunk.getChars(-37 - -6, ""), queryStringNoDvr);
								playlistFileData = replaceToken(playlistFileData, FileChunk.getChars(59 * 31, ""), queryString);

								DvrPlayerAdapterContextCupertino dctext = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
								useGzip = dctext.useGzip;
								minGzipPlaylistSize = dctext.gzipThreshold;
							}
							else
							{
								if (isLive)
								{
									MediaStreamMap streamMap = info.appInstance.getStreams();
									if (repeaterMode)
										startLiveStreamRepeat(info.appContext, thisHlsChunkNameParts.repeaterName);

									ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(thisHlsChunkNameParts.resolvedName, liveStreamPacketizer, false);
									if (packetizer == null)
									{
										if (repeaterMode)
										{
											info.pending = true;
											break processRequest;
										}
										WMSLoggerFactory.getLogger(CLASS).warn(
												FileChunk.getChars(1326 / 205, "") + info.requestUri + Base64.regionMatches("", 118 + 97) + thisHlsChunkNameParts.resolvedName);
										break processRequest;
									}

									if (info.audioOnly)
										playlistFileData = ((LiveStreamPacketizerCupertino) packetizer).getPlaylistAudioStr();
									else
										playlistFileData = ((LiveStreamPacketizerCupertino) packetizer).getPlaylistStr();

									// An empty packetizer playlist means there are no chunks yet,
									// so the request is parked even outside repeater mode.
									if (((LiveStreamPacketizerCupertino) packetizer).isEmptyPlaylist())
									{
										info.pending = true;
										break processRequest;
									}
								}
								else
								{
									m3u8Index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, thisStreamName,
											thisHlsChunkNameParts.streamExt, thisHlsChunkNameParts.resolvedName, playStart, playDuration);

									if (m3u8Index == null)
										break processRequest;

									playlistFileData = m3u8Index.getPlaylistStr(info.audioOnly);
								}
							}
							replaceTokens = true;
						}

						// An empty body is parked only in repeater mode; otherwise the request
						// ends with 404.
						if (playlistFileData == null || playlistFileData.length() <= 0)
						{
							if (repeaterMode)
								info.pending = true;
							break processRequest;
						}

						// Placeholders are replaced in this order: base URL, encoded names, the
						// bitrate suffix (only when a bitrate was given), parameter names, and
						// finally the two query-string tokens through replaceToken, so an empty
						// value also removes its separator.
						if (replaceTokens)
						{
							String bitrateStr = "";
							if (info.bitrate > 0)
							{
								bitrateStr = Base64.regionMatches("", 8 - -38) + info.bitrate;
							}
							playlistFileData = playlistFileData.replace(Base64.regionMatches("", 63 - 22), info.playlistBaseUrl);
							playlistFileData = playlistFileData.replace(Base64.regionMatches("", 788 / 232), HTTPStreamerUtils.urlEncode(info.appName));
							playlistFileData = playlistFileData.replace(FileChunk.getChars(13 * 51, ""), HTTPStreamerUtils.urlEncode(info.appInstanceName));
							playlistFileData = playlistFileData.replace(FileChunk.getChars(-5 - 24, ""), HTTPStreamerUtils.urlEncode(info.streamName));
							playlistFileData = playlistFileData.replace(Base64.regionMatches("", -49 - -26), bitrateStr);
							playlistFileData = playlistFileData.replace(FileChunk.getChars(10 - 62, ""), "" + audioOnlyQueryParameter);
							playlistFileData = playlistFileData.replace(Base64.regionMatches("", 165 / 50), "" + playStartQueryParameter);
							playlistFileData = playlistFileData.replace(Base64.regionMatches("", 35 * 17), "" + playDurationQueryParameter);
							playlistFileData = replaceToken(playlistFileData, FileChunk.getChars(29 * 41, ""), queryStringNoDvr);
							playlistFileData = replaceToken(playlistFileData, FileChunk.getChars(35 * 5, ""), queryString);
						}

						if (httpStreamerSession != null)
							httpStreamerSession.addUserHTTPHeaders(httpResponse);

						boolean doGzip = acceptsGzipEncoding(httpRequest);
						// The body is compressed only when the client accepts gzip, gzip is
						// enabled, and the body is longer than the threshold in characters.
						// useGzip is set only in the DVR chunk-list branch, so other playlists are
						// sent uncompressed.
						boolean gzipBytes = useGzip && playlistFileData.length() > minGzipPlaylistSize;
						if (doGzip && gzipBytes)
						{
							httpResponse.setHeader(FileChunk.getChars(93 + 100, ""), "");
						}

						httpResponse.setHeader(Base64.regionMatches("", 277 / 45), playlistMimeType);
						httpResponse.setHeader(Base64.regionMatches("", 13 * 17), info.appContext.getCacheControlPlaylist());
						httpResponse.setHeader(FileChunk.getChars(406 / 86, ""), getHTTPDate());

						byte data[] = playlistFileData.getBytes();
						if (doGzip && gzipBytes)
							data = ZipUtils.toGzip(data);

						httpResponse.getOutputStream().write(data);
						info.handled = true;
						// Body plus header bytes count as one outgoing message in the session's
						// statistics.
						if (data != null && httpStreamerSession != null)
							httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + httpResponse.getHeaderSize(), 1);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 16 - 26) + e.toString());
			e.printStackTrace();
		}

		// Shared tail: an unhandled pending request parks the underlying request on the connection
		// for service to retry, and any other unhandled request gets 404.
		if (!info.handled)
		{
			if (info.pending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest) httpRequest;
				info.sessionInfo.setPendingRequest(req.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves the encryption key for a stream. It answers 403 when the context disables key
	 * requests, then runs the same licence check and session steps as onPlaylist and finds the key
	 * info from a DVR store, live packetizer or index. Only internal keys are served: the module
	 * hooks run first, the session may then be rejected or redirected, and finally the key bytes
	 * are written with the key mime type and key cache setting. Lookup failures end in 404 because
	 * this handler never sets pending.
	 */
	public void onEncKey(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(1427 / 218, ""));

		processRequest:
		try
		{
			if (info.parseRequest(httpRequest, Base64.regionMatches("", 70 + 103)))
			{
				setThreadContext(info.appInstance);

				if (!info.appContext.isEnableOnEncKey())
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 804 / 130) + info.requestUri + FileChunk.getChars(88 + 17, ""));
					httpResponse.setResponseCode(403);
					info.handled = true;
					break processRequest;
				}

				String remoteIpAddress = getStreamDomainStr(info.appInstance, info.streamName);
				boolean isLive = isLive(info.appInstance);
				boolean repeaterMode = isRepeater(info.appInstance);
				boolean dvrMode = isDvr(info.appInstance, info.queryParams);
				String dvrId = determineDvrId(dvrMode, repeaterMode);
				String currentSessionId = parseSessionId(info.queryStr);

				boolean httpOriginOn = info.appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// licence check, repeated at most every five seconds
					if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > 5000)
					{
						this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						try
						{
							String appStr = (String) MediaStreamBase.sinfo.get("");
							BigInteger key = (BigInteger) MediaStreamBase.sinfo.get("");
							String sinfo = RTMPRequestAdapter.fS(key.toByteArray(), appStr);

							if (sinfo.indexOf(FileChunk.getChars(39 - 23, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 51 * 55)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, info.appContext, currentSessionId, remoteIpAddress, httpOriginOn,
						lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
				boolean sessionCreated = sessionGetResponse.didCreate;

				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, httpRequest);
				HTTPStreamerStreamNameParts nameParts = resolveStreamName(phantomSession, info.appInstance, repeaterMode, info.streamName);
				if (nameParts.resolvedName != null)
				{
					if (sessionCreated)
					{
						httpStreamerSession.setStreamExt(nameParts.streamExt);
						httpStreamerSession.setStreamName(nameParts.resolvedName);

						// Key requests store a DvrSessionInfo without a playlist request or
						// alignment.
						if (dvrMode)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
					}

					boolean isPlaylistValid = false;
					boolean isSessionValidated = false;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr,
								FileChunk.getChars(-60 - 8, ""), httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrMode, isLive);
						isSessionValidated = sessionValid.isValidated;
						isPlaylistValid = sessionValid.isActive;
						// The session is registered on the connection here, before the validation
						// result is acted on.
						info.sessionInfo.addHTTPSession(httpStreamerSession);
					}

					if (httpStreamerSession != null)
					{
						if (!isSessionValidated)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(61 * 27, "") + info.requestUri + Base64.regionMatches("", 23 * 29));
							httpResponse.setResponseCode(403);
							info.handled = true;
						}
						else if (!isPlaylistValid)
						{
							httpResponse.setResponseCode(403);
							info.handled = true;
						}
						else
						{
							long playStart = httpStreamerSession == null ? 0l : httpStreamerSession.getPlayStart();
							long playDuration = httpStreamerSession == null ? -1l : httpStreamerSession.getPlayDuration();

							String propString = info.queryParams.get(playStartQueryParameter);
							if (propString != null)
							{
								try
								{
									playStart = Long.parseLong(propString);
								}
								catch (Exception e)
								{
								}
							}
							propString = info.queryParams.get(playDurationQueryParameter);
							if (propString != null)
							{
								try
								{
									playDuration = Long.parseLong(propString);
								}
								catch (Exception e)
								{
								}
							}

							info.queryParams.put(Base64.regionMatches("", 15 * 5), httpStreamerSession.getSessionId());

							IHTTPStreamerCupertinoIndex m3u8Index = null;

							HTTPStreamerStreamNameParts thisHlsChunkNameParts = nameParts;
							String thisStreamName = info.streamName;

							// A bitrate in the URL selects a rendition from the index, and on the
							// way the session's domains and repeater locks are updated just as in
							// onPlaylist.
							if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
							{
								m3u8Index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, nameParts.streamExt, nameParts.resolvedName,
										playStart, playDuration);

								if (m3u8Index != null)
								{
									if (httpStreamerSession != null)
									{
										List<String> modList = m3u8Index.getStreamNamesRaw();
										httpStreamerSession.addStreamDomainStrs(modList);

										if (repeaterMode && !dvrMode)
										{
											List<String> restrictedStreams = m3u8Index.getStreamNames();
											httpStreamerSession.lockRepeaterStreams(restrictedStreams, liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
										}
										else if (dvrMode && repeaterMode)
										{
											List<String> restrictedStreams = m3u8Index.getStreamNames();
											httpStreamerSession.lockRepeaterStreams(restrictedStreams, dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
										}
									}

									String streamName = m3u8Index.getStreamNameByBitrate(info.bitrate);
									if (streamName != null)
									{
										thisStreamName = streamName;
										thisHlsChunkNameParts = resolveStreamName(httpStreamerSession, info.appInstance, repeaterMode, thisStreamName);
									}
								}
							}

							CupertinoEncInfo encInfo = null;
							if (dvrMode)
							{
								String streamName = thisHlsChunkNameParts.resolvedName;
								IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
								if (parentManager == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 791 / 175) + info.requestUri
											+ FileChunk.getChars(1418 / 226, "") + streamName);
									break processRequest;
								}

								String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
								IDvrStreamStore dvrStore = parentManager.getStreamStore(dvrStreamVersion);
								if (dvrStore == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(
											FileChunk.getChars(54 - -23, "") + info.requestUri + Base64.regionMatches("", 66 + 123)
													+ dvrStreamVersion);
									break processRequest;
								}

								// DVR key info is built from a fixed key string and marked
								// internal, so it passes the internal check below.
								String cupertinoKey = FileChunk.getChars(101 + 122, "");
								encInfo = new CupertinoEncInfo(cupertinoKey, cupertinoKey.getBytes(), Base64.regionMatches("", 59 * 41));
								encInfo.setInternal(true);
							}
							else if (isLive)
							{
								IApplicationInstance appInstance = info.appInstance;
								MediaStreamMap streamMap = appInstance.getStreams();
								ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(thisHlsChunkNameParts.resolvedName, liveStreamPacketizer, false);

								if (packetizer == null)
								{
									WMSLoggerFactory.getLogger(CLASS).warn(
											Base64.regionMatches("", 34 - 11) + info.requestUri + FileChunk.getChars(13 * 51, "") + liveStreamPacketizer);
									break processRequest;
								}
								// Live key info comes from the packetizer. A null result leaves
								// the request unhandled, which ends in 404.
								encInfo = ((LiveStreamPacketizerCupertino) packetizer).getEncryptionInfo();
							}
							else
							{
								m3u8Index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, thisStreamName,
										thisHlsChunkNameParts.streamExt, thisHlsChunkNameParts.resolvedName, playStart, playDuration);
								if (m3u8Index == null)
									break processRequest;

								encInfo = m3u8Index.getEncInfo();
							}

							byte[] data = null;
							// Key info that is absent or not internal is never served by this
							// method, and the request falls through to 404.
							if (encInfo != null && encInfo.isInternal())
							{
								// The accept and redirect checks run after this hook, so they see
								// whatever session state the hook left.
								info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpStreamerSession, httpRequest, httpResponse);

								if (!httpStreamerSession.isAcceptSession())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 269 / 41) + info.requestUri + Base64.regionMatches("", 24 + 32));
									httpResponse.setResponseCode(403);
									info.handled = true;
									break processRequest;
								}
								else if (httpStreamerSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(CLASS).info(
											Base64.regionMatches("", -12 - 53) + info.requestUri + Base64.regionMatches("", 93 + 27)
													+ httpStreamerSession.getSessionId() + Base64.regionMatches("", 48 - 33)
													+ httpStreamerSession.getRedirectSessionURL());
									httpStreamerSession.doSessionRedirect(httpResponse);
									info.handled = true;
									break processRequest;
								}

								data = encInfo.getEncKeyBytes();

								// Null key bytes leave the request unhandled, which gives 404.
								if (data != null)
								{
									HTTPStreamerSessionCupertino httpStreamerSessionCupertino = (HTTPStreamerSessionCupertino) httpStreamerSession;
									// The data hook sees the key bytes before headers are set and
									// the bytes are written.
									info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData(httpStreamerSessionCupertino, httpRequest, httpResponse, data);
									if (httpStreamerSession != null)
										httpStreamerSession.addUserHTTPHeaders(httpResponse);

									httpResponse.setHeader(Base64.regionMatches("", -38 - -64), keyMimeType);
									httpResponse.setHeader(FileChunk.getChars(47 - 21, ""), info.appContext.getCacheControlEncKey());
									httpResponse.setHeader(Base64.regionMatches("", 13 * 33), getHTTPDate());
									httpResponse.getOutputStream().write(data);
									if (data != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(data.length + httpResponse.getHeaderSize(), 1);
									info.handled = true;
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 121 - 37) + e.toString());
			e.printStackTrace();
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest) httpRequest;
				info.sessionInfo.setPendingRequest(req.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk. After the licence check and session steps it takes the chunk file
	 * name from the end of the URI and picks the source by session type: 3 reads a DVR store, 2
	 * reads an index, and anything else reads the live packetizer. It writes the chunk's blocks,
	 * trimmed to the requested byte range when there is one, with a content type chosen by the
	 * chunk's stream mode. A missing chunk gives 404; this handler never parks a request.
	 */
	public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", -53 - 16));

		int totalBytesWritten = 0;

		processRequest:
		try
		{
			if (info.parseRequest(httpRequest, FileChunk.getChars(51 * 19, "")))
			{
				setThreadContext(info.appInstance);

				String remoteIpAddress = getStreamDomainStr(info.appInstance, info.streamName);
				boolean isLive = isLive(info.appInstance);
				boolean repeaterMode = isRepeater(info.appInstance);
				boolean dvrMode = isDvr(info.appInstance, info.queryParams);
				String dvrId = determineDvrId(dvrMode, repeaterMode);

				String currentSessionId = parseSessionId(info.queryStr);

				boolean httpOriginOn = info.appContext.isHTTPOriginOn();
				if (httpOriginOn)
				{
					// licence check, repeated at most every five seconds
					if (this.lastHTTPOriginLicenseCheck < 0 || (lastHTTPOriginLicenseCheck - this.lastHTTPOriginLicenseCheck) > 5000)
					{
						this.lastHTTPOriginLicenseCheck = lastHTTPOriginLicenseCheck;
						try
						{
							String appStr = (String) MediaStreamBase.sinfo.get("");
							BigInteger key = (BigInteger) MediaStreamBase.sinfo.get("");
							String sinfo = RTMPRequestAdapter.fS(key.toByteArray(), appStr);

							if (sinfo.indexOf(FileChunk.getChars(35 * 27, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
									&& sinfo.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 13 * 49)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
						catch (Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
				}

				HTTPSessionGetResponse sessionGetResponse = getOrCreateSession(httpRequest, this, info.appContext, currentSessionId, remoteIpAddress, httpOriginOn,
						lastHTTPOriginLicenseCheck);
				IHTTPStreamerSession httpStreamerSession = sessionGetResponse.httpStreamerSession;
				boolean sessionCreated = sessionGetResponse.didCreate;

				IHTTPStreamerSession phantomSession = createPhantomSessionIfNeeded(httpStreamerSession, httpRequest);
				HTTPStreamerStreamNameParts nameParts = resolveStreamName(phantomSession, info.appInstance, repeaterMode, info.streamName);
				if (nameParts.resolvedName != null)
				{
					if (sessionCreated)
					{
						httpStreamerSession.setStreamExt(nameParts.streamExt);
						httpStreamerSession.setStreamName(nameParts.resolvedName);

						if (dvrMode)
							httpStreamerSession.setDvrSessionInfo(new DvrSessionInfo(info.appInstance, dvrId));
					}

					boolean isSessionValidated = false;
					// isPlaylistValid starts true, but without a session validation stays false,
					// so the request still ends with 403.
					boolean isPlaylistValid = true;
					int streamType = 0;
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid sessionValid = markSessionValid(info.appInstance, nameParts.resolvedName, nameParts.streamExt, info.queryStr, FileChunk.getChars(960 / 207, ""),
								httpStreamerSession, httpRequest.getRemoteAddr(), lastHTTPOriginLicenseCheck, dvrMode, isLive);
						isSessionValidated = sessionValid.isValidated;
						isPlaylistValid = sessionValid.isActive;
						// The session type drives the choice of source below. A value of 0 means
						// it is not known yet, and it is then derived from the live and DVR flags.
						streamType = httpStreamerSession.getSessionType();
						info.sessionInfo.addHTTPSession(httpStreamerSession);
					}

					if (!isSessionValidated)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -48 - 19) + info.requestUri + Base64.regionMatches("", 1199 / 253));
						httpResponse.setResponseCode(403);
						info.handled = true;
					}
					else if (!isPlaylistValid)
					{
						httpResponse.setResponseCode(403);
						info.handled = true;
					}
					else
					{
						if (sessionCreated)
							notifySessionCreate(httpStreamerSession, info.appInstance);

						if (!(httpStreamerSession.isValidStreamDomainStr(remoteIpAddress)) && info.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(
									Base64.regionMatches("", 61 * 33) + info.requestUri + FileChunk.getChars(206 / 38, "") + remoteIpAddress
											+ Base64.regionMatches("", 33 - 55) + httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							info.handled = true;
						}
						else if (isPlaylistValid)
						{
							if (httpStreamerSession != null && !httpStreamerSession.isAcceptSession())
							{
								WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(1 - -9, "") + info.requestUri + Base64.regionMatches("", 55 + 16));
								httpResponse.setResponseCode(403);
								info.handled = true;
							}
							else if (httpStreamerSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(CLASS).info(
										FileChunk.getChars(35 + 68, "") + info.requestUri + FileChunk.getChars(25 * 29, "") + httpStreamerSession.getSessionId()
												+ FileChunk.getChars(5 + 24, "") + httpStreamerSession.getRedirectSessionURL());
								httpStreamerSession.doSessionRedirect(httpResponse);
								info.handled = true;
							}
							else
							{
								int cp = info.requestUri.lastIndexOf("");
								if (cp >= 0)
								{
									// The chunk file name is the tail of the request URI with any
									// trailing query text removed.
									String chunkFile = info.requestUri.substring(cp + 1);
									cp = chunkFile.indexOf("");
									if (cp >= 0)
										chunkFile = chunkFile.substring(0, cp);
									LiveStreamPacketizerCupertinoChunk fragments = null;

									if (streamType == 0)
										streamType = determineSessionType(isLive, dvrMode);

									long playStart = httpStreamerSession == null ? 0l : httpStreamerSession.getPlayStart();
									long playDuration = httpStreamerSession == null ? -1l : httpStreamerSession.getPlayDuration();

									String propString = info.queryParams.get(playStartQueryParameter);
									if (propString != null)
									{
										try
										{
											playStart = Long.parseLong(propString);
										}
										catch (Exception e)
										{
										}
									}
									propString = info.queryParams.get(playDurationQueryParameter);
									if (propString != null)
									{
										try
										{
											playDuration = Long.parseLong(propString);
										}
										catch (Exception e)
										{
										}
									}

									HTTPStreamerStreamNameParts thisHlsChunkNameParts = nameParts;
									String thisStreamName = info.streamName;

									// When the URL names a bitrate, the matching rendition's name
									// replaces the requested one before any source lookup.
									if (info.bitrate > 0 && info.appInstance.getMediaReaderContentType(nameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex m3u8Index = ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName,
												nameParts.streamExt, nameParts.resolvedName, playStart, playDuration);
										if (m3u8Index != null)
										{
											if (httpStreamerSession != null)
											{
												List<String> modList = m3u8Index.getStreamNamesRaw();
												httpStreamerSession.addStreamDomainStrs(modList);

												if (repeaterMode && !dvrMode)
												{
													List<String> restrictedStreams = m3u8Index.getStreamNames();
													httpStreamerSession.lockRepeaterStreams(restrictedStreams, liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
												}
												else if (dvrMode && repeaterMode)
												{
													List<String> restrictedStreams = m3u8Index.getStreamNames();
													httpStreamerSession.lockRepeaterStreams(restrictedStreams, dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
												}
											}

											String streamName = m3u8Index.getStreamNameByBitrate(info.bitrate);
											if (streamName != null)
											{
												thisStreamName = streamName;
												thisHlsChunkNameParts = resolveStreamName(httpStreamerSession, info.appInstance, repeaterMode, thisStreamName);
											}
										}
									}

									if (streamType == 3)
									{
										if (repeaterMode)
											startDvrRepeat(info.appContext, nameParts.repeaterName);

										String streamName = thisHlsChunkNameParts.resolvedName;
										IDvrStreamManager parentManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrId, streamName, true);
										if (parentManager == null)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(761 / 180, ""), Base64.regionMatches("", 392 / 74), info.requestUri,
													streamName));
											break processRequest;
										}

										String dvrStreamVersion = getOrDetermineDvrStreamVersion(parentManager, httpStreamerSession, streamName);
										IDvrStreamStore dvrStore = parentManager.getStreamStore(dvrStreamVersion);
										if (dvrStore == null)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(
													String.format(FileChunk.getChars(82 + 4, ""), FileChunk.getChars(1025 / 209, ""), info.requestUri, dvrStreamVersion));
											break processRequest;
										}

										// The alignment stored with the session maps a chunk index
										// in one rendition to the store and index that actually
										// hold the data.
										IDvrMbrPlaylistAlignment mbrAlignment = null;
										if (httpStreamerSession != null)
											mbrAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpStreamerSession);

										fragments = getDvrCupertinoFragments(info.appContext, dvrStore, chunkFile, mbrAlignment);
									}
									else if (streamType == 2)
									{
										IHTTPStreamerCupertinoIndex m3u8Index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino) httpStreamerSession).getIndex(info.appContext,
												httpStreamerSession, thisStreamName, thisHlsChunkNameParts.streamExt, thisHlsChunkNameParts.resolvedName, playStart, playDuration);
										if (m3u8Index == null)
											break processRequest;

										// The chunk is looked up in the audio-only or full form,
										// depending on the request's audioOnly flag.
										fragments = m3u8Index.getChunk(chunkFile, info.audioOnly);
										((HTTPStreamerSessionCupertino) httpStreamerSession).logVODChunk(fragments);
									}
									else
									{
										MediaStreamMap streamMap = info.appInstance.getStreams();
										if (repeaterMode)
											startLiveStreamRepeat(info.appContext, thisHlsChunkNameParts.repeaterName);
										ILiveStreamPacketizer packetizer = streamMap.getLiveStreamPacketizer(thisHlsChunkNameParts.resolvedName, liveStreamPacketizer, false);
										if (packetizer == null)
										{
											WMSLoggerFactory.getLogger(CLASS).warn(
													Base64.regionMatches("", 47 * 31) + info.requestUri + Base64.regionMatches("", 62 - -48) + thisHlsChunkNameParts.resolvedName);
											break processRequest;
										}

										if (info.audioOnly)
											fragments = ((LiveStreamPacketizerCupertino) packetizer).getChunkAudioByFilename(chunkFile);
										else
											fragments = ((LiveStreamPacketizerCupertino) packetizer).getChunkByFilename(chunkFile);
										((HTTPStreamerSessionCupertino) httpStreamerSession).logLiveChunk(fragments);
									}

									if (fragments != null)
									{
										// The play is logged once per session, because
										// checkAndSetPlayLogged flips its flag on the first call.
										if (!(httpStreamerSession.checkAndSetPlayLogged()))
										{
											WMSLoggerFactory.getLogger(CLASS).info(null, httpStreamerSession.getStream(), FileChunk.getChars(750 / 193, ""), "", 200,
													httpStreamerSession.getStreamName());
										}
										String contentType = this.videoMimeType;
										// Modes 2, 3 and 4 select the MP3, AAC and AC3 types. Any
										// other mode keeps the video type.
										switch (fragments.getStreamMode())
										{
										case 2:
											contentType = audioMP3MimeType;
											break;
										case 3:
											contentType = audioAACMimeType;
											break;
										case 4:
											contentType = audioAC3MimeType;
											break;
										}

										if (httpStreamerSession != null)
											httpStreamerSession.addUserHTTPHeaders(httpResponse);

										httpResponse.setHeader(FileChunk.getChars(25 * 5, ""), contentType);
										// Cacheable chunks get a fixed cache value; all others get
										// the context's media chunk setting.
										httpResponse.setHeader(FileChunk.getChars(-66 - 60, ""),
												fragments.isCacheable() ? FileChunk.getChars(49 * 63, "") : info.appContext.getCacheControlMediaChunk());
										httpResponse.setHeader(Base64.regionMatches("", 46 + 56), getHTTPDate());

										OutputStream outstr = httpResponse.getOutputStream();
										IFasterByteArrayWriteReference faWriter = null;
										// A writer that exposes the faster interface is given the
										// blocks directly instead of going through the plain
										// stream.
										if (outstr instanceof IFasterByteArrayWriteReference)
										{
											faWriter = (IFasterByteArrayWriteReference) outstr;
										}

										List<LiveStreamingCupertinoBlock> blockList = fragments.getBlockList();

										Iterator<LiveStreamingCupertinoBlock> iterator = blockList.iterator();
										if (httpRequest instanceof HTTPStreamerRequest)
										{
											HTTPStreamerByteRange bRange = ((HTTPStreamerRequest) httpRequest).getByteRange();
											if (bRange != null)
											{
												// collect only the part of the blocks that lies inside the requested range
												List<LiveStreamingCupertinoBlock> rangeBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
												int rangeBytesWritten = 0;

												// Normalises the range. A negative start with a
												// positive length is a suffix range counted from the
												// end: a size of 1000 and length 200 gives start
												// 800, floored at 0. A negative start without a
												// length, or a non-positive length, means read to
												// the end.
												int bRangeStart = (int) bRange.getRangeStart();
												int bRangeLen = (int) bRange.getRangeLen();

												if (bRangeStart < 0)
												{
													if (bRangeLen > 0)
													{
														bRangeStart = fragments.getSize() - bRangeLen;
														if (bRangeStart < 0)
															bRangeStart = 0;
													}
													else
													{
														bRangeStart = 0;
														bRangeLen = Integer.MAX_VALUE;
													}
												}
												else
												{
													if (bRangeLen <= 0)
														bRangeLen = Integer.MAX_VALUE;
												}

												// Walks the blocks, skipping bytes until the start
												// offset is used up, then takes up to the remaining
												// length from each block. For example, with two
												// 500-byte blocks, start 700 and length 200, the
												// first block is skipped entirely and the second
												// yields offset 200, length 200.
												while (iterator.hasNext())
												{
													LiveStreamingCupertinoBlock lsb = iterator.next();
													byte[] bufferArray = lsb.getBuffer();
													int off = lsb.getOffset();
													int len = lsb.getLen();

													if (bRangeStart > 0)
													{
														int start = bRangeStart;
														if (start > len)
															start = len;

														bRangeStart -= start;
														off += start;
														len -= start;
													}

													if (bRangeStart > 0)
														continue;

													if (bRangeLen > 0)
													{
														int writeLen = bRangeLen;
														if (writeLen > len)
															writeLen = len;

														bRangeLen -= writeLen;

														rangeBytesWritten += writeLen;
														rangeBlockList.add(new LiveStreamingCupertinoBlock(bufferArray, off, writeLen));
													}

													if (bRangeLen <= 0)
														break;
												}

												// The reply becomes 206 with a Content-Range built
												// from the requested start only when some bytes fall
												// inside the range. Otherwise the full chunk is sent
												// with the normal status.
												if (rangeBytesWritten > 0)
												{
													httpResponse.setResponseCode(206);
													httpResponse.setHeader(Base64.regionMatches("", 41 * 25), FileChunk.getChars(19 * 51, "") + bRange.getRangeStart() + ""
															+ (bRange.getRangeStart() + rangeBytesWritten - 1) + "" + fragments.getSize());

													iterator = rangeBlockList.iterator();
												}
											}
										}

										while (iterator.hasNext())
										{
											LiveStreamingCupertinoBlock lsb = iterator.next();
											if (faWriter != null)
												faWriter.write(lsb.getBuffer(), lsb.getOffset(), lsb.getLen(), true);
											else
												outstr.write(lsb.getBuffer(), lsb.getOffset(), lsb.getLen());
											// totalBytesWritten counts body bytes only; header
											// size is added just for the session counter.
											totalBytesWritten += lsb.getLen();
										}
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(245 / 41, "") + totalBytesWritten);
										}
										if (httpStreamerSession != null)
										{
											IMediaStream mds = httpStreamerSession.getStream();
											if (mds != null)
												mds.getMediaIOPerformance().incrementMessagesOut(totalBytesWritten, 1);
											httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(totalBytesWritten + httpResponse.getHeaderSize(), 1);
										}

										info.handled = true;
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
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(29 * 59, "") + e.toString());
			e.printStackTrace();
		}

		if (!info.handled)
		{
			if (info.pending)
			{
				HTTPStreamerRequest req = (HTTPStreamerRequest) httpRequest;
				info.sessionInfo.setPendingRequest(req.getRTMPRequest());
			}
			else
				httpResponse.setResponseCode(404);
		}
	}

	/**
	 * Turns a chunk file name into an index and a stream mode. When the multi-bitrate alignment
	 * has an entry for that index, it switches to that entry's store, index and seek delta. It
	 * fetches the video chunk unless the mode is audio-only and fetches the audio chunk when the
	 * store has audio, then has the DVR adapter convert them into one chunk. Returns null when
	 * neither chunk exists at the index or there is no store; the aux entry and chunk are passed
	 * as null.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStore, String chunkFile,
			IDvrMbrPlaylistAlignment mbrAlignment)
	{
		DvrChunk videoDvrChunk = null;
		DvrManifestEntry videoEntry = null;
		DvrChunk audioDvrChunk = null;
		DvrManifestEntry audioEntry = null;
		DvrChunk auxDvrChunk = null;
		DvrManifestEntry auxEntry = null;

		int index = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFile);
		int fileMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFile);
		boolean isAudio = false;

		// Modes 2 to 4 are audio-only files, so no video is fetched for them.
		switch (fileMode)
		{
		case 2:
		case 3:
		case 4:
			isAudio = true;
			break;
		}

		IDvrStreamStore alignedStore = dvrStore;
		int alignedIndex = index;

		long seekDelta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrAlignment != null)
		{
			alignedEntry = mbrAlignment.getAlignedEntryByIndex(dvrStore, index);
		}

		if (alignedEntry != null)
		{
			alignedStore = alignedEntry.actualStore;
			alignedIndex = (int) alignedEntry.actualStoreIndex;
			seekDelta = alignedEntry.delta;
		}

		if (alignedStore != null)
		{
			if (!isAudio && alignedStore.hasVideo())
			{
				videoEntry = alignedStore.getRecordedEntryByIndex(9, alignedIndex);
				videoDvrChunk = alignedStore.getDvrChunkByIndex(9, alignedIndex);
			}
			if (alignedStore.hasAudio())
			{
				audioEntry = alignedStore.getRecordedEntryByIndex(8, alignedIndex);
				audioDvrChunk = alignedStore.getDvrChunkByIndex(8, alignedIndex);
			}

			// With neither track present there is nothing to convert, so the request ends as not
			// found.
			if (videoDvrChunk == null && audioDvrChunk == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(
						String.format(FileChunk.getChars(757 / 184, ""), FileChunk.getChars(23 * 47, ""), alignedStore.getContextStr(), alignedIndex,
								audioEntry, videoEntry));
				return null;
			}

			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino) dvrPlayerAdapter;
			LiveStreamPacketizerCupertinoChunk fragments = (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapterCupertino.convertDvrChunks(appContext, alignedStore, fileMode, videoEntry, videoDvrChunk,
					audioEntry, audioDvrChunk, auxEntry, auxDvrChunk, seekDelta);

			return (fragments);
		}

		return null;
	}

	/**
	 * Gives every new session the concrete type that the handlers cast to.
	 */
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}

	/**
	 * Reads an input file at a fixed path: an 8-byte IV at offset 20, and the payload as
	 * everything after the first 1178 bytes. It decrypts the payload with a fixed content key
	 * through PlayReadyEncryptor and writes the result to a fixed output path, deleting any
	 * earlier output first. Errors are printed rather than thrown. The loop body runs once.
	 */
	public void authentec()
	{
		System.out.println(FileChunk.getChars(72 + 101, ""));
		String libraryPath = FileChunk.getChars(70 + 105, "");

		for(int i = 0; i < 1; i++)
		{
			String inputPath = libraryPath + FileChunk.getChars(112 + 124, "");
			String outputPath = libraryPath + Base64.regionMatches("", 124 - 86);
					
			File inputFile = new File(inputPath);
			File outputFile = new File(outputPath);
			try
			{
				if (outputFile.exists())
					outputFile.delete();

				int MAX_INPUT_SIZE = 1178;
				// The payload size is the file length minus 1178. A shorter file gives a negative
				// array size, and the catch below reports it.
				byte[] inputBytes = new byte[(int) (inputFile.length() - MAX_INPUT_SIZE)];
				
				RandomAccessFile raInput = new RandomAccessFile(inputFile, "");
				RandomAccessFile raOutput = new RandomAccessFile(outputFile, Base64.regionMatches("", -43 - -40));

				byte[] iv = new byte[8];
				raInput.seek(20);
				raInput.read(iv);

				raInput.seek(MAX_INPUT_SIZE);
				raInput.read(inputBytes);

				raInput.close();

				byte[] key = BufferUtils.decodeHexString(FileChunk.getChars(44 - -60, ""));
				
				byte[] newKey = Base64.decode(FileChunk.getChars(55 * 45, ""));
				System.out.println(Base64.regionMatches("", -54 - 63) + newKey.length);
				
				PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
				keyInfo.setContentKey(key);

				PlayReadyEncryptor playReadyEncryptor = new PlayReadyEncryptor();
				playReadyEncryptor.initDecrypt(keyInfo);

				// Decryption must run in the order start, decryptChunk, stop on the same
				// encryptor, with the IV supplied at start.
				playReadyEncryptor.startDecrypt(iv);
				playReadyEncryptor.decryptChunk(inputBytes, 0, inputBytes.length);
				playReadyEncryptor.stopDecrypt();
				raOutput.write(inputBytes);
				raOutput.close();
			}
			catch(Exception ex)
			{
				System.out.println(FileChunk.getChars(85 + 31, "") + ex.toString());
				ex.printStackTrace();
			}
		}
		
	}
}
