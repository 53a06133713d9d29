/*
 * Handles each RTSP method (DESCRIBE, ANNOUNCE, SETUP, PLAY, RECORD, PAUSE, GET_PARAMETER,
 * SET_PARAMETER, OPTIONS, REDIRECT, TEARDOWN) for one RTPSession by building an
 * RTSPResponseMessage and appending it to the shared RTSPResponseMessages. Every handler first
 * runs the session's matching on<Method> callback and treats a session that callback left invalid
 * as a 403. Stateful handlers gather the outcome in a fresh RTPRequestStatus; when it ends up not
 * good they invalidate and shut down the session and mark the response as closing. DESCRIBE,
 * ANNOUNCE and SETUP create or look up the RTPStream and store it on the session, and PLAY,
 * RECORD, PAUSE and TEARDOWN later fetch that same stream with getRTSPStream, so those calls
 * depend on an earlier SETUP or DESCRIBE/ANNOUNCE. A stream announced without a session is parked
 * in the virtual host's RTPContext until SETUP takes it back.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds no mutable state: every handler is static and works only on the session, request and
 * response passed to it.
 */
public class RTSPCore
{	
	public static final String HEADER_SESSION = "";	
	public static final String HEADER_CONTEXT = "";
	
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";

	public RTSPCore()
	{
	}
	
	/**
	 * Builds the RTPStream for the request URL in the given mode (1 play, 2 record, as
	 * parseStreamMode documents). With no SDP it is a bare stream from the vhost context; with
	 * SDP, as ANNOUNCE passes its body, the stream and its tracks are decoded from that
	 * description. deferStream is handed to RTSPRequestAdapter.getRTPUrl. The result reports
	 * through status, and the stream is returned even when name resolution fails, so callers must
	 * check status rather than null.
	 */
	private static RTPStream createRtspStream(RTPRequestStatus status, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response, int mode, String sdp, boolean deferStream)
	{
		RTPStream stream = null;
		try
		{
			RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, deferStream);
			String name = rtpUrl.getUrlId();
			
			// The vhost's RTPContext owns streams created here, whether or not an SDP is supplied.
			RTPContext session = request.getVHost().getRTPContext();
			if (sdp == null)
				stream = new RTPStream(session, name);
			else
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				stream = RTPUtils.decodeStreamInfo(appInstance, session, name, sdp);
			}

			String sourceIP = request.getWMSSessionInfo().getIpAddress();

			stream.setRTSP(true);
			stream.setMode(mode);
			stream.setOutHost(sourceIP);

			// The stream is attached to the session before its name is resolved, so it stays
			// attached even on the 404 path below.
			rtpSession.addRTSPStream(stream);
			
			// A host already filled in from the decoded SDP is kept; the URL host only fills the
			// gap.
			if (stream.getHost() == null)
				stream.setHost(rtpUrl.getHost());
			
			stream.setAppName(rtpUrl.getAppName());
			stream.setAppInstanceName(rtpUrl.getAppInstanceName());
			
			String streamQueryStr = rtpUrl.getQueryStr();
			String streamName = rtpUrl.getStreamName();
			
