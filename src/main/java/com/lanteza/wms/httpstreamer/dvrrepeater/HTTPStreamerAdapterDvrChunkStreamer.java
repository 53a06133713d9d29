/*
 * Serves ranges of DVR chunks over HTTP on MINA sessions. service takes each incoming message: a
 * type 3 message either retries a parked request or runs idle and stalled-write checks that may
 * close the socket, and other types go straight to serviceMsg. serviceMsg normalises the path,
 * records the client's Connection preference, and passes matching paths to onDvrChunk. onDvrChunk
 * resolves the application context, HTTP session and stream manager, then uses collectChunks to
 * write the requested chunk types and indices as one serialised body. sessionIdMap holds one HTTP
 * session id per application-instance context string and is shared across requests.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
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
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	/**
	 * Class used for every logger lookup in this adapter.
	 */
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;

	// ====================================================================================================
	protected boolean debugLog = false;
	/**
	 * Minimum gap in milliseconds between HTTP origin license checks in onDvrChunk; a check runs
	 * when none has run yet (negative timestamp) or the last one is more than 5000 ms old.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Milliseconds a parked request may wait, measured from its create time, before service drops
	 * it and answers 404; init can replace it from properties.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds for connections whose last request asked to close on idle,
	 * applied only while nothing is queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit for all other connections, and also the limit for how long the queued write byte
	 * count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content type sent with every chunk body; init can replace this default from properties.
	 */
	protected String chunkMimeType = Base64.regionMatches("", 79 - 76);
	/**
	 * Maps an application instance context string to the HTTP session id last created for it, so
	 * later requests for the same instance reuse that session; a new session overwrites the entry.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	public void init()
	{
		// Runs the base init first so getProperties is populated before the reads below; each read
		// uses the field's current value as its default, so a missing property keeps the
		// initialiser value.
		super.init();
		setSessionProtocol(5);
		chunkMimeType = getProperties().getPropertyStr(FileChunk.getChars(62 - 25, ""), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.regionMatches("", 19 * 45), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.getChars(-27 - 34, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches("", -49 - -61), tcpKeepAliveTimeout);
		// debugLog is fixed here, so changing the logger level after init does not turn debug
		// output on or off.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			this.debugLog = true;
	}

	// ====================================================================================================
	public boolean canHandle(String cupertinoRequest)
	{
		int idx = cupertinoRequest.indexOf("");
		if (idx >= 0)
			cupertinoRequest = cupertinoRequest.substring(0, idx);

		// If the base adapter rejects the request, a plain substring match on the trimmed request
		// is the fallback test.
		boolean res = super.canHandle(cupertinoRequest);
		if (!res)
			res = cupertinoRequest.indexOf(Base64.regionMatches("", 11 * 63)) >= 0;

        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 22 + 125) + cupertinoRequest + Base64.regionMatches("", 9 * 45) + res);
		return res;
	}

	// ====================================================================================================
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		// One clock reading per call, so every timeout comparison and session touch below uses the
		// same time.
		long thisTime = System.currentTimeMillis();
		// Type 3 messages carry no new request: they retry a parked request if there is one,
		// otherwise they run connection housekeeping.
		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(60 - -63, ""));
			// The parked request is removed before it is retried, so serviceMsg must park it again
			// if it still cannot complete; the check below sees whether that happened.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(thisTime, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Example: requestTimeout 8000, request created at t=1000, retry at t=9500
					// gives 8500 > 8000, so the request is dropped and 404 is set.
					if (thisTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(150 / 32, "") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				// Milliseconds since the socket last did any I/O.
				long lastIoTime = thisTime - session.getLastIoTime();
				long bytesToWriteBytes = session.getScheduledWriteBytes();
				boolean didClose = false;
				// Nothing queued: reset the stalled-write tracker to -1 so the next non-empty
				// queue starts a fresh measurement.
				if (bytesToWriteBytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					// Close-on-idle connections use the shorter tcpTimeToLive (500 ms by default);
					// the rest use tcpKeepAliveTimeout (5000 ms by default).
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastIoTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (lastIoTime >= tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// The queued byte count has not moved since the last check, so writes are not
					// draining. Example: 4096 bytes seen at t=0 and still 4096 at t=5001 gives
					// 5001 > 5000, and the socket is closed.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWriteBytes)
					{
						long bytesToWriteDuration = thisTime - lastBytesToWriteTimecode;
						if (bytesToWriteDuration > tcpKeepAliveTimeout)
						{
							session.close();
							didClose = true;
						}
					}
					else
					{
						// Any change in the queued count restarts the stall measurement from this
						// call.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWriteBytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(thisTime);
					}
				}

				if (!didClose)
				{
					// Linked HTTP sessions are kept alive only while the connection stays open.
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(thisTime);
				}
			}

		}
		else
		{
			// Every message other than type 3 is served at once.
			serviceMsg(thisTime, session, request, response);
		}
	}

	// ====================================================================================================
	public void serviceMsg(long thisTime, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			// Any exception below is logged and swallowed, and the response keeps whatever state
			// it had reached.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(1495 / 230, ""));
			String path = request.getPath();
			// Drops exactly one trailing character when the path ends with the given suffix.
			if (path.endsWith(Base64.regionMatches("", 59 * 29)))
				path = path.substring(0, path.length() - 1);

            if (debugLog)
                WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 5 * 47) + path);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);

			IVHost vhost = request.getVHost();

			String connectionHeader = httpRequest.getHeader(FileChunk.getChars(13 - 59, ""));
			boolean closeOnIdle = false;
			// The header is compared case-insensitively and recorded on every message, so the most
			// recent request decides which idle limit service applies.
			if (connectionHeader != null && connectionHeader.equalsIgnoreCase(Base64.regionMatches("", 15 * 61)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int idx = path.indexOf("");
			if (idx >= 0)
				path = path.substring(0, idx);

			// Only paths ending with this suffix are handled; others leave the response untouched
			// here.
			if (path.endsWith(Base64.regionMatches("", -57 - -34)))
				onDvrChunk(thisTime, session, vhost, httpRequest, httpResponse);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 43 * 13) + e.toString());
			e.printStackTrace();
		}
	}

	// ====================================================================================================
	public void onDvrChunk(long thisTime, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// didComplete records whether a response was decided; if it is still false at the end, the
		// request is either parked or answered with 404.
		boolean didComplete = false;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", -29 - 7));
		int outCount = 0;
		try
		{
			// The chunk path comes from a request header, not the request line; a missing header
			// ends with 404.
			String path = req.getHeader(FileChunk.getChars(9 * 7, ""));
			if (path != null)
			{
				path = HTTPStreamerUtils.urlDecode(path);
                if (debugLog)
                    WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 47 - -58), FileChunk.getChars(1068 / 197, ""), path));

				// streamNamePath keeps any version part and is used for store lookups, while
				// streamName is its base form, used for the domain string and session naming.
				DvrStreamingURL dvrStreamingUrl = new DvrStreamingURL(path, 2);
				String appName = dvrStreamingUrl.getAppName();
				String appInstName = dvrStreamingUrl.getAppInstanceName();
				String streamNamePath = dvrStreamingUrl.getStreamName();
				String streamName = DvrStreamManagerUtils.parseVersionedStreamForBase(streamNamePath);
				String queryStr = dvrStreamingUrl.getQueryStr();

				String adapterName = this.getAdapterName();
				// The last argument asks for the context to be created if needed; a null result is
				// only logged and so ends in 404.
				IHTTPStreamerApplicationContext httpStreamerAppCtx = getHTTPStreamerAppContext(vhost, appName, appInstName, adapterName, true);
				if (httpStreamerAppCtx == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(9 - -7, ""), Base64.regionMatches("", 469 / 147), path, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
					// Thread context is set before any session or stream-manager work for this
					// instance.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean isDvrStream = true;
					boolean isRepeater = isRepeater(appInstance);
					// isDvrStream is fixed to true, so dvrId varies only with repeater mode.
					String dvrId = determineDvrId(isDvrStream, isRepeater);

					// The same path gives the stream types and the inclusive start and end chunk
					// indices used later.
					DvrChunkFragmentId dvrChunkId = DvrChunkFragmentId.parseURL(path);

					String vhostAppInst = appInstance.getContextStr();
					String httpSessionId = sessionIdMap.get(vhostAppInst);
					boolean isHTTPOriginLicense = httpStreamerAppCtx.isHTTPOriginOn();
					
					// periodically verify the HTTP origin license
			        if (isHTTPOriginLicense && (lastHTTPOriginLicenseCheck < 0 || (thisTime - lastHTTPOriginLicenseCheck) > CROSSDOMAIN_READ_FREQUENCY))
		            {
		                // The timestamp is updated before the check runs, so a failed check is not
		                // retried for another CROSSDOMAIN_READ_FREQUENCY milliseconds. Any
		                // exception inside the check becomes a LicensingException thrown out of
		                // this block.
		                lastHTTPOriginLicenseCheck = thisTime;

		                try
		                {
		                    String magicKey = (String)MediaStreamBase.sinfo.get("");
		                    String validDomains = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), magicKey);
		                    if (validDomains.indexOf(FileChunk.getChars(37 * 31, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
		                        validDomains.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(33 * 57, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
		                    {
		                        throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                    }
		                }
		                catch (Exception e)
		                {
		                    throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		                }
		            }

					// Passes this adapter as the session factory and the cached id, if any; when a
					// new session is made its id replaces the cached one.
					HTTPSessionGetResponse httpSessionResp = getOrCreateSession(req, this, httpStreamerAppCtx, httpSessionId, streamDomainStr, isHTTPOriginLicense, thisTime);
					IHTTPStreamerSession httpSession = httpSessionResp.httpStreamerSession;
					boolean isNewSession = httpSessionResp.didCreate;
					if (isNewSession)
						sessionIdMap.put(vhostAppInst, httpSession.getSessionId());

					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstance, isRepeater, streamName);

					boolean isValidSession = false;
					boolean acceptSession = false;
					if (httpSession != null)
					{
						String sessionProtocol = FileChunk.getChars(77 + 17, "");
						boolean sharedSession = false;
						// isValidated decides acceptance and isActive decides validity; either
						// false gives 403. The session is linked to the socket so type 3 messages
						// keep touching it.
						HTTPStreamerSessionValid sessionValid = markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, sessionProtocol, httpSession, req.getRemoteAddr(), thisTime, isDvrStream, sharedSession);
						acceptSession = sessionValid.isValidated;
						isValidSession = sessionValid.isActive;
						rtmpSessionInfo.addHTTPSession(httpSession);
					}

					if (!acceptSession)
					{
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches("", 586 / 107));
						resp.setResponseCode(403);
						didComplete = true;
					}
					else if (!isValidSession)
					{
						resp.setResponseCode(403);
						didComplete = true;
					}
					else
					{
						// Creation is announced only after the session has been accepted and found
						// active.
						if (isNewSession)
							notifySessionCreate(httpSession, appInstance);

						// A domain mismatch blocks the request only when the context has stream
						// domain protection switched on.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppCtx.isStreamDomainProtectionActive())
						{
                            if (debugLog)
                                WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(10 - -55, ""), FileChunk.getChars(29 + 39, ""), path, streamDomainStr));

							resp.setResponseCode(403);
							didComplete = true;
						}
						else if (!isValidSession)
						{
							didComplete = false;
						}
						else if (httpSession != null && !httpSession.isAcceptSession())
						{
                            if (debugLog)
                                WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 61 - 41), Base64.regionMatches("", 604 / 198), path));

							resp.setResponseCode(403);
							didComplete = true;
						}
						else
						{
							// Redirect sessions write their own redirect response, and no chunk
							// data is sent.
							if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", -35 - 10) + path + Base64.regionMatches("", 16 + 119) + httpSession.getSessionId() + Base64.regionMatches("", -36 - 51) + httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(resp);
								didComplete = true;
							}
							else
							{
								// Looked up with the repeater-dependent dvrId and the full
								// versioned stream path.
								IDvrStreamManager dvrStreamManager = findStreamManager(appInstance, dvrId, streamNamePath);
								if (dvrStreamManager == null)
								{
									WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 13 * 19), Base64.regionMatches("", 1028 / 178), path, streamNamePath));
									resp.setResponseCode(403);
									didComplete = true;
								}
								else
								{
									ArrayList<Integer> streamTypes = dvrChunkId.getTypes();
									int minIndex = dvrChunkId.getStartIndex();
									int maxIndex = dvrChunkId.getEndIndex();
									// Rejects the request when the stream store is missing, or
									// when the store is encrypted and no repeater shared secret is
									// set.
									boolean doRepeatChunk = canRepeat(dvrStreamManager, streamNamePath, streamTypes, minIndex, maxIndex);
									if (!doRepeatChunk)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", -48 - -2), Base64.regionMatches("", 1007 / 197), path, streamNamePath));
										resp.setResponseCode(403);
										didComplete = true;
									}
									else
									{
										DvrRawChunksHolder chunkHolder = collectChunks(dvrStreamManager, streamNamePath, streamTypes, minIndex, maxIndex);
										// A null or empty holder, for example when no requested
										// chunk exists yet, gives 403 rather than an empty body.
										if (chunkHolder != null && chunkHolder.getNumberChunks() > 0)
										{
											// The play entry is logged once per session;
											// checkAndSetPlayLogged reports whether it was already
											// set.
											boolean playLogAdded = httpSession.checkAndSetPlayLogged();
											if (!playLogAdded)
												WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), FileChunk.getChars(74 + 56, ""), "", 200, httpSession.getStreamName());

											resp.setHeader(Base64.regionMatches("", -61 - 33), chunkMimeType);
											// The cast assumes this adapter's context is the DVR
											// chunk streamer context, which supplies the
											// Cache-Control value.
											resp.setHeader(FileChunk.getChars(15 - 6, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppCtx).getCacheControl());
											resp.setHeader(Base64.regionMatches("", 23 + 87), getHTTPDate());
											OutputStream bodyOut = resp.getOutputStream();
											IFasterByteArrayWriteReference fbaw = null;
											// When the body stream supports it, the faster write
											// path is used with the byte array passed by
											// reference.
											if (bodyOut instanceof IFasterByteArrayWriteReference)
												fbaw = (IFasterByteArrayWriteReference)bodyOut;

											byte data[] = chunkHolder.serialize();

											if (data == null)
											{
												WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", -21 - -20), Base64.regionMatches("", -59 - -11), path, streamNamePath, minIndex, maxIndex));
												resp.setResponseCode(403);
												didComplete = true;
											}
											else
											{
												if (fbaw != null)
													fbaw.write(data, 0, data.length, true);
												else
													bodyOut.write(data, 0, data.length);
												// outCount counts body bytes only; the session
												// counter below also adds the header size.
												outCount  += data.length;

												if (httpSession != null)
												{
													IMediaStream ms = httpSession.getStream();
													if (ms != null)
													{
														ms.getMediaIOPerformance().incrementMessagesOut(outCount, 1);
													}

													httpSession.getIOPerformanceCounter().incrementMessagesOut(outCount + resp.getHeaderSize(), 1);
												}

												didComplete = true;
											}

										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 16 + 116), Base64.regionMatches("", 37 * 61), path, streamNamePath, minIndex, maxIndex));
											resp.setResponseCode(403);
											didComplete = true;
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
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 7 * 41) + e.toString());
			e.printStackTrace();
		}

		// Falls back to 404 whenever no branch above set a final response, including after an
		// exception.
		if (!didComplete)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	// ====================================================================================================
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		// Builds the domain key from the virtual host name and the application instance context;
		// streamName is not used.
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}

	/**
	 * Checks only that the store exists and that encryption has a shared secret; the types and
	 * indices are used only for debug logging.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> streamTypes, int minIndex, int maxIndex)
	{
		if (dvrStreamManager == null)
			return false;

        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(14 + 83, ""), FileChunk.getChars(356 / 78, ""), dvrStreamManager.getContextStr() + "" + streamName, minIndex, maxIndex));

		IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(2 + 32, ""), FileChunk.getChars(3 + 108, ""), dvrStreamManager.getContextStr() + "" + streamName));
			return false;
		}

		if (streamStore.hasEncryption())
		{
			String sharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
			if (StringUtils.isEmpty(sharedSecret))
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches("", 1392 / 225), Base64.regionMatches("", 11 * 13), streamStore.getContextStr()));
				return false;
			}
		}

		return true;
	}

	/**
	 * Visits every index from minIndex to maxIndex inclusive, and within each index every
	 * requested type. Example: indices 3 to 4 with types [a, b] gives (a,3), (b,3), (a,4), (b,4).
	 * Missing chunks are logged and skipped. An exception stops the loop but still returns the
	 * chunks gathered so far. If minIndex > maxIndex the holder stays empty and the caller answers
	 * 403.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> streamTypes, int minIndex, int maxIndex)
	{
		if (dvrStreamManager == null)
			return null;

        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 35 * 47), FileChunk.getChars(7 * 59, ""), dvrStreamManager.getContextStr() + "" + streamName, minIndex, maxIndex));

		IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(126 - 64, ""), FileChunk.getChars(-8 - 26, ""), dvrStreamManager.getContextStr() + "" + streamName));
			return null;
		}

		DvrRawChunksHolder rtChunk = new DvrRawChunksHolder();

		try
		{
			for (int chunkIdx = minIndex; chunkIdx <= maxIndex; chunkIdx++)
			{
				for (int chunkType : streamTypes)
				{
					DvrChunk chunk = streamStore.getDvrChunkByIndex(chunkType, chunkIdx);
					if (chunk != null)
					{
                        if (debugLog)
                            WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(29 * 31, ""), FileChunk.getChars(525 / 92, ""), chunkType, chunkIdx));
						addChunkToHolder(rtChunk, chunkType, chunkIdx, chunk);
					}
					else
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 384 / 89), Base64.regionMatches("", 47 + 88), streamStore.getContextStr(), chunkType, chunkIdx));
					}
				}
			}
		}
		catch(Exception e)
        {
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-18 - 7, ""), FileChunk.getChars(557 / 101, ""), streamStore.getContextStr(), e.getMessage()), e);
            e.printStackTrace();
        }

        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", -12 - -13)+rtChunk+FileChunk.getChars(854 / 145, "")+rtChunk.getNumberChunks());
		return rtChunk;
	}

	/**
	 * Thin wrapper that logs the lookup key, then delegates to DvrStreamManagerUtils.
	 */
	private final IDvrStreamManager findStreamManager(IApplicationInstance appInstance, String vhostId, String streamName)
	{
        if (debugLog)
            WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 7 * 19), FileChunk.getChars(-39 - -26, ""), appInstance.getContextStr() + "" + streamName));

		IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, vhostId, streamName, true);

		return dvrStreamManager;
	}

	/**
	 * Wraps the raw chunk with its type and index so the holder can serialise each block with its
	 * position.
	 */
	private final void addChunkToHolder(DvrRawChunksHolder chunkHolder, int streamType, int index, DvrChunk rawChunk)
	{
		DvrRawChunkBlock rtChunk = new DvrRawChunkBlock(streamType, index, rawChunk);
		chunkHolder.addChunk(rtChunk);
	}

	// ====================================================================================================
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionDvrChunk();
	}
}
