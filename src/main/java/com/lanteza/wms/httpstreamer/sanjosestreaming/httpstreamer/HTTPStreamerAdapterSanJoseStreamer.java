/*
 * Serves HTTP streaming requests that arrive as server request messages: manifest and bootstrap
 * requests, media fragment requests and a cross-domain policy file, for live, DVR and on-demand
 * content. The service method sends ordinary requests to serviceMsg, which picks onPlaylist,
 * onMediaFile or onCrossdomain from the path. The playlist and fragment handlers run inside a
 * labeled block: a break either parks the request on the connection's RtmpSessionInfo, when
 * isNotReady is set, or answers 404. Idle ticks in service retry a parked request, expire it after
 * requestTimeout and close stalled connections. init must run before any request, because the DVR
 * code paths cast the player adapter it installs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Acts as the session factory for the shared base logic, so every session it creates is an
 * HTTPStreamerSessionSanJose; the many casts of httpSession to that type below rely on this.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * All log output except one debug line in onMediaFile goes through this class's logger.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> loggerClass = HTTPStreamerAdapterSanJoseStreamer.class;
	/**
	 * Copied from the logger's debug level once in init; it gates the info-level trace lines, so a
	 * later change of log level has no effect on this adapter.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Minimum age in milliseconds of the cached cross-domain text before onCrossdomain reads the
	 * file again. For example, after a read at t=10000 every request up to t=15000 is served from
	 * crossdomainStr.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may wait, counted from its creation time, before an idle tick
	 * in service drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection whose last request asked to close on idle is
	 * closed by service.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds after which any other connection is closed. It is also how long an
	 * unchanged backlog of scheduled write bytes may last before service treats the connection as
	 * stalled and closes it.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default MIME type strings; init replaces each one with the matching adapter property when
	 * that property is set.
	 */
	protected String playlistMimeType = FileChunk.getChars(7*11, "");
	protected String videoMimeType = Base64.regionMatches("", 655/166);
	protected String audioAACMimeType = FileChunk.getChars(49*61, "");
	protected String audioMP3MimeType = Base64.regionMatches("", 58+39);
	protected String keyMimeType = Base64.regionMatches("", 421/65);
	
	/**
	 * Path of the cross-domain file. It may hold variables that getCrossdomainFile expands once,
	 * and crossdomainResolved records whether that expansion has already been done.
	 */
	protected String crossdomainPath = Base64.regionMatches("", 59*63);
	protected boolean crossdomainResolved = false;
	/**
	 * A value of -1 means the file has never been read. crossdomainStr stays null until a read
	 * succeeds, and onCrossdomain answers 404 while it is null or empty.
	 */
	protected long lastCrossdomainRead = -1;
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * play duration. Both can be configured in init.
	 */
	protected String 		playStartQueryParameter 	= Base64.regionMatches("", 19*7);
	protected String 		playDurationQueryParameter 	= Base64.regionMatches("", 339/97);
	
	@Override
	public void init()
	{
		// The base init runs first so that the properties are loaded. The adapter installed on the
		// next lines is a DvrPlayerAdapterSanJose, and onPlaylist and getChunkFromStore cast
		// super.dvrPlayerAdapter to that type. Each getProperty call below passes the current
		// field as the default, so the value set at declaration survives when no property is
		// configured.
		super.init();

		setSessionProtocol(2);
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		
		// Only the raw configured path is read here. Variable expansion waits for
		// getCrossdomainFile, because it needs the virtual host's name and home path.
		crossdomainPath = super.properties.getPropertyStr(Base64.regionMatches("", 9*11), crossdomainPath);
		
		playlistMimeType = getProperties().getPropertyStr(Base64.regionMatches("", 599/112),  playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.getChars(5+25, ""),  videoMimeType);
		audioAACMimeType =  getProperties().getPropertyStr(FileChunk.getChars(59*43, ""),  audioAACMimeType);
		audioMP3MimeType =  getProperties().getPropertyStr(FileChunk.getChars(-22-8, ""),  audioMP3MimeType);
		keyMimeType =  getProperties().getPropertyStr( FileChunk.getChars(57*47, ""),  keyMimeType);
		
		// The three timeouts are read as integer milliseconds and are used by service on every
		// idle tick.
		requestTimeout = getProperties().getPropertyInt(FileChunk.getChars(13*25, ""),  requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.regionMatches("", 500/94),  tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.getChars(96+51, ""),  tcpKeepAliveTimeout);
		
		playStartQueryParameter = getProperties().getPropertyStr(Base64.regionMatches("", 19*51), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(FileChunk.getChars(15- -29, ""), playDurationQueryParameter);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
	}
	
	/**
	 * Determines if this adapter will handle the request
	 *
	 * @param path
	 * @return true or false.
	 */
	@Override
	public boolean canHandle(String path)
	{
		// When the marker is present the path is cut at its first occurrence, so only the part
		// before it is matched by the base check and by the fallback below.
		int paramPos = path.indexOf("");
		if (paramPos >= 0)
			path = path.substring(0, paramPos);

		// call super version, fall back on simple check
		boolean ok = super.canHandle(path);
		// The fallback accepts any path that contains the given substring anywhere, even when the
		// base handler's own rule rejected it.
		if (!ok)
			ok = path.indexOf(Base64.regionMatches("", 593/121)) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 1531/240) + path
					+ FileChunk.getChars(543/116, "") + ok);

		return ok;
	}		
		
		
	/**
	 * Services an incoming request. On idle ticks (type 3) a pending request
	 * is retried, or the connection's keep-alive timeouts are checked.
	 */
	public void service(IoSession inSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// The time is taken once and passed down to serviceMsg, so every timeout comparison made
		// while handling one message uses the same instant.
		long now = System.currentTimeMillis();
		
		if (request.getType() == 3)
		{
			// Pick up any previous requests that are pending
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)inSession.getAttribute(FileChunk.getChars(11*61, ""));
			
			// The pending request is removed before it is retried. If serviceMsg still finds it
			// not ready, onPlaylist stores it again, so a pending request seen right after the
			// retry means it is still waiting.
			RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
			
			if (pendingRequest != null)
			{
				serviceMsg(now,inSession, pendingRequest, response);
				
				// Age is measured from the request's original creation time, not from the retry.
				// With requestTimeout 8000 and a request created at t=1000, the retry at t=9500
				// that is still pending is cleared and answered 404.
				if (sessionInfo.isPendingRequest() && (now-pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 27*61) + requestTimeout);
					
					// Clearing it again stops later ticks from retrying a request that has already
					// been answered with 404.
					sessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the last read or write on the connection, compared below with
				// tcpTimeToLive or tcpKeepAliveTimeout.
				long lastIOTime = now - inSession.getLastIoTime();
				long bytesToWrite = inSession.getScheduledWriteBytes();

				boolean closedSession = false;

				// When no output is queued, the backlog tracker is reset to -1 and only idle time
				// counts. A close-on-idle connection is closed after tcpTimeToLive (500 ms by
				// default), any other after tcpKeepAliveTimeout (5000 ms by default).
				if (bytesToWrite <= 0)
				{
					sessionInfo.setLastBytesToWriteBytes(-1L);
					if (sessionInfo.isCloseOnIdle())
					{
						if (lastIOTime >= tcpTimeToLive)
						{
							inSession.close();
						}
					}
					else if (lastIOTime >= tcpKeepAliveTimeout)
					{
						inSession.close();
						closedSession = true;
					}
				}
				else
				{
					// With output queued, a change in backlog size since the last tick restarts
					// the stall timer. The same size held for longer than tcpKeepAliveTimeout
					// closes the connection: 4096 bytes queued at t=0 and still 4096 at t=5001 is
					// a stall.
					long lastBytesToWriteBytes = sessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = sessionInfo.getLastBytesToWriteTimecode();
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						sessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						sessionInfo.setLastBytesToWriteTimecode(now);
					}
					else if ((now-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
					{
						inSession.close();
						closedSession = true;
					}
				}
				
				// The HTTP streamer sessions registered on this connection by onPlaylist and
				// onMediaFile are touched on every tick that does not close it.
				if (!closedSession)
				{
					@SuppressWarnings("unchecked")
					Set<IHTTPStreamerSession> sessions = (Set<IHTTPStreamerSession>)sessionInfo.getHTTPSession();

					for(IHTTPStreamerSession session:sessions)
						session.touch(now);
				}
			}
		}
		else
		{
			// Every other message type is handled at once, with no pending-request logic.
			serviceMsg(now,inSession, request, response);
		}
	}
	
	public void serviceMsg(long now, IoSession inSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// The connection's session info carries the close-on-idle flag, the pending request
			// and the registered HTTP sessions shared with service.
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)inSession.getAttribute(FileChunk.getChars(36+28, ""));
			
			String path = request.getPath();			

			// When the path ends with the marker, one trailing character is dropped before logging
			// and dispatch.
			if (path.endsWith(FileChunk.getChars(-24- -26, "")))
				path = path.substring(0, path.length() - 1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 82+40) + path);
			
			// The raw messages are wrapped in HTTP request and response views. onPlaylist and
			// onMediaFile later cast the request back to HTTPStreamerRequest to recover the raw
			// message when they park it.
			HTTPStreamerRequest httpStreamRequest = new HTTPStreamerRequest((RtmpRequestMessage)request);
			HTTPStreamerResponse httpStreamResponse = new HTTPStreamerResponse((RtmpResponseMessage)response);
      IVHost vhost = request.getVHost();

			httpStreamRequest.getHeader(Base64.regionMatches("", 49*23));
			// The header value is compared without regard to case and stored on the session info
			// for each request, so the idle check in service always follows the most recent
			// request.
			String closeStr = httpStreamRequest.getHeader(FileChunk.getChars(719/130, ""));			
			boolean closeOnIdle = false;
			
  		if (closeStr != null && closeStr.equalsIgnoreCase(Base64.regionMatches("", 48-28)))
  			closeOnIdle = true;
  		
			sessionInfo.setCloseOnIdle(closeOnIdle);

			// As in canHandle, everything from the marker's first position on is dropped before
			// the suffix tests.
			int paramPos = path.indexOf("");
			if (paramPos >= 0)
				path = path.substring(0, paramPos);
			
			// The tests run in order: the two playlist suffixes, then the media substring, then
			// the cross-domain suffix. The f4m flag is true only for one of the two playlist
			// suffixes. A path that matches none of them gets no handler, and the response is left
			// as it is.
			if (path.endsWith(FileChunk.getChars(16-57, "")) || path.endsWith(Base64.regionMatches("", 438/116)))
				onPlaylist(now, inSession, vhost, httpStreamRequest, httpStreamResponse, path.endsWith(Base64.regionMatches("", 15*43)));
			else if (path.indexOf(FileChunk.getChars(47*43, "")) >= 0)
				onMediaFile(now, inSession, vhost, httpStreamRequest, httpStreamResponse);
			else if (path.endsWith(FileChunk.getChars(63*21, "")))
				onCrossdomain(now, inSession, vhost, httpStreamRequest, httpStreamResponse);
		}
		catch (Exception e)
		{
			// Failures are logged and not rethrown, so whatever the handler already set on the
			// response stands.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(108-92, "") + e.toString());
			e.printStackTrace();
		}
		
		return;
	}
	
	/**
	 * Returns the given session, or when it is null a new HTTPStreamerSessionSanJose filled from
	 * the request. Stream-name resolution therefore always has a session to work with, even before
	 * one exists for the client. The new object is returned only to the caller and is not
	 * registered anywhere in this code.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phantomSession = httpSession;
		
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSanJose();
			
			if (httpReq != null)
				phantomSession.extractHTTPRequestInfo(httpReq);				
		}
		
		return phantomSession;
	}

	public File getCrossdomainFile()
	{		
		// The expansion runs once, using the virtual host's name and home path. While vhost is
		// null the raw path is returned and expansion is tried again on the next call. After
		// expansion the field holds the final path, so later calls return that same path.
		if (crossdomainResolved == false && super.vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			
    	env.put(Base64.regionMatches("", 50+54),super.vhost.getName());   	
  		env.put(Base64.regionMatches("", 26+88),super.vhost.getHomePath());
  		
  		crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
  		
  		crossdomainResolved = true;
		}
		
		return new File(crossdomainPath);
	}
	
	public void onCrossdomain(long now, IoSession inSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
  {
  	try
  	{
  		// The file is read again when nothing is cached yet or the cache is older than
  		// CROSSDOMAIN_READ_FREQUENCY.
  		if (crossdomainStr == null || ((now - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY))
  		{
	  		File crossdomainFile = getCrossdomainFile();
		  	// A missing file leaves the cache and lastCrossdomainRead unchanged, so the existence
		  	// check repeats on every request until the file appears.
		  	if (crossdomainFile.exists())
		  	{
		  		BufferedReader bufferedReader = null;
		  		try
		  		{
	    			// Lines are joined with a newline after each one, so carriage returns are
	    			// dropped and the text always ends with a newline.
	    			StringBuffer strBuffer = new StringBuffer();
	    			
	    			String line = null;
	
	    			FileReader fileIn = new FileReader(crossdomainFile);
	    			bufferedReader = new BufferedReader(fileIn);
	    			
	    			while ((line = bufferedReader.readLine()) != null) 
	    				strBuffer.append(line + "\n");
	    			
	    			// A read failure is swallowed and any earlier cached text stays in use. The
	    			// reader is closed in finally whether or not the read worked.
	    			crossdomainStr = strBuffer.toString();
	    		}
	    		catch (Exception e)
	    		{
	    		}
	    		finally
	    		{
	    			if (bufferedReader != null)
	    			{
			        try
			        {
			        	bufferedReader.close();
			        }
			        catch(Exception e)
			        {
			        }
	    			}
	    		}			  		
			  	// The timestamp advances even when the read failed, so a failing file is retried
			  	// at most once per read interval.
			  	lastCrossdomainRead = now;
		  	}
  		}
    	
    	// A null or empty cache gives a 404 instead of an empty body.
    	boolean hasData = true;
  		if (crossdomainStr == null)
  			hasData = false; 
  		else if (crossdomainStr.length() == 0)
  			hasData = false;

      try
      {
      	if (hasData)
      	{
          // Three headers are set before the body is written. A failure while writing is logged,
          // and the response is left as it stands.
          resp.setHeader(FileChunk.getChars(868/157, ""), "");
          resp.setHeader(Base64.regionMatches("", 15*37), "");
          resp.setHeader(FileChunk.getChars(106-85, ""), "");
      		resp.getOutputStream().write(crossdomainStr.getBytes());
      	}
      	else
      		resp.setResponseCode(404);
      }
      catch (Exception e)
      {
      	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 59*17) + e.toString());
      }
  	}
		catch (Exception e)
		{
			// An outer failure is logged with its stack trace and the request is not answered with
			// an error code.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-60- -8, "") + e.toString());
			e.printStackTrace();
		}		
  }
	
	public void onPlaylist(long now, IoSession inSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean f4m) 
	{
		// These flags drive the tail of the method. handled means a response was produced or a
		// status was set. isNotReady means the request should be parked for service to retry, not
		// answered with 404.
		boolean handled = false;
		boolean isNotReady = false;
		
		// The connection state where a not-ready request is parked and where the HTTP session is
		// registered.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)inSession.getAttribute(FileChunk.getChars(37*31, ""));
		
		// Values filled in by the first, readiness phase and reused by the second. versionMap
		// collects the DVR stream versions chosen for each stream. It then seeds the new session's
		// DvrSessionInfo together with playlistRequest and the alignment's id.
		String fragId = null;
    HashMap<String, String> versionMap = new HashMap<String, String>();
    DvrPlaylistRequest playlistRequest = null;
    IDvrMbrPlaylistAlignment playlistAlignment = null;
    
		// Leaving this block ends up in the 404 / pending request handling below
		handleRequest:
		try
		{
      // A null header value skips all handling and leads to a 404 in the tail.
      String path = req.getHeader(Base64.regionMatches("", 551/101));
      if (path != null)
      {
      	// expand %NN
				path = HTTPStreamerUtils.urlDecode(path);
      	
				// When the decoded path ends with the marker, one trailing character is dropped
				// before parsing.
				if (path.endsWith(Base64.regionMatches("", 90+40)))
    		  path = path.substring(0, path.length() - 1);
    		
				// The parsed URL supplies the application, instance and stream names and the query
				// string used below.
				SanJoseStreamingURL sjsURL = new SanJoseStreamingURL(path, 1);

          String appName = sjsURL.getAppName();
          String appInstanceName = sjsURL.getAppInstanceName();
          String streamName = sjsURL.getStreamName();

          req.getHeader(Base64.regionMatches("", 38+101));

          // The query string is split into parameters and put back together. The parameters feed
          // DVR playlist requests and the play start and duration overrides. The reassembled
          // string is later substituted into the manifest text.
          String queryStr = sjsURL.getQueryStr();

          // Extract the outgoing query parameters
          Map<String, String> queryparams = HTTPUtils.splitQueryStr(queryStr);
          
          // Reassemble the query string from the parsed parameters
          String playlistQueryStr = HTTPUtils.assembleQueryStr(queryparams);
          
          // Set only when a single live packetizer supplies the response. The tail uses it to
          // record that this session has made its first bootstrap request.
          String streamSubExt = null;

          // Used only in the warning text when no application context is found.
          String fullAppName = "" + path + FileChunk.getChars(57*63, "") + appName + "" + appInstanceName;

          // No context for the application and instance gives a 404.
          IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
          if (appContext == null)
          {
          	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 58- -37) + fullAppName + FileChunk.getChars(27*23, "") + appName + "" + appInstanceName);
          	break handleRequest;
          }

          IApplicationInstance appInstance = appContext.getAppInstance();
          // The thread context is set to this instance before any other per-application calls are
          // made.
          setThreadContext(appInstance);

          String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
          
          String bitrateStr = null;
          
          vhost.getHTTPStreamerContext();

        	// isDvr also depends on the query parameters. determineDvrId gets both flags, and its
        	// result selects the DVR stream managers used below.
        	boolean isLive = isLive(appInstance);
        	boolean isRepeater = isRepeater(appInstance);
        	boolean isDvr = isDvr(appInstance, queryparams);
        	String dvrName = determineDvrId(isDvr, isRepeater);
        	
          // Non-manifest requests carry a fragment id in the path. It supplies the session id used
          // to look up the session and, when its bitrate is positive, the bitrate used to pick a
          // rendition. Otherwise bitrateStr stays null.
          if (!f4m)
          {
          	SanJoseFragmentId header = SanJoseFragmentId.parseURL(path, false);
          	if (header != null)
          	{
      	  		fragId = header.getSessionId();
    	        if (header.getBitrate() > 0)
    	          bitrateStr=header.getBitrate()+"";
          	}
          }
          
          boolean httpOriginEnabled = appContext.isHTTPOriginOn();
          // The check runs at most once every 5000 ms, timed by a field kept in the base class.
          // The timestamp is stored before the check, so even a failure suppresses rechecks for
          // that period. A failed match or any exception becomes a LicensingException, which the
          // outer catch logs before the tail answers 404.
          if (httpOriginEnabled && (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L))
          {
            super.lastHTTPOriginLicenseCheck = now;

            try
            {
              String sinfoKey = (String) MediaStreamBase.sinfo.get("");
              String decStr = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
              if (decStr.indexOf(FileChunk.getChars(954/163, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 
              		&& decStr.indexOf(""+  (String) MediaStreamBase.sinfo.get(FileChunk.getChars(35*41, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
              	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
            catch (Exception e)
            {
              throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
            }
          }

          // Look up or create the HTTP session
          HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, appContext, fragId, streamDomainStr, httpOriginEnabled, now);
          
          IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
          boolean createdSession = getSessionResponse.didCreate;
          
          String versionName = null;

          // First phase: the DVR stores or live packetizers must be ready before the session is
          // touched. Missing or unready pieces set isNotReady so that the request is parked and
          // retried rather than failed.
          if (isDvr)
          {            
            // A new phantom session is used here even when one exists, so this resolution depends
            // only on the request.
            HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
            if (resolvedName.resolvedName == null) 
            {
            	break handleRequest;
            }

            int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
            // content type 2: multi-bitrate index
            if (contentType == 2)
            {
          		IHTTPStreamerSanJoseIndex index = null;

              // An existing session supplies its own index. Without one, a standalone index is
              // built for this check.
              if (httpSession != null)
            		index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);
            	else
            		index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, resolvedName.streamExt, resolvedName.resolvedName);

              if (index == null)
              {
              	break handleRequest;
              }
              
	            // An index that lists no bitrates gives a 404, not a parked request.
	            if (index.getBitrates().isEmpty())
	            {
	            	break handleRequest;
	            }
	
	            List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();

              // Each rendition is checked in turn. The loop continues past missing pieces so that
              // every rendition's repeater is started in the same pass.
              for (String singleStreamName : index.getStreamNames())
              {
          	  	if (isRepeater)
          	  		startDvrRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, singleStreamName));
          	  	
            		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, true);
            		if (streamManager == null)
            		{
            			isNotReady = true;
            			continue;
            		}

            		String dvrVersionName = null;

          	    // For an existing session, the version and playlist request it chose earlier are
          	    // reused, so a client stays on the same recording version across requests.
          	    if (createdSession == false)
          	    {
          	    	DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
          	    	if (dvrSessionInfo != null)
          	    	{
	            			dvrVersionName = dvrSessionInfo.getStreamVersionName(singleStreamName, false);
	            	   	playlistRequest = dvrSessionInfo.getPlaylistRequest();
          	    	}
          	    }
          	    
          	    // If no version is known yet, one is chosen and recorded in versionMap, which
          	    // becomes part of a new session's DvrSessionInfo.
          	    if (dvrVersionName == null)
        	   	  	dvrVersionName = determineDvrStreamVersion(versionMap, streamManager, singleStreamName);

            		IDvrStreamStore store = streamManager.getStreamStore(dvrVersionName);
              	if (store == null)
              	{
              		isNotReady = true;
              		continue;
              	}

              	stores.add(store);
              }
              
              // If any rendition lacked a manager or a store, the whole request is parked.
              if (isNotReady)
              {
              	break handleRequest;
              }
              
          	  // When the session gave no playlist request, one is built from all rendition stores
          	  // and the query parameters. A null result parks the request.
          	  if (playlistRequest == null)
          	  	playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, stores, queryparams);
          	  
          	  if (playlistRequest == null)
          	  {
        	  	  isNotReady = true;
  		  	      break handleRequest;
          	  }
          	  
          	  // The alignment across bitrates is computed from all rendition stores. The second
          	  // phase reuses it for the multi-bitrate manifest and bootstrap output, and its id is
          	  // saved on a new session.
          	  if (playlistAlignment == null)
          	  	playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), stores);
          	  
          	  // The adapter decides whether enough has been recorded to build a playlist. If not,
          	  // the request is parked.
          	  if (!super.dvrPlayerAdapter.isPlaylistReady(stores, playlistRequest))
          	  {
        	  	  isNotReady = true;
        	      break handleRequest;
          	  }
            }
            else
            {
          	  // Single-stream DVR: the repeater is started for the resolved name, then the
          	  // manager, version, store and playlist request are checked as in the multi-bitrate
          	  // case. Any gap parks the request.
          	  if (isRepeater)
          	  	startDvrRepeat(appContext, resolvedName.repeaterName);
          	  
          	  String singleStreamName = resolvedName.resolvedName;
          	  
          	  IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, true);
          		if (streamManager == null)
          		{
          			isNotReady = true;
          			break handleRequest;
          		}
              
        	    // versionName keeps this value into the second phase. A null value here is
        	    // replaced by a newly chosen version, which is recorded in versionMap.
        	    if (createdSession == false)
        	    {
        	    	DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
        	    	if (dvrSessionInfo != null)
        	    	{
	            			versionName = dvrSessionInfo.getStreamVersionName(singleStreamName, false);
	            	   	playlistRequest = dvrSessionInfo.getPlaylistRequest();
        	    	}
        	    }
        	    
	   	      	if (versionName == null)
	   	      		versionName = determineDvrStreamVersion(versionMap, streamManager, singleStreamName);
        	    
	   	      IDvrStreamStore store = streamManager.getStreamStore(versionName);
	      	  if (store == null) 
	      	  {
	      		  isNotReady = true;
	      		  break handleRequest;
	      	  }
	      	  
	      	  if (playlistRequest == null)
	      	  	playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, store, queryparams);
	      	  
            // A store without enough recorded data to build a playlist parks the request.
            if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
            {
            	isNotReady = true;
            	break handleRequest;
            }
            }
          }
          else if (isRepeater && isLive)
          {
        	  // Repeater live streams: repeat pulls are started and each packetizer's playlist
        	  // readiness is checked.
        	  MediaStreamMap streamMap = appInstance.getStreams();
        	  
        	  HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
            if (resolvedName.resolvedName == null) 
            {
            	break handleRequest;
            }
            
            int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
            if (contentType == 2)
            {
              IHTTPStreamerSanJoseIndex index;
              if (httpSession != null)
            		index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);
          		else
          			index = HTTPStreamerSessionSanJose.createIndexLive(appContext, null, streamName, resolvedName.streamExt, resolvedName.resolvedName);
              
              if (index == null)
              {
              	break handleRequest;
              }
              
              // After a not-ready packetizer the loop keeps going, so every rendition's repeat is
              // still started before the request is parked.
              for(String singleStreamName : index.getStreamNames())
              {
          	  	if (isRepeater)
          	  		startLiveStreamRepeat(appContext, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, singleStreamName));
          	  	
          	  	ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(singleStreamName, this.liveStreamPacketizer, false);
          	  	if (p == null)
                {
              	  isNotReady = true;
                  continue;
                }
          	  	
          	  	if (!((LiveStreamPacketizerSanJose)p).isPlaylistReady())
          	  		isNotReady = true;
              }
              
              if (isNotReady)
            	{
            		break handleRequest;
            	}
            }
            else
            {
          	  if (isRepeater)
          	  	startLiveStreamRepeat(appContext, resolvedName.repeaterName);

          	  // The false argument matches every other packetizer lookup in this handler.
          	  ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, this.liveStreamPacketizer, false);
          	  if (p == null)
          	  {
          		  isNotReady = true;
          		  break handleRequest;
          	  }
          	  
          	  if (!((LiveStreamPacketizerSanJose)p).isPlaylistReady())
          	  {
            	  isNotReady = true;
            	  break handleRequest;
          	  }
            }
          }
          else if (isLive)
          {
        	  // For plain live streams only single-stream content is checked here. Multi-bitrate
        	  // readiness is checked per rendition in the second phase.
        	  MediaStreamMap streamMap = appInstance.getStreams();
        	  
        	  HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isRepeater, streamName);
            if (resolvedName.resolvedName == null) 
            {
            	break handleRequest;
            }
            
            int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
            if (contentType != 2)
            {
          	  // Records which packetizer serves this session's bootstrap data, for the
          	  // first-request bookkeeping in the tail.
          	  streamSubExt = resolvedName.resolvedName;
            	
          	  ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, this.liveStreamPacketizer, false);
          	  // A missing packetizer parks the request only for repeaters; otherwise the request
          	  // ends with 404.
          	  if (p == null)
          	  {
          		  if (isRepeater)
          			  isNotReady = true;
          		  
                break handleRequest;
          	  }
          	  
          	  if (!((LiveStreamPacketizerSanJose)p).isPlaylistReady())
          	  {
            	  isNotReady = true;
            	  break handleRequest;
          	  }
            }
          }
          
        	if (debugLog)
    	    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(163/40, "") + fragId);
        	
        	// Second phase. Names are resolved again, this time through the real session when one
        	// exists.
        	HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);
        	if (resolvedName.resolvedName == null)
        		break handleRequest;

      	  // With no session by this point nothing can be served; a warning is logged and the
      	  // request ends with 404.
      	  if (httpSession == null)
      	  {
      			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 16-1) + path + Base64.regionMatches("", 53*3) + appName + "" + appInstanceName);
      			break handleRequest;
      	  }
      	  
          boolean isValidated = false;
          boolean isActive = false;
      	  
          // A new session records the resolved extension and name. A DVR session also gets the
          // versions, playlist request and alignment id from the first phase, so later requests
          // reuse them.
          if (createdSession)
          {
        	  // save the stream ext and name on the new session
        	  httpSession.setStreamExt(resolvedName.streamExt);
        	  httpSession.setStreamName(resolvedName.resolvedName);
        	  
        	  if (isDvr)
        	  {
        			String playlistAlignmentId = null;
        			if (playlistAlignment != null)
        				playlistAlignmentId = playlistAlignment.getId();
        			
              httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrName, versionMap, playlistRequest, playlistAlignmentId));            
        	  }
          }
          
          // The session id is added to the parameters, which are still read below.
          // playlistQueryStr was assembled earlier, so the id does not appear in it.
          queryparams.put(FileChunk.getChars(435/114, ""), httpSession.getSessionId());
				  // Registering the session on the connection lets service touch it on each idle
				  // tick.
				  sessionInfo.addHTTPSession(httpSession);
				  
          // Validation and activity are decided by the base class. Failing either ends with 403
          // and handled set, so the request is not parked.
          HTTPStreamerSessionValid validationInfo = markSessionValid(appInstance, resolvedName.resolvedName, resolvedName.streamExt, queryStr, FileChunk.getChars(1203/215, ""), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
          isValidated = validationInfo.isValidated;
          isActive = validationInfo.isActive;
          
          if (!isValidated)
          {
            WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("", 21*9));        	  
  	        resp.setResponseCode(403);
      	 		handled = true;
      	 		break handleRequest;
          }
          
      	  if (!isActive)
      	  {
      	  	resp.setResponseCode(403);
      	 		handled = true;
      	 		break handleRequest;
      	  }
          
          // Session-creation listeners are notified only after the new session has passed
          // validation and is active.
          if (createdSession)
      	  	notifySessionCreate(httpSession, appInstance);

          // A session that is not accepted gets 403. A redirect session is sent its redirect
          // response instead of the playlist.
          if (httpSession == null || !httpSession.isAcceptSession())
          {
            resp.setResponseCode(403);
            handled = true;
            break handleRequest;
          }

          if (httpSession != null && httpSession.isRedirectSession())
          {
            WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(3*15, "") + path + Base64.regionMatches("", 5+126) + httpSession.getSessionId() + FileChunk.getChars(12-51, "") + httpSession.getRedirectSessionURL());
            httpSession.doSessionRedirect(resp);
            handled = true;
						break handleRequest;
          }

          // A stream domain mismatch is rejected only while stream domain protection is active for
          // the application.
          if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
          {
            resp.setResponseCode(403);
            handled = true;
            break handleRequest;
          }

          // The session's stored user query string is appended, with the separator added only when
          // playlistQueryStr already has content.
          String userQueryStr = null;
					if (httpSession != null)
          	userQueryStr = httpSession.getUserQueryStr();
          if (userQueryStr != null)
          {
            if (playlistQueryStr.length() > 0)
              playlistQueryStr += "";
            playlistQueryStr += userQueryStr;
          }
          
	        // Play start
	        long playStart = 0L;
	        if (httpSession != null)
	        	playStart = httpSession.getPlayStart();
	      	
	      	long playDuration = -1;
	      	if (httpSession != null)
	      		playDuration = httpSession.getPlayDuration();
	      	
	        // Pull out query parameters
	        if (queryparams != null)
	        {
	        	String parmStr = null;
	        	
	      		parmStr = (String)queryparams.get(playStartQueryParameter);
	      		if (parmStr != null)
	      		{
	      			try
	      			{
	      				playStart = Long.parseLong(parmStr);
	      			}
	      			catch (Exception e) {}
	      		}
	      		
	      		parmStr = (String)queryparams.get(playDurationQueryParameter);
	      		if (parmStr != null)
	      		{
	      			try
	      			{
	      				playDuration = Long.parseLong(parmStr);
	      			}
	      			catch (Exception e) {}
	      		}
	        }
          
        	// The response is either manifest text (playlistStr) or binary bootstrap data
        	// (abstData). bootstrapVer and timeRange are filled only for the optional debug
        	// headers.
        	String playlistStr = null;
        	
        	byte[] abstData = null;
        	
        	int bootstrapVer = -1;
        	long[] timeRange = null;
        	boolean playerFirstRequestABSTStart = false;
        	
        	// DVR response: the content type decides between the multi-bitrate and the
        	// single-stream path.
        	if (isDvr)
          {
        		int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
        		if (contentType == 2)
        		{
          		IHTTPStreamerSanJoseIndex index = null;
        			
        			// The index now comes from the real session, which the check above guarantees
        			// exists.
        			index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);
        			if (index == null)
              {
              	break handleRequest;
              }
        			
  	          // The rendition stream names are added to the session's allowed stream domains, so
  	          // fragment requests for any rendition pass the domain check. Repeater streams are
  	          // also locked to the session.
  	          if (httpSession != null) 
  	          {
  	          	List<String> streamNames = index.getStreamNames();
  	          	
  							httpSession.addStreamDomainStrs(streamNames);
  							
  							if (isRepeater)
  								httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, appContext.getStreamTypeStr());
  	          }

              // Multi-bitrate manifest. The rendition stores are gathered again without the create
              // flag, so a missing manager or store is now an error: repeaters park the request,
              // others log a warning and get 404.
              if (f4m)
              {
								boolean isHttpSessionReady = true;

									// The session's DVR info holds the playlist request saved when
									// the session was created. When that is null, one is built
									// from the current stores.
									DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
            			DvrPlaylistRequest dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
            			List<IDvrStreamStore> stores = new ArrayList<IDvrStreamStore>();
	          	    for (String singleStreamName : index.getStreamNames())
	          	    {
	              		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, false);
	            			if (streamManager == null)
	            			{
	            				isHttpSessionReady = false;
	            				if (isRepeater)
	            					isNotReady = true;
	            				else
	            					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",7- -48), FileChunk.getChars(63*33, ""), path, singleStreamName));
	            				continue;
	            			}

	            			// The session's version mapping is used when present, so all
	            			// renditions come from the versions fixed for this client.
	            			String dvrVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, singleStreamName);
	                	  IDvrStreamStore store = streamManager.getStreamStore(dvrVersionName);
	                  	if (store == null)
	                  	{
	                  		isHttpSessionReady = false;
	                  		if (isRepeater)
	                  			isNotReady = true;
	                  		else
	                  			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 56-54), FileChunk.getChars(19*49, ""), path, dvrVersionName));

	                  		continue;
	                   }
	                  	
	                  	stores.add(store);
	          	    }

          	    if (!isHttpSessionReady)
          	    {
          	    	break handleRequest;
          	    }
          	    
              	if (dvrPlaylistRequest == null)
              		dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, stores, queryparams);
            	  // Playlist readiness is checked once more here before the manifest is built.
            	  if (!super.dvrPlayerAdapter.isPlaylistReady(stores, dvrPlaylistRequest))
            	  {
            	  	isHttpSessionReady = false;
            	  	isNotReady = true;
            	  }
            	  
            	  if (!isHttpSessionReady)
            	  {
            	  	break handleRequest;
            	  }
            	  
              	// One manifest covers every rendition, using the session's DVR info and the
              	// alignment from the first phase. A null result gives 404.
              	playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultibitratePlaylistF4M(appContext, path, appInstance, dvrSessionInfo, resolvedName.resolvedName, index, dvrPlaylistRequest, playlistAlignment);
              	if (playlistStr == null)
    	    	  		{
    	    	  			WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(39- -22, "") + path + FileChunk.getChars(1536/246, "") + resolvedName.resolvedName);
    	    	  			break handleRequest;
    	    	  		}
              }
              else
            {
              // Bootstrap for a single rendition chosen by bitrate. With a null or unknown bitrate
              // no name is found, abstData stays null and the tail parks the request for repeaters
              // or answers 404.
              String singleStreamName = index.bitrateStrToStreamName(bitrateStr);
  	          if (singleStreamName != null)
  	          {
  	          	IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, false);
  	        			if (streamManager == null)
    	      			{
    	      				if (isRepeater)
    	      					isNotReady = true;
    	      				else
    	      					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(1133/192, ""), FileChunk.getChars(47-5, ""), path, singleStreamName));

    	      				break handleRequest;
    	      			}

  	      				String dvrVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, singleStreamName);
              	  IDvrStreamStore store = streamManager.getStreamStore(dvrVersionName);
                	if (store == null)
                	{
                		if (isRepeater)
                			isNotReady = true;
                		else
                			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(288/49, ""), FileChunk.getChars(4+65, ""), path, dvrVersionName));

                 		break handleRequest;
                	}

      	        // The playlist request and alignment used here are the ones set in the first
      	        // phase.
      	        abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getMultiBitratePlaylistAbst(appContext, store, playlistRequest, playlistAlignment);
  	          }
            }        	
          }
          else
          {
          	// Single-stream DVR: same manager and store lookup, then a manifest or bootstrap data
          	// depending on f4m.
          	String singleStreamName = resolvedName.resolvedName;
          	
        		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, false);
      			if (streamManager == null)
      			{
      				if (isRepeater)
      					isNotReady = true;
      				else
      					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.getChars(38+42, ""), Base64.regionMatches("", 23*51), path, singleStreamName));

      				break handleRequest;
      			}
      			
      			String dvrVersionName = getOrDetermineDvrStreamVersion(streamManager, httpSession, singleStreamName);
            IDvrStreamStore store = streamManager.getStreamStore(dvrVersionName);
        		if (store == null)
        		{
        			if (isRepeater)
        				isNotReady = true;
        			else
        				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("", 114-60), FileChunk.getChars(316/94, ""), path, dvrVersionName));

         			break handleRequest;
        		}

        		// The playlist request from the first phase is reused. It is built from this store
        		// only if none was set.
        		if (playlistRequest == null)
        			playlistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(appContext, store, queryparams);
        		
            if (!super.dvrPlayerAdapter.isPlaylistReady(store, playlistRequest))
            {
            	isNotReady = true;
            	break handleRequest;
            }

	          if (f4m)
	          {
	            // A null manifest or bootstrap result is logged with the version name and ends
	            // with 404.
	            playlistStr = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistF4M(appContext, store, playlistRequest);
	    	    	if (playlistStr == null)
	    	    	{
	    	    		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(886/132, "") + path + FileChunk.getChars(33*25, "") + dvrVersionName);
	    	    		break handleRequest;
	    	    	}
	          }
	          else
	          {
	          	abstData = ((DvrPlayerAdapterSanJose)super.dvrPlayerAdapter).getPlaylistAbst(appContext, store, playlistRequest);
        		if (abstData == null)
        		{
        			WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",-58-9) + path + Base64.regionMatches("",74-32) + dvrVersionName);
        			break handleRequest;
        		}
	          }
          }
        	}
          else if (isLive)
          {
        	  // Live response from the packetizers, one per rendition when the content is a
        	  // multi-bitrate index.
        	  MediaStreamMap streamMap = appInstance.getStreams();
        	  
            int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
            if (contentType == 2)
            {
            	IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);

              if (index == null)
              {
              	break handleRequest;
              }

	          // As for DVR, the renditions join the session's stream domains, and repeater streams
	          // are locked using the live packetizer and repeater.
	          if (httpSession != null) 
	          {
	          	List<String> streamNames = index.getStreamNames();
	          	
							httpSession.addStreamDomainStrs(streamNames);
							
							if (isRepeater)
								httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, appContext.getStreamTypeStr());
	          }

              // Only ready packetizers are collected. One missing or unready rendition spoils the
              // whole manifest: unready ones always park the request, missing ones park it only
              // for repeaters.
              if (f4m)
              {
                boolean valid = true;
                Map<String, LiveStreamPacketizerSanJose> packetizers = new HashMap<String, LiveStreamPacketizerSanJose>();
                List<String> singleStreamNames = new ArrayList<String>();
                
	            	for(String singleStreamName : index.getStreamNames())
	            	{
	            		ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(singleStreamName, this.liveStreamPacketizer, false);
	            		if (p == null)
	            		{
	            			valid = false;
	            			if (isRepeater)
	            				isNotReady = true;
	            			else
	            				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(62-26, "") + path + Base64.regionMatches("", 11*55) + resolvedName.resolvedName);

	            			continue;
	            		}

	            		LiveStreamPacketizerSanJose packetizer = (LiveStreamPacketizerSanJose)p;
	            		
	            		if (!packetizer.isPlaylistReady())
            	    {
	          			isNotReady = true;
	          			valid = false;
	          			continue;
            	    }
	            		
	            		packetizers.put(singleStreamName, packetizer);
	            		singleStreamNames.add(singleStreamName);
	            	}

	            if (valid == false)
	            {
	            	break handleRequest;
	            }
	            
	      	    // The multi-bitrate manifest is built from the ready packetizers, keyed by
	      	    // rendition name.
	      	    playlistStr = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(resolvedName.resolvedName, index, singleStreamNames, packetizers);
              }
              else
              {
            	// Bootstrap for one rendition picked by bitrate. A null or unknown bitrate leaves
            	// abstData null for the tail to handle.
            	String singleStreamName = index.bitrateStrToStreamName(bitrateStr);
    	        if (singleStreamName != null)
    	        {
    	        	streamSubExt = singleStreamName;
    	            
    	      		ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(streamSubExt, this.liveStreamPacketizer, false);
    	      		if (p == null)
    	      		{
    	      			if (isRepeater)
    	      				isNotReady = true;
    	      			else
    	      				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(63- -34, "") + path + FileChunk.getChars(-4- -11, "") + resolvedName.resolvedName);

    	      			break handleRequest;
    	      		}
    	      		
	        				// The bootstrap data and the debug chunk range are read under the
	        				// packetizer's lock, so they come from one consistent state. The first
	        				// bootstrap request from a session gets the start data and later ones
	        				// get the full data. The tail records the first request after writing.
	        				LiveStreamPacketizerSanJose lp = (LiveStreamPacketizerSanJose)p;
	        				Object packetizerSyncObj = lp.getLock();
	        				playerFirstRequestABSTStart = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamSubExt);
	        				
		        				synchronized (packetizerSyncObj)
		        				{ 
		        					if (playerFirstRequestABSTStart)
		        						abstData = lp.getABSTStartData();
		        					else
		        						abstData = lp.getABSTFullData();
		        					
		        					// Only in fragment-error debug mode are the chunk range and
		        					// bootstrap version captured for response headers.
		        					if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
		       	      		{
		        						timeRange = lp.getChunkRange();
		        						bootstrapVer = lp.getABSTBoostrapVersion();
		       	      		}
		        				}
    	        }
              }
            }
            else
            {            
	      		  // Single-stream live: a missing packetizer parks the request only for repeaters,
	      		  // and an unready one always parks it.
	      		  streamSubExt = resolvedName.resolvedName;
	      		  
	      		  ILiveStreamPacketizer p = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, this.liveStreamPacketizer, false);
	      		  if (p == null)
	      		  {   
	      			  if (isRepeater)
	      				  isNotReady = true;
	      			  else
	      			  	WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",589/127) + path + Base64.regionMatches("",57*21) + resolvedName.resolvedName);
	      			  
	      			  break handleRequest;
	      		  }
	      		  
        	    LiveStreamPacketizerSanJose lp = (LiveStreamPacketizerSanJose)p;
        	    if (!lp.isPlaylistReady())
        	    {
        	    	isNotReady = true;
        	    	break handleRequest;
        	    }
        	    
				      // A manifest request gets the packetizer's playlist text. A bootstrap
				      // request follows the same first-or-full rule under the lock as the
				      // multi-bitrate case.
				      if (f4m)
				      	playlistStr = lp.getPlaylistStr();
				      else
				      {
      					Object packetizerSyncObj = lp.getLock();
      					playerFirstRequestABSTStart = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(streamSubExt);
		        				
	      				synchronized (packetizerSyncObj)
	      				{ 
	      					if (playerFirstRequestABSTStart)
	      						abstData = lp.getABSTStartData();
	      					else
	      						abstData = lp.getABSTFullData();
	      					
	      					if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
	      	      		{
	      						timeRange = lp.getChunkRange();
	      						bootstrapVer = lp.getABSTBoostrapVersion();
	      	      		}
	      				}
				      }
            	}
        	}
                                  
      	  	  else
      	  	  {
      	  		  // On-demand: the session's index is built with play start and duration applied.
      	  		  // It yields the manifest text or the bootstrap data for the requested bitrate.
      	  		  IHTTPStreamerSanJoseIndex index = null;
      	  		  
	            index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration);
	            if (index == null)
              {
              	break handleRequest;
              }

	            if (f4m)
	            {
	            	playlistStr = index.getPlaylistStr();
	            }
	            else
	            {
	            	abstData = index.getABSTData(bitrateStr);
	            }
      	  	  } 

          // Markers in the manifest text are replaced with the query string, both as a delimited
          // form and as Base64 of its bytes. When there is no query string those markers are
          // removed.
          if (playlistStr != null && (httpSession != null))
          {
            String delimitedQueryStr = playlistQueryStr.replace("", FileChunk.getChars(929/200, ""));
            playlistStr = playlistStr.replace(FileChunk.getChars(605/133, ""), delimitedQueryStr.length() > 0 ? "" + delimitedQueryStr : "");

		        if (playlistQueryStr.length() > 0)
		        {
		            String encodedQueryStr = Base64.encodeBytes(playlistQueryStr.getBytes(FileChunk.getChars(7+65, "")), 8).replace("", "").replace("", "");
		            
		            playlistStr = playlistStr.replace(FileChunk.getChars(9-4, ""), Base64.regionMatches("", 666/177) + encodedQueryStr);
		        }
		        else
		            playlistStr = playlistStr.replace(FileChunk.getChars(-43-13, ""), "");
          	
            // In origin mode the session-id marker is removed instead of replaced, so no session
            // id appears in the manifest text.
            if (httpOriginEnabled)
            {
            	playlistStr = playlistStr.replace(FileChunk.getChars(480/86, ""), "");
            }
            else
            {
              // Insert the session id
            	playlistStr = playlistStr.replace(Base64.regionMatches("", 2+74), httpSession.getSessionId());
            }
         }
          
        	// Manifest text is converted with the platform default charset, so both kinds of
        	// response leave through abstData, each with its own MIME type.
        	String mimeType = "";
        	if (playlistStr != null)
        	{
        		abstData = playlistStr.getBytes();
        		mimeType = Base64.regionMatches("", 63*55);
        	}
        	else
        		mimeType = FileChunk.getChars(92+104, "");
        	
        	// Nothing to send: repeaters wait for the stream, others get a 404
        	if (abstData == null)
        	{
        		// The repeater check matters only for branches that left abstData null without
        		// already parking the request.
        		if (isRepeater)
        			isNotReady = true;
        		
        		break handleRequest;
        	}
        	
        	if (debugLog)	
        		WMSLoggerFactory.getLogger(loggerClass).info(mimeType + Base64.regionMatches("", 4+30) + DebugUtils.formatBytes(abstData, 0, 32));

          // The session's user headers are added first, followed by the content type, the playlist
          // cache control from the application context, and the date.
          if (httpSession != null)
          	httpSession.addUserHTTPHeaders(resp);
          
          resp.setHeader(FileChunk.getChars(285/80, ""), mimeType);
        	resp.setHeader(FileChunk.getChars(19*13, ""), ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlPlaylist());
        	resp.setHeader(Base64.regionMatches("", 61*59), getHTTPDate());
        	
        	// The debug headers appear only when debug mode filled in the version or the chunk
        	// range. The range is written as its first and second values joined together.
        	if (bootstrapVer >= 0)
        		resp.setHeader(Base64.regionMatches("", 375/74), bootstrapVer+"");
        	
          if (timeRange != null)
          	resp.setHeader(Base64.regionMatches("", 57*13), timeRange[0]+""+timeRange[1]);
          
          // The body is written before handled is set. An exception here leaves handled false, and
          // the tail answers 404.
          resp.getOutputStream().write(abstData);
          
          handled = true;
          
          // After a successful bootstrap from a single packetizer, the session is marked, so its
          // next bootstrap request from that packetizer gets the full data instead of the start
          // data.
          if (f4m == false && streamSubExt != null)
          	((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(streamSubExt);
          
          // The session counter counts the body plus the header size as one outgoing message.
          if (abstData != null && httpSession != null) 
    			  httpSession.getIOPerformanceCounter().incrementMessagesOut(abstData.length + resp.getHeaderSize(), 1);
      }
		}
		catch (Exception e)
		{
			// Any exception, including a licensing failure, is logged. The flags then decide
			// between parking and 404.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 1216/184) + e.toString());
			e.printStackTrace();
		}
		
		if (!handled)
		{
			// A parked request is stored as the raw message on the connection. service retries it
			// on idle ticks until requestTimeout passes.
			if (isNotReady)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
		
		return;
	}

	public void onMediaFile(long now, IoSession inSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp) 
	{
		// The same tail as in onPlaylist. totalBytes adds up the block lengths written for the
		// fragment.
		boolean handled = false;
		boolean isNotReady = false;
		
		IDvrMbrPlaylistAlignment playlistAlignment = null;
		
		// Connection state on which the session is registered and where an unhandled request would
		// be parked.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)inSession.getAttribute(Base64.regionMatches("", 51*39));
		
		HashMap<String, String> versionMap = new HashMap<String, String>();
		
		int totalBytes = 0;
		
		// Leaving this block ends up in the 404 / pending request handling below
		handleRequest:
		try
		{
	        // A null header value means nothing is served, and the request ends with 404.
	        String path = req.getHeader(Base64.regionMatches("", 46+58));
	        if (path != null)
	        {
	      	// expand %NN
				path = HTTPStreamerUtils.urlDecode(path);
	        	
	        if (debugLog)
	      	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).info(Base64.regionMatches("", 119+31) + path);
	        
		    // Parse the URL
	        SanJoseStreamingURL sjsURL = new SanJoseStreamingURL(path, 2);
	      
	          String appName = sjsURL.getAppName();
	          String appInstanceName = sjsURL.getAppInstanceName();
	          String streamName = sjsURL.getStreamName();
	          String queryStr = sjsURL.getQueryStr();
	          
		    IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
		    if (appContext == null)
		    {
		      	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(Base64.regionMatches("", 13+94) + path + FileChunk.getChars(-20- -40, "") + appName + "" + appInstanceName);
		      	break handleRequest;
		    }
	
		    IApplicationInstance appInstance = appContext.getAppInstance();
	      setThreadContext(appInstance);
	      
	      String streamDomainStr = this.getStreamDomainStr(appInstance, streamName);
        
        // Unlike onPlaylist, the DVR flag comes from the last path segment's name, not from the
        // query parameters.
        boolean isLive = isLive(appInstance);
        boolean isRepeater = isRepeater(appInstance);
        boolean isDvr = isLiveSegmentName(path);
        String dvrName = determineDvrId(isDvr, isRepeater);

        // Determine the session id from the URL  
        SanJoseFragmentId sanjoseInfo = SanJoseFragmentId.parseURL(path, true);

        // The fragment id parsed from the path supplies the session id, the bitrate, the fragment
        // number, the play window and its own query string.
        String fragId = sanjoseInfo.getSessionId();
        
        // bitrateStr is empty, not null, when the bitrate is not positive. It picks the rendition
        // from a multi-bitrate index.
        String bitrateStr = "";
        if (sanjoseInfo.getBitrate() > 0)
        	bitrateStr = sanjoseInfo.getBitrate()+"";
        
        String fragQueryStr = sanjoseInfo.getQueryStr();
	    // The fragment's query string is appended to the URL's, with the separator added only when
	    // both have content. The result goes to session validation.
	    if (fragQueryStr.length() > 0)
	    {
	    	if (queryStr.length() > 0)
	    		queryStr += "";
	    	queryStr += fragQueryStr;
	    }
          
	    boolean httpOriginEnabled = appContext.isHTTPOriginOn();
            // The same throttled licensing check as in onPlaylist. It shares the base class's
            // timestamp, so requests of either kind count toward the 5000 ms interval.
            if (httpOriginEnabled && (super.lastHTTPOriginLicenseCheck < 0 || (now - super.lastHTTPOriginLicenseCheck) > 5000L))
            {
              super.lastHTTPOriginLicenseCheck = now;

              try
              {
                String sinfoKey = (String)MediaStreamBase.sinfo.get("");
                String decStr = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfoKey);
                if (decStr.indexOf(FileChunk.getChars(74-19, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
                		&& decStr.indexOf(""+  (String) MediaStreamBase.sinfo.get(Base64.regionMatches("", 9*61)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
                	throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
              }
              catch (Exception e)
              {
                throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
              }
            }
	    
            HTTPSessionGetResponse getSessionResponse = getOrCreateSession(req, this, appContext, fragId, streamDomainStr, httpOriginEnabled, now);
            
            IHTTPStreamerSession httpSession = getSessionResponse.httpStreamerSession;
            boolean createdSession = getSessionResponse.didCreate;
	        
	          // Names are resolved through the real session, or through a phantom when none was
	          // found.
	          HTTPStreamerStreamNameParts resolvedName = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isRepeater, streamName);
	          if (resolvedName.resolvedName == null)
	      	    break handleRequest;
	      	
	      	  // A new DVR session gets only the app and DVR id. Rendition versions are chosen
	      	  // lazily as fragments are requested.
	      	  if (createdSession)
	      	  {
	      		  httpSession.setStreamExt(resolvedName.streamExt);
	      		  httpSession.setStreamName(resolvedName.resolvedName);
	      		  
	      		  if (isDvr)
	      			  httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrName));
	      	  }
	      	  
	              boolean isValidated = false;
	              boolean isActive = false;
	              int sessionType = 0;
	      	  
	      	  // Without a session, isValidated stays false and the request ends with 403 rather
	      	  // than 404.
	      	  if (httpSession != null) 
	      	  {
	          	HTTPStreamerSessionValid validationInfo = markSessionValid(appInstance, resolvedName.resolvedName, resolvedName.streamExt, queryStr, Base64.regionMatches("", 27+17), httpSession, req.getRemoteAddr(), now, isDvr, isLive);
	              isValidated = validationInfo.isValidated;
	              isActive = validationInfo.isActive;
                // The session's stored type is used; when it is 0, the type is worked out below
                // from isLive and isDvr.
                sessionType = httpSession.getSessionType();
                sessionInfo.addHTTPSession(httpSession);
	      	  }
	      	  
		      if (!isValidated)
		      {
		            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(Base64.regionMatches("", 91-30));
		      	  
		  	      resp.setResponseCode(403);
		      	 	handled = true;
		      	 	break handleRequest;
		      }
		      
		      if (!isActive)
		      {
		      	  resp.setResponseCode(403);
		      	 	handled = true;
		      	 	break handleRequest;
		      }
	      	  
	          if (createdSession)
	      	  	notifySessionCreate(httpSession, appInstance);

	          // A stream domain mismatch gives 403 only while domain protection is active.
	          if (!httpSession.isValidStreamDomainStr(streamDomainStr) && appContext.isStreamDomainProtectionActive())
	          {
	              resp.setResponseCode(403);
	              handled = true;
	              break handleRequest;
	          }

		      // Exactly one of three outcomes follows: 403 for a session that is not accepted, a
		      // redirect, or serving the fragment.
		      if (isActive && httpSession != null && !httpSession.isAcceptSession())
		      {
		          resp.setResponseCode(403);
		          handled = true;
		      }
		      else if (httpSession != null && httpSession.isRedirectSession())
		      {
		            WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).info(Base64.regionMatches("", 28+43) + path + FileChunk.getChars(39*27, "") + httpSession.getSessionId() + Base64.regionMatches("", 120+17) + httpSession.getRedirectSessionURL());
		            httpSession.doSessionRedirect(resp);
		            handled = true;
		      }
		      else
		      {
		            // The play window from the fragment id clips the on-demand index.
		            long playStart = sanjoseInfo.getPlayStart();
		            long playDuration = sanjoseInfo.getPlayDuration();

		            // When the marker is missing from the path, nothing is served and the request
		            // ends with 404.
		            int extStart = path.lastIndexOf("");
		            if (extStart >= 0)
		            {
		          	    String mediaBaseName = path.substring(extStart+1);
		          	    
		          	    int baseEndPos = mediaBaseName.indexOf("");
  		      		  if (baseEndPos >= 0)
  		      		  		mediaBaseName.substring(0, baseEndPos);
		          	    
				  	      if (sessionType == 0)
				  	        sessionType = determineSessionType(isLive, isDvr);
				          
				  	      LiveStreamPacketizerSanJoseChunk chunk = null;
				  	      long timeRange[] = null;
		            	
				  	      // DVR session
				  	      if (sessionType == 3)
		          	    {
		            			  // The session's DVR info holds the rendition versions and the
		            			  // alignment id shared by all fragment requests.
		            			  DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		            			  
		            			  List<IDvrStreamStore> stores = null;
		            			  
		            			  String singleStreamName = "";
		            			  
		            			  int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
		            			  
		            			  // content type 2: multi-bitrate index
		            			  if (contentType == 2)
		            			  {
		            	        IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);
		            	        if (index == null)
		            	        {
		            	        	break handleRequest;
		            	        }

		            						// The alignment id is worked out once and saved on the
		            						// session. When the manager no longer holds that
		            						// alignment, it is rebuilt from the rendition stores
		            						// and its new id is saved, so all renditions stay
		            						// aligned.
		            						if (dvrSessionInfo != null)
		            						{			            						
		            	  				String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
		            	  				
		            	  				DvrMbrAlignmentManager alignmentManager = DvrMbrAlignmentManager.getInstance();

		            	  				if (alignmentManager != null)
		            	  				{			  				
				        							if (alignmentId == null)
				        							{
				        								alignmentId = alignmentManager.determineId(getDvrStores(appInstance, dvrName, httpSession, index.getStreamNames()));
				        								dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
				        							}
				        							
				        							playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
			        	      			  if (playlistAlignment == null)
			        	      			  {
			        										stores = getDvrStores(appInstance, dvrName, httpSession, index.getStreamNames());
			        										
			        	      							playlistAlignment = alignmentManager.getDvrMbrPlaylistAlignment(appContext, index.getBitrates(), stores);
			        	      							
			        	      							if (playlistAlignment != null)
			        	      								dvrSessionInfo.setPlaylistAlignmentId(playlistAlignment.getId());
			        	      			  }
		            	  				}
		            						}					        
		            						
		            						// The rendition is picked by bitrate. A null result
		            						// skips fetching, leaves chunk null, logs a warning
		            						// and ends with 404.
		            						singleStreamName = index.bitrateStrToStreamName(bitrateStr);
		            			  }
		            			  else
		            			  {
		            				  singleStreamName = resolvedName.resolvedName;
		            			  }
		            			  
        		            	  if (singleStreamName != null)
        		            	  {
                  	        IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrName, singleStreamName, true);
                  	        if (streamManager == null)
                  	        {
          	      			    WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches("",4+117), Base64.regionMatches("",-6-40), path, singleStreamName));
                  	        	break handleRequest;
                  	        }
                  	        
          		      			String dvrVersionName = null;
          		      			// A version is chosen the first time a rendition is requested and
          		      			// saved on the session, so later fragments read the same
          		      			// recording.
          		      			if (!dvrSessionInfo.hasStreamVersion(singleStreamName))
          		      			{
          		  	      	    dvrVersionName = determineDvrStreamVersion(versionMap, streamManager, singleStreamName);
          		  	      	    dvrSessionInfo.putStreamVersionMapping(singleStreamName, dvrVersionName);
          		      			}
          		      			else 
        		        	    dvrVersionName = dvrSessionInfo.getStreamVersionName(singleStreamName, false);
          		      			
                    	      IDvrStreamStore store = streamManager.getStreamStore(dvrVersionName);
                    	      if (store == null) 
                    	      {
              			         	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(String.format(Base64.regionMatches("",5*31), FileChunk.getChars(99+70, ""), path, dvrVersionName));
                    	          break handleRequest;
                    	      }
                    	      
            		            	// DVR store indexes start at zero while fragment ids start at
            		            	// one: fragment 5 reads store index 4. Live fragments use the
            		            	// id unchanged.
            		            	chunk = getChunkFromStore(appContext, store, sanjoseInfo.getFragmentId()-1, playlistAlignment);
        		            	  }
            		            
            		            if (chunk == null)
            		             	WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(String.format(FileChunk.getChars(-22- -13, ""), FileChunk.getChars(89+96, ""), sanjoseInfo.getFragmentId()-1, path, singleStreamName));
		          	    }
		          	    // VOD session
		          	    else if (sessionType == 2)
		          	    {
				          // On-demand: the chunk comes from the session's index for the given
				          // bitrate and fragment id, and it is logged on the session.
				          IHTTPStreamerSanJoseIndex index = httpSession == null ? null : ((HTTPStreamerSessionSanJose)httpSession).getIndex(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName, playStart, playDuration);
                          if (index == null)
                          {
                              break handleRequest;
                          }

		          	      chunk = index.getChunk(sanjoseInfo.getBitrate(), sanjoseInfo.getFragmentId());
                          ((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
		          	    }
		          	    else
		          	    {
		          	    	// Live: the packetizer is chosen by bitrate for a multi-bitrate index,
		          	    	// or by the resolved name. A missing one logs a warning and ends with
		          	    	// 404.
		          	    	ILiveStreamPacketizer liveStreamPacketizer = null;
		          	    	
		          	    	MediaStreamMap streamMap = appInstance.getStreams();
		          	    	
		            	  int contentType = appInstance.getMediaReaderContentType(resolvedName.streamExt);
		            	  if (contentType == 2)
		            	  {
		                    IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appContext, httpSession, streamName, resolvedName.streamExt, resolvedName.resolvedName);
		                    String singleStreamName = index.bitrateStrToStreamName(bitrateStr);
		        	        if (singleStreamName != null)
		        	        {
		      	  	           	  liveStreamPacketizer = streamMap.getLiveStreamPacketizer(singleStreamName, this.liveStreamPacketizer, false);
		      	  	           	  if (liveStreamPacketizer == null)
		      	  	           	  {
		      	  	           		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(FileChunk.getChars(1227/189, "") + path + FileChunk.getChars(22-27, "") + resolvedName.resolvedName);
		      	  	           		break handleRequest;
		      	  	           	  }
		        	        }
		            	  }
		            	  else
		            	  {
	          	  		  liveStreamPacketizer = streamMap.getLiveStreamPacketizer(resolvedName.resolvedName, this.liveStreamPacketizer, false);
	          	  		  if (liveStreamPacketizer == null)
	          	  		  {
	          	  			  WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).warn(Base64.regionMatches("",747/192) + path + Base64.regionMatches("",12- -21) + resolvedName.resolvedName);
	          	  			  break handleRequest;
	          	  		  }
		            	  }
		          	    	
		          	    	if (liveStreamPacketizer != null)
		          	    	{          	    		
			          	    	// In debug mode the packetizer's chunk range is read. When a
			          	    	// fragment is missing, that range is logged, and it is also sent
			          	    	// back as a header.
			          	    	if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
		          	      		{
			          	    		timeRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
		          	      		}
		          	    	
			          	    	chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(sanjoseInfo.getFragmentId());
		          	    	
		          	    	// Found live chunks are logged on the session.
		          	    	if (chunk != null)
		          	    		((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
		          	    	else if (((HTTPStreamerApplicationContextSanJoseStreamer)appContext).isSanjoseDebugFragmentRequestErrors())
		          	    	{
	                  	if (timeRange != null)
		          	    		WMSLoggerFactory.getLogger(ModuleCore.class).info(Base64.regionMatches("",59*49) + appInstance.getContextStr() + "" + streamName + Base64.regionMatches("",59*27) + sanjoseInfo.getFragmentId()+ FileChunk.getChars(61*9, "") + timeRange[0] + "" + timeRange[1]);
		          	    	}
		          	    	}
		          	    }
		            	  
			            	if (chunk != null)
			            	{
			                // The play event is logged once per session; the session's flag
			                // records that it has been done.
			                if (!httpSession.checkAndSetPlayLogged())
			              		WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).info(null, httpSession.getStream(), FileChunk.getChars(74+109, ""), "", 200, httpSession.getStreamName());

			                String mimeType = FileChunk.getChars(-13- -48, "");

			                if (httpSession != null)
			                	httpSession.addUserHTTPHeaders(resp);
			            	
						        resp.setHeader(Base64.regionMatches("", 7*57), mimeType);
						        // Cacheable chunks get a fixed cache-control value. All others get
						        // the application's media-chunk setting.
						        resp.setHeader(Base64.regionMatches("", 24+30), chunk.isCacheable() ? Base64.regionMatches("", 10+47) : ((HTTPStreamerApplicationContextSanJoseStreamer)appContext).getCacheControlMediaChunk());
					        	resp.setHeader(FileChunk.getChars(101-99, ""), getHTTPDate());
					        	if (timeRange != null)
					          		resp.setHeader(Base64.regionMatches("", 88+12), timeRange[0]+""+timeRange[1]);
					          
			                // When the output stream supports IFasterByteArrayWriteReference, each
			                // block is handed over by buffer, offset and length through that
			                // interface; otherwise the plain OutputStream write is used.
			                OutputStream out = resp.getOutputStream();
			                IFasterByteArrayWriteReference fastOut = null;
			                
			                if (out instanceof IFasterByteArrayWriteReference)
			                	fastOut = (IFasterByteArrayWriteReference)out;
			                
			                // Blocks are written in list order, and their lengths are added to
			                // totalBytes.
			                for(LiveStreamingSanJoseBlock block: chunk.getBlockList())
			                {
			                	if (fastOut != null)
			                		fastOut.write(block.getBuffer(),block.getOffset(),block.getLen(), true);
			                	else
			                		out.write(block.getBuffer(),block.getOffset(),block.getLen());
			                	totalBytes += block.getLen();
			                }

			                // The stream's counter gets the body bytes only. The session's counter
			                // gets the body plus the header size, each counted as one message.
			                if (httpSession != null)
			                {
			                	IMediaStream stream = httpSession.getStream();
			                	if (stream != null)
			                		stream.getMediaIOPerformance().incrementMessagesOut(totalBytes, 1); 
			                	
				  			  			httpSession.getIOPerformanceCounter().incrementMessagesOut(totalBytes + resp.getHeaderSize(), 1);
			                }
			                
			                handled = true;
			            }
		          	    }
		            }		      
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.loggerClass).error(FileChunk.getChars(1024/152, "") + e.toString());
			e.printStackTrace();
		}
		
		// Nothing in this method sets isNotReady, so every unhandled fragment request is answered
		// with 404 rather than parked.
		if (!handled)
		{
			if (isNotReady)
			{
				sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
				resp.setResponseCode(404);
		}
		
		return;
	}
	
	/**
	 * Builds one fragment from a DVR store. The requested rendition index is first mapped through
	 * the multi-bitrate alignment, which may point to another store and index and give a timecode
	 * offset. The video, audio and data pieces at that index are then passed to the DVR player
	 * adapter for conversion.
	 */
	private final LiveStreamPacketizerSanJoseChunk getChunkFromStore(
			IHTTPStreamerApplicationContext appContext,
			IDvrStreamStore store, 
			long renditionIndex, 
			IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches("",15-55), Base64.regionMatches("",41*41), renditionIndex));

		LiveStreamPacketizerSanJoseChunk targetChunk = null;
		
		IDvrStreamStore renditionStore = store;
		// Without an aligned entry, the given store and index are used as they are, with an offset
		// of zero.
		int recIndex = (int)renditionIndex;
		DvrMbrAlignedEntry dvrAlignedEntry = null;
		long timecodeOffset = 0;
		
      
		if (playlistAlignment != null)
			dvrAlignedEntry = playlistAlignment.getAlignedEntryByIndex(store, renditionIndex);
		
		// For example, rendition index 4 aligned to store B at index 7 with delta 120 reads index
		// 7 from store B and passes 120 as the timecode offset.
		if (dvrAlignedEntry != null)
		{
			renditionStore = dvrAlignedEntry.actualStore;
			recIndex = (int)dvrAlignedEntry.actualStoreIndex;
			timecodeOffset = dvrAlignedEntry.delta;
		}
		
		DvrChunk videoChunk = null;
		DvrManifestEntry videoEntry = null;
		
		DvrChunk audioChunk = null;
		DvrManifestEntry audioEntry = null;
		
	  DvrChunk dataChunk = null;
	  DvrManifestEntry dataEntry = null; 
      
		// Each track is fetched only when the store has it. A missing video or audio entry or
		// chunk is logged but still passed on as null. With a null store, all six stay null.
		if (renditionStore != null)
		{
			// track types: 9 video, 8 audio, 18 data
			if (renditionStore.hasVideo())
			{
				videoEntry = renditionStore.getRecordedEntryByIndex(9, recIndex);
				videoChunk = renditionStore.getDvrChunkByIndex(9, recIndex);
	        	if (videoEntry == null || videoChunk == null)
	        		WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(108-62, "") + recIndex);
			}
			if (renditionStore.hasAudio()) 
	       	{
				audioEntry = renditionStore.getRecordedEntryByIndex(8, recIndex);
				audioChunk = renditionStore.getDvrChunkByIndex(8, recIndex);
	        	if (audioEntry == null || audioChunk == null)
	        		WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches("",29*13) + recIndex);
	       	}
			if (renditionStore.hasData())
			{
				dataEntry = renditionStore.getRecordedEntryByIndex(18, recIndex);
				dataChunk = renditionStore.getDvrChunkByIndex(18, recIndex);
			}
		}

		DvrPlayerAdapterSanJose dpas = (DvrPlayerAdapterSanJose)super.dvrPlayerAdapter;

		// The conversion result is cast to the live chunk type, so fragment requests write DVR and
		// live fragments in the same way.
		targetChunk = (LiveStreamPacketizerSanJoseChunk)dpas.convertDvrChunks(appContext, renditionStore, recIndex, videoEntry, videoChunk, audioEntry, audioChunk, dataEntry, dataChunk, timecodeOffset);

    return targetChunk;
	}
	
	private final boolean isLiveSegmentName(String path)
	{
		// Takes the path before the last marker, splits it, and tests whether the last piece,
		// upper-cased, starts with a prefix, so the test ignores case. No marker gives false.
		int extPos = path.lastIndexOf("");
  		if (extPos >= 0)
		{
  			String baseName = path.substring(0, extPos);
  			
  			String strParts[] = baseName.split(Base64.regionMatches("", 578/109));
  			// The length check covers split returning an empty array, which happens when the base
  			// name holds only separators.
  			if (strParts.length >= 1)
  			  return strParts[strParts.length-1].toUpperCase().startsWith(FileChunk.getChars(61*37, ""));
		}
  		
  		return false;
	}
	
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// Each call returns a new session, which is the type that all casts in this adapter
		// expect.
		return new HTTPStreamerSessionSanJose();
	}	
}