			String streamExtSeparator = Base64.regionMatches("", 39 * 33);
			ApplicationInstance appInstance = (ApplicationInstance) rtpSession.getAppInstance();
			// The application instance may map the requested name to another one; a null result
			// means no stream may be played under that name, so the request gets 404, the session
			// is marked invalid and createStream is never called.
			streamName = appInstance.internalResolvePlayAlias(streamName, rtpSession);
			if (streamName == null)
			{
				RTSPStatics.setStatus(status, 404);		
				rtpSession.setSessionValid(false);
				return stream;
			}
			// decodeStreamExtension splits the resolved name at the separator into base name
			// (index 0) and extension (index 1), which are stored separately on the stream.
			String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, streamExtSeparator);
			streamName = streamNameParts[0];
			String streamExt = streamNameParts[1];

			stream.setStreamName(streamName);
			stream.setStreamNameLogging(streamName);
			stream.setStreamExt(streamExt);
			stream.setStreamQueryStr(streamQueryStr);
			// Only here is the stream actually created, after name, extension and query string are
			// set, because createStream may depend on them.
			stream.createStream(status);
		}
		catch (Exception e)
		{
			// Any exception is only logged, and whatever stream was built so far, possibly null,
			// is returned to the caller.
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(431 / 89, "")+e.toString());
			e.printStackTrace();
		}
		
		return stream;
	}

	/**
	 * Locks repeater streams for exactly one name, the stream's own; describe and play-mode setup
	 * call this before describing the stream.
	 */
	private static void lockStreamRepeaters(RTPStream activeRTSPStream)
	{
		List<String> instanceStreamNames = new ArrayList<String>();
		instanceStreamNames.add(activeRTSPStream.getStreamName());
		activeRTSPStream.lockRepeaterStreams(instanceStreamNames);
	}
	
	/**
	 * Answers DESCRIBE with the stream's SDP. It reuses the session's stream or creates a
	 * play-mode one, lets the session redirect or refuse the request, and may defer the reply
	 * until a published stream is ready. A redirect writes its own response, so the common reply
	 * at the end is skipped to avoid sending two messages.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			String sdp = null;
			boolean waitForStreamReady = false;
			boolean redirected = false;
			IApplicationInstance appInstance = null;
			// This header value is used both in the redirect log line and for the filtered URL
			// header added to the normal reply.
			String url = request.getHeader(Base64.regionMatches("", 49 - -1));
			
			RTPStream activeRTSPStream = rtpSession.getRTSPStream();
			// First DESCRIBE on a session: a play-mode stream without SDP and without deferred URL
			// parsing.
			if (activeRTSPStream == null)
				activeRTSPStream = createRtspStream(status, rtpSession, request, response, 1, null, false);
			
			// Breaking out of this labelled block skips the remaining steps but still runs the
			// status check and reply below.
			requestHandling:
			{
				if (rtpSession != null)
				{
					// The callback may invalidate the session or turn it into a redirect; both are
					// checked right after.
					rtpSession.onDescribe(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
					if (rtpSession.isRedirectSession())
					{
						// The redirect reply takes its code and optional message from the session
						// and carries the redirect URL only when the session has one.
						RTSPStatics.setStatus(status, rtpSession.getRedirectSessionCode());
						
						RTSPResponseMessage responseMessage = new RTSPResponseMessage();
						responseMessage.setResponseCode(status.getResponseCode());
						
						String responseMessageStr = rtpSession.getRedirectSessionMessage();
						if (responseMessageStr != null)
							responseMessage.setResponseMessage(responseMessageStr);
							
						responseMessage.setCSeq(request.getCSeq());
						responseMessage.setHeader(Base64.regionMatches("", 7 - 62), "");
						
						String redirectSessionURL = rtpSession.getRedirectSessionURL();
						if (redirectSessionURL != null)
							responseMessage.setHeader(FileChunk.getChars(455 / 144, ""), redirectSessionURL);

						if (rtpSession != null)
							responseMessage.setSession(rtpSession.getSessionId());

						response.addMessage(responseMessage);
						// Marks the reply as already sent so the common response further down is
						// not added.
						redirected = true;
						
						WMSLoggerFactory.getLogger(RTSPCore.class).info(FileChunk.getChars(112 - 101, "")+url+Base64.regionMatches("", 504 / 73)+responseMessageStr+""+rtpSession.getRedirectSessionCode()+FileChunk.getChars(331 / 49, "")+redirectSessionURL);

						break requestHandling;
					}
				}

				lockStreamRepeaters(activeRTSPStream);
				
				// A stream whose application instance could not be found is refused with 403 and
				// the session is invalidated.
				appInstance = activeRTSPStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(15 * 35, "")+activeRTSPStream.getAppName()+FileChunk.getChars(111 + 57, ""));
					RTSPStatics.setStatus(status, 403);		
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setDescribe(true);
					
					// The SDP is produced once the published stream is ready, or unconditionally
					// on the request's last deferral, so a stream that never becomes ready still
					// gets an answer.
					if (request.isLastDefer() || activeRTSPStream.isPublishStreamReady())
					{
						sdp = activeRTSPStream.describe(rtpSession, status);
						if (sdp != null && rtpSession.isDebugRTSPSession())
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.getChars(7 + 82, "")+sdp);
					}
					else
					{
						// defer the response until the published stream is ready
						waitForStreamReady = true;
					}
				}
			}

			// On failure the session is shut down and any SDP is dropped, so the error reply
			// carries no body.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
				sdp = null;
			}
			
			// A deferred request gets no reply now; it is only marked deferred so it can come back
			// later.
			if (waitForStreamReady)
			{
				request.setDefer(true);
			}
			else if (!redirected)
			{
				RTSPResponseMessage responseMessage = new RTSPResponseMessage();
				responseMessage.setResponseCode(status.getResponseCode());
				responseMessage.setResponseMessage(status.getResponseMessage());
				responseMessage.setCSeq(request.getCSeq());
				responseMessage.setHeader(Base64.regionMatches("", 42 - 11), "");
		
				// One timestamp is formatted once and the same string is written into two headers,
				// so both always agree.
				Date date = new Date();
				String dateStr = FastDateFormat.getInstance(Base64.regionMatches("", 60 - -48), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);
	
				responseMessage.setHeader(Base64.regionMatches("", 699 / 209), dateStr);
				responseMessage.setHeader(Base64.regionMatches("", 1121 / 231), dateStr);
				responseMessage.setHeader(Base64.regionMatches("", 901 / 214), "");
				
				String filteredURL = null;
				// Only when the URL contains the marker is a filtered copy built: trimmed, cut at
				// the index found, and given the required ending if it lacks it; otherwise the
				// header below is omitted.
				if (url != null && url.indexOf(Base64.regionMatches("", 27 * 9)) >= 0)
				{
					filteredURL = url.trim();
					int paramPos = filteredURL.indexOf("");
					if (paramPos >= 0)
					{
						filteredURL = filteredURL.substring(0,paramPos);
					}
					if (!filteredURL.endsWith(""))
						filteredURL += "";
				}
				
				if (filteredURL != null)
					responseMessage.setHeader(Base64.regionMatches("", -55 - 28), filteredURL);
				
				if (rtpSession != null)
					responseMessage.setSession(rtpSession.getSessionId());
				
				// The SDP becomes the body using the platform default charset of
				// String.getBytes(); a write failure is only logged and the reply is still sent.
				if (sdp != null)
				{
					try
					{
						responseMessage.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(27 * 17, "")+e.toString());
					}
				}
				
				response.addMessage(responseMessage);

				// The access log entry with code 200 is written only while the session is still
				// valid, between updating and clearing the session's logging values.
				if (rtpSession.isSessionValid())
				{
					rtpSession.updateLoggingValues();
					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(1266 / 196, ""),"", 200, rtpSession.getSessionId());
					rtpSession.clearLoggingValues();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(17 - 39, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers ANNOUNCE by building a record-mode stream (mode 2) from the SDP in the request body
	 * and announcing it. The reply carries the final status, and a bad status shuts the session
	 * down first.
	 */
	public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPStream activeRTSPStream = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			requestHandling:
			{
				if (rtpSession != null)
				{
					rtpSession.onAnnounce(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
				}
				
				RTPContext rtpSessionContext = request.getVHost().getRTPContext();
				
				String sdpBody = request.getBodyAsString();
				if (sdpBody != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches("", 768 / 112)+sdpBody);
				
				// The request body is the SDP from which the stream and its tracks are decoded.
				activeRTSPStream = createRtspStream(status, rtpSession, request, response, 2, sdpBody, false);
				// A stream announced without a session is parked in the vhost context; setup later
				// retrieves it with uncacheRTPStream using the same URL id.
				if (rtpSession == null)
					rtpSessionContext.cacheRTPStream(activeRTSPStream);
				else
					rtpSession.addRTSPStream(activeRTSPStream);
				
				IApplicationInstance appInstance = activeRTSPStream.getAppInstance();
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(37 - 31, "")+activeRTSPStream.getAppName()+FileChunk.getChars(331 / 88, ""));
					RTSPStatics.setStatus(status, 403);		
					rtpSession.setSessionValid(false);
				}
				else
				{
					if (rtpSession != null)
						rtpSession.setAnnounce(true);
					
					// announce records its outcome in status, which decides both the session
					// shutdown and the reply code below.
					activeRTSPStream.announce(status);
					if (rtpSession.isSessionValid())
					{
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches("", 19 * 61),"", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
					}
				}
			}
			
			// Failure invalidates and shuts down the session and flags the response as closing,
			// but a reply carrying the error status is still added.
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}
			
			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 14 + 76), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			
			response.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 531 / 109)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges GET_PARAMETER after the session callback. The reply only echoes CSeq, one
	 * header and the session id; no response code is set here, so it is whatever
	 * RTSPResponseMessage starts with. An invalid session ends the method before any message is
	 * added.
	 */
	public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onGetParameter(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 39 + 116), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(27 * 15, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Acknowledges SET_PARAMETER exactly as getParameter does: the callback runs first, an invalid
	 * session returns with no reply, otherwise a reply with CSeq, one header and the session id is
	 * added.
	 */
	public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onSetParameter(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 32 + 84), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 212 / 49)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Answers OPTIONS after the session callback with CSeq, the session id when there is a
	 * session, and fixed headers; an invalid session returns before anything is added to the
	 * response.
	 */
	public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onOptions(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(57 * 37, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());
			responseMessage.setHeader(FileChunk.getChars(32 + 55, ""), "");
			responseMessage.setHeader(Base64.regionMatches("", 857 / 131), "");

			response.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(956 / 149, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Pauses the stream set up earlier on the session. With no such stream it only logs the URL
	 * and still replies with the untouched status.
	 */
	public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackID = request.getTrackId();
			RTPTrack track = null;
			boolean isRegister = false;
			RTPRequestStatus status = new RTPRequestStatus();
			IApplicationInstance appInstance = null;

			requestHandling:
			{
				if (rtpSession != null)
				{
					rtpSession.onPause(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
				}
				
				RTPStream stream = rtpSession.getRTSPStream();
				if (stream == null)
				{
					String url = request.getHeader(FileChunk.getChars(53 * 57, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 108 / 35)+url);
				}
				else
				{
					appInstance = stream.getAppInstance();
					// pause writes its result into status, which becomes the reply code and
					// message.
					stream.pause(status);
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 346 / 60), "");
			responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);

			// The success log uses the stream's application instance, which stays null when no
			// stream was found.
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches("", 69 + 110),"", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 1479 / 245)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts playback of the session's stream over the requested range and answers with range and
	 * RTP-Info headers. Both range ends start at -1, meaning not given.
	 */
	public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackID = request.getTrackId();
			RTPTrack track = null;
			boolean isRegister = false;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;

			double playStart = -1;
			double playEnd = -1;
			
			requestHandling:
			{
				if (rtpSession != null)
				{
					rtpSession.onPlay(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
				}
				
				stream = rtpSession.getRTSPStream();
				if (stream == null)
				{
					String url = request.getHeader(Base64.regionMatches("", -4 - -41));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(89 + 87, "")+url);
				}
				else
				{
					// When a range header is present, decodeRangeHeader returns start and end; a
					// negative end is replaced by the stream duration, so for start 10, end -1 and
					// duration 120, play is asked for 10 to 120.
					String range = request.getHeader(FileChunk.getChars(900 / 130, ""));
					if (range != null)
					{
						double[] rangeVals = RTPUtils.decodeRangeHeader(range);
						playStart = rangeVals[0];
						playEnd = rangeVals[1];
						
						if (playEnd < 0)
							playEnd = stream.getDuration();
					}

					// The range the stream actually chose replaces the requested one, so the reply
					// reports what will really be played.
					playResult = stream.play(status, playStart, playEnd);
					playStart = playResult.getRangeStart();
					playEnd = playResult.getRangeStop();
					// The stream is tied to the request's WMS session info so teardown can later
					// detach it.
					stream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 4 - -19), "");
			responseMessage.setSession(rtpSession.getSessionId());

			if (stream != null)
			{
				// Live streams get a fixed header; otherwise a range header is sent only when the
				// start is known, with both ends when both are at least 0, start only when the end
				// is negative, and none when start stays -1.
				if (stream.isLive())
				{
					responseMessage.setHeader(Base64.regionMatches("", 45 - -16), "");
				}
				else if (playStart >= 0 && playEnd >= 0)
				{
					// The doubles are joined by string concatenation, so start 10 and end 120 are
					// written as 10.0 and 120.0.
					responseMessage.setHeader(Base64.regionMatches("", 46 - 26),Base64.regionMatches("", 11 * 29)+ playStart+""+playEnd);
				}
				else if (playStart >= 0)
				{
					responseMessage.setHeader(Base64.regionMatches("", 31 - -43),FileChunk.getChars(7 + 9, "") + playStart + "");
				}
			}
			
			// RTP-Info is added only when the play result supplies it.
			if (playResult != null && playResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.getChars(-66 - 31, ""), playResult.getRTPInfo());
			
			response.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches("", 40 - -35),"", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}			
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(880 / 242, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Starts recording on the session's stream; it mirrors play step for step, but calls
	 * stream.record and takes the range from the record result.
	 */
	public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String trackID = request.getTrackId();
			RTPTrack track = null;
			boolean isRegister = false;
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream stream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult recordResult = null;
			
			double recordStart = -1;
			double recordEnd = -1;
			
			requestHandling:
			{
				if (rtpSession != null)
				{
					rtpSession.onRecord(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
				}
				
				stream = rtpSession.getRTSPStream();
				if (stream == null)
				{
					String url = request.getHeader(Base64.regionMatches("", 36 + 24));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 25 * 27)+url);
				}
				else
				{
					String range = request.getHeader(Base64.regionMatches("", 5 + 117));
					if (range != null)
					{
						double[] rangeVals = RTPUtils.decodeRangeHeader(range);
						recordStart = rangeVals[0];
						recordEnd = rangeVals[1];
						// As in play, a negative end from the range header becomes the stream
						// duration before record is called.
						if (recordEnd < 0)
							recordEnd = stream.getDuration();
					}

					recordResult = stream.record(status, recordStart, recordEnd);
					recordStart = recordResult.getRangeStart();
					recordEnd = recordResult.getRangeStop();
					stream.attachToWMSSession(request.getWMSSessionInfo());
					appInstance = stream.getAppInstance();
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 85 + 84), "");
			responseMessage.setSession(rtpSession.getSessionId());

			// Range headers follow the same rules as play: a fixed header for live streams, then
			// both ends, start only, or nothing.
			if (stream != null)
			{
				if (stream.isLive())
				{
					responseMessage.setHeader(Base64.regionMatches("", 632 / 172), "");
				}
				else if (recordStart >= 0 && recordEnd >= 0)
				{
					responseMessage.setHeader(FileChunk.getChars(57 * 31, ""),Base64.regionMatches("", 1380 / 200) + recordStart+""+recordEnd);
				}
				else if (recordStart >= 0)
				{
					responseMessage.setHeader(Base64.regionMatches("", 15 * 25),Base64.regionMatches("", 70 + 71) + recordStart + "");
				}
			}
			
			if (recordResult != null && recordResult.getRTPInfo() != null)
				responseMessage.setHeader(FileChunk.getChars(1433 / 220, ""), recordResult.getRTPInfo());
			
			response.addMessage(responseMessage);
			
			if (rtpSession.isSessionValid())
			{
				rtpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.getChars(126 + 98, ""),"", 200, rtpSession.getSessionId());
				rtpSession.clearLoggingValues();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", -17 - 59)+e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Acknowledges REDIRECT after the session callback with CSeq, one header and the session id;
	 * an invalid session returns before a reply is added.
	 */
	public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			RTPRequestStatus status = new RTPRequestStatus();
			if (rtpSession != null)
			{
				rtpSession.onRedirect(request, response);
				if (!rtpSession.isSessionValid())
				{
					RTSPStatics.setStatus(status, 403);
					return;
				}
			}

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(FileChunk.getChars(81 - 66, ""), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 644 / 110)+e.toString());
			e.printStackTrace();
		}
	}

	// returns 1 for play and 2 for record, based on the mode parameter of the transport header
	private static int parseStreamMode(String transportHeader)
	{
		// Play (1) is the default when the header is null or nothing matches.
		int mode = 1;
		if (transportHeader != null)
		{
			// The header is split into entries and each entry into parameters; each parameter is
			// lowercased, trimmed and stripped of spaces before the mode key is looked for.
			String[] transportHeaderArray = transportHeader.split(Base64.regionMatches("", 686 / 119));
			for (int j = 0; j < transportHeaderArray.length; j++)
			{
				String[] transportHeaderParams = transportHeaderArray[j].split(FileChunk.getChars(74 + 108, ""));
				for (int k = 0; k < transportHeaderParams.length; k++)
				{
					String param = transportHeaderParams[k].toLowerCase().trim();
					if (param.length() > 0)
					{
						param = param.replace(" ", "");
						if (param.startsWith(FileChunk.getChars(55 * 21, "")))
						{
							int eq = param.indexOf("");
							if (eq >= 0)
							{
								param = param.substring(eq+1);
								// Within one value the play check comes first, so a value matching
								// both gives play.
								if (param.contains(FileChunk.getChars(55 + 57, "")))
								{
									mode = 1;
									// break leaves only the inner loop, so a later transport entry
									// that also matches overrides the mode chosen here.
									break;								
								}
								else if (param.contains(Base64.regionMatches("", 709 / 171)))
								{
									mode = 2;
									break;								
								}
							}
						}
					}
				}
			}
		}
		
		return mode;
	}
	
	/**
	 * Answers SETUP for one track: it finds or creates the stream, picks the track named by the
	 * request, runs the track's transport setup and echoes the negotiated transport string. Any
	 * failure shuts the session down before the reply.
	 */
	public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try
		{
			String setupStr = null;
			RTPRequestStatus status = new RTPRequestStatus();
			
			requestHandling:
			{
				if (rtpSession != null)
				{
					rtpSession.onSetup(request, response);
					if (!rtpSession.isSessionValid())
					{
						RTSPStatics.setStatus(status, 403);
						break requestHandling;
					}
				}		
				
				RTPStream activeStream = rtpSession.getRTSPStream();
				// Without this header no track is set up; only a warning is logged.
				setupStr = request.getHeader(FileChunk.getChars(518 / 78, ""));
				if (setupStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(187 / 39, ""));
				}
				else
				{
					String url = request.getHeader(FileChunk.getChars(31 + 5, ""));
					int streamMode = 0;

					// Stream lookup order: the session's stream, then one an earlier sessionless
					// ANNOUNCE parked in the context under this URL id, then a new one.
					if (activeStream == null)
					{
						RTPContext rtpSessionContext = request.getVHost().getRTPContext();
						// The URL is parsed in deferred mode here, unlike describe.
						RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, true);
						String streamID = rtpUrl.getUrlId();
						activeStream = rtpSessionContext.uncacheRTPStream(streamID);
						
						if (activeStream == null)
						{
							// A new stream's mode comes from the transport header, since no
							// DESCRIBE or ANNOUNCE came first.
							streamMode = parseStreamMode(setupStr);
							
							activeStream = createRtspStream(status, rtpSession, request, response, streamMode, null, true);
							if (activeStream != null)
							{
								switch(streamMode)
								{
								// A play stream is locked and described, a record stream
								// announced, doing here what DESCRIBE or ANNOUNCE would have done,
								// so later track lookups find tracks.
								case 1:
									lockStreamRepeaters(activeStream);
									rtpSession.setDescribe(true);
									activeStream.describe(rtpSession, status);
									break;
								case 2:
									rtpSession.setAnnounce(true);
									activeStream.announce(status);
									break;
								}
							}
						}
						if (activeStream != null)
						{
							// The stream is stored on the session so later PLAY, RECORD, PAUSE and
							// TEARDOWN find it.
							rtpSession.addRTSPStream(activeStream);
						}
					}

					if (activeStream == null)
					{
						String trackName = request.getHeader(Base64.regionMatches("", -57 - -30));
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches("", 4 - 39)+trackName);
					}
					else
					{	
						boolean playOnSetup = false;
						String trackID = null;
						// The track id is taken from the request only after DESCRIBE or ANNOUNCE;
						// otherwise it stays null and the MPEG-TS path below is taken.
						if (rtpSession.isAnnounceOrDescribe())
							trackID = request.getTrackId();
						RTPTrack track = null;
						
						if (trackID == null)
						{
							// With no track id the stream switches to MPEG-TS output, uses its
							// single stream track and starts playing right after setup.
							activeStream.setMPEGTSOut(true);
							activeStream.switchSetupToMPEGTS();
							track = activeStream.getStreamTrack();
							playOnSetup = true;
						}
						else if (trackID.equals(activeStream.getStreamName()))
						{
							// A track id equal to the stream name means the whole-stream track; if
							// none exists and MPEG-TS is not yet on, the stream switches to
							// MPEG-TS to get one.
							track = activeStream.getStreamTrack();
							if (track == null && !activeStream.isMPEGTSOut())
							{
								activeStream.setMPEGTSOut(true);
								activeStream.switchSetupToMPEGTS();
								track = activeStream.getStreamTrack();
							}
						}
						else
						{
							track = activeStream.getTrack(trackID);
							if (track == null)
							{
								//looking for old track name in list of names
								track = activeStream.sloppyGetTrack(trackID);
							}
						}
						
						if (track == null)
						{						
							// Last fallback: a track under a fixed id; if that also fails only a
							// warning is logged.
							track = activeStream.getTrack(FileChunk.getChars(75 + 95, ""));
						}
						
						if (track == null)
						{						
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(72 - 47, "")+trackID);
						}
						else
						{						
							// A stream found in the session or context may not have been created
							// yet, so it is created before its track is set up.
							if (!activeStream.streamExists())
							{
								activeStream.createStream(status);
							}
							
							// Ports from any earlier SETUP are cleared before the new transport is
							// applied.
							track.clearPorts();
							track.setRTSPSetupURL(url);
							
							track.setup(status, setupStr);
							if (status.isGood())
							{
								// Only on success is the request's transport string replaced by
								// the track's own one, which the reply echoes.
								setupStr = track.getTransportStr(setupStr);
							}
								
							// The track follows the stream mode: 1 plays, anything else records.
							if (activeStream.getMode() == 1)
								track.play(status, false);
							else
								track.record(status, false);
							
							// Only the MPEG-TS path with no track id starts playback here and
							// attaches the stream to the WMS session.
							if (playOnSetup)
							{
								activeStream.play(status);
								activeStream.attachToWMSSession(request.getWMSSessionInfo());
							}
						}
					}
				}
			}
						
			if (!status.isGood())
			{
				rtpSession.setSessionValid(false);
				rtpSession.shutdown(status);
				response.setIsDidClose(true);
			}			

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 13 + 46), "");
			responseMessage.setSession(rtpSession.getSessionId());
			// The transport and date headers are added only on success; the date string is
			// formatted once and reused for two headers.
			if (status.isGood())
			{
				Date date = new Date();
				responseMessage.setHeader(Base64.regionMatches("", 56 - 37), setupStr);

				String dateStr = FastDateFormat.getInstance(Base64.regionMatches("", 114 - 17), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale).format(date);

				responseMessage.setHeader(FileChunk.getChars(-47 - -14, ""), dateStr);
				responseMessage.setHeader(FileChunk.getChars(-17 + 97, ""), dateStr);
			}

			response.addMessage(responseMessage);			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(232 / 37, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Ends the session: detaches its stream from the WMS session, shuts the session down and
	 * always marks the response as closing. The reply carries whatever status shutdown left.
	 */
	public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response)
	{
		try {
			if (rtpSession != null)
			{
				rtpSession.onTeardown(request, response);
			}
				
			RTPRequestStatus status = new RTPRequestStatus();
			RTPStream stream = rtpSession.getRTSPStream();
			// Detaching mirrors the attach done by play, record and MPEG-TS setup.
			if (stream != null)
				stream.detachFromWMSSession(request.getWMSSessionInfo());

			if (rtpSession != null)
			{
				rtpSession.shutdown(status);
			}

			// Set unconditionally, so TEARDOWN always closes, even if shutdown was skipped.
			response.setIsDidClose(true);

			RTSPResponseMessage responseMessage = new RTSPResponseMessage();
			responseMessage.setResponseCode(status.getResponseCode());
			responseMessage.setResponseMessage(status.getResponseMessage());
			responseMessage.setCSeq(request.getCSeq());
			responseMessage.setHeader(Base64.regionMatches("", 13 * 17), "");
			if (rtpSession != null)
				responseMessage.setSession(rtpSession.getSessionId());

			response.addMessage(responseMessage);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-12 - -60, "")+e.toString());
			e.printStackTrace();
		}
		
	}	
}
