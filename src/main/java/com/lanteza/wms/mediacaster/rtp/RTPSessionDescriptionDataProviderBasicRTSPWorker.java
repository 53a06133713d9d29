/*
 * Drives one RTSP client conversation with a remote source to obtain a session description, then
 * keeps the session alive and feeds interleaved media to RTP handlers. doConnect parses the URL
 * and opens an IoSession, and onOpen sends the first request. onMessage feeds incoming buffers,
 * one thread at a time, through decodeMessage (text only) or decodeMessageInterleaved (binary
 * frames mixed with text); both pass complete messages to parseResponses and handleResponse.
 * Responses are matched to pendingRequests by CSeq, and handleRequestResponse advances a chain:
 * follow-up request, body parsed into RTSPTrack entries, one request per track, then
 * buildSessionDescription stores sdpData. doIdle, sessionStart and close then act on that state;
 * most methods lock the worker itself, while bufferLock guards only the incoming buffer queue.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{

	/**
	 * Minimum capacity of the text-mode reassembly buffer; decodeMessage allocates the larger of
	 * this and the first incoming buffer's size, so a single large buffer never needs an immediate
	 * second copy.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	/**
	 * Command names kept in lower case in rtspCommandNames by the constructor; the array itself is
	 * read only there.
	 */
	public static final String RTSP_COMMANDS[] = { 
			Base64.regionMatches("", 228/41), 
			FileChunk.getChars(517/102,""), 
			Base64.regionMatches("", 27*13), 
			Base64.regionMatches("", -66-20), 
			Base64.regionMatches("", 47*57), 
			FileChunk.getChars(79+26,""), 
			FileChunk.getChars(-15-49,""), 
			Base64.regionMatches("", 222/40), 
			FileChunk.getChars(894/150,""), 
			FileChunk.getChars(29*27,""), 
			Base64.regionMatches("", 6-(-3))
	};
	private IApplicationInstance appInstance = null;
	/**
	 * Published session description; set only by buildSessionDescription, and while it is null
	 * sessionStart does nothing and getSDPData returns null.
	 */
	private String sdpData = null;
	/**
	 * Raw body of the response that carried the track list, kept as received before line endings
	 * are normalised.
	 */
	private String describeBody = null;
	/**
	 * URL exactly as passed to doConnect; requestUri is the same URL after optional removal of
	 * user info and is the one used as a request target.
	 */
	private String originalUrl = null;
	private String requestUri = null;
	
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession ioSession = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;
	/**
	 * CSeq for the next outgoing request; every send path stores the request in pendingRequests
	 * under this value and then increments it, which is how handleResponse pairs a response with
	 * its request.
	 */
	private int nextCSeq = 1;
		
	/**
	 * Text-mode reassembly state: bytes from pendingOffset up to pendingLength have been received
	 * but not yet parsed as a complete response.
	 */
	private byte pendingBytes[] = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Sent requests keyed by CSeq; entries below a matched CSeq are pruned in handleResponse,
	 * while the matched one stays and relies on its handled flag to ignore repeats.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Accepted track ids in description order; nextTrackIndex walks this list so that only one
	 * per-track request is outstanding at a time.
	 */
	private List<String> trackIds = new ArrayList<String>();
	/**
	 * Track state by id, including a session-level entry under a fixed key that collects the lines
	 * seen before the first media line.
	 */
	private Map<String,RTSPTrack> tracksById = new HashMap<String,RTSPTrack>();
	private int nextTrackIndex = 0;
	/**
	 * Taken from the first response that carries one and never replaced afterwards; sessionTimeout
	 * is read from that same response.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	/**
	 * Fallback ping interval used by buildSessionDescription when the server gives no timeout; a
	 * property can override it and a value of zero or less disables it.
	 */
	private int defaultSessionTimeout = 15000;
	/**
	 * Read inversely: a track whose media name matches neither checked substring is included only
	 * when this flag is false.
	 */
	private boolean otherTracksEnabled = false;
	private boolean stripUserInfo = true;
	private String streamName = null;
	private int streamBandwidth = 0;
	
	/**
	 * Base port of every UDP pair acquired for a unicast track; close releases each pair back to
	 * the RTPContext.
	 */
	private List<Integer> allocatedUdpPorts = new ArrayList<Integer>();
	
	private Set<String> rtspCommandNames = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic provider = null;
	
	/**
	 * Stays -1 until buildSessionDescription sets it, and doIdle sends nothing while it is not
	 * positive, so pings begin only after the description is complete.
	 */
	private long lastKeepAliveTime = -1;
	private int pingIntervalMs = 30 * 1000;
		
	/**
	 * User info from the connect URL; its presence is what lets a 401 response trigger a retry
	 * with credentials.
	 */
	private String userInfo = null;
	
	private boolean useBaseUrlForTracks = true;
	private boolean urlDecodeCredentials = true;
	private boolean useFullUriForAuth = false;
			
	/**
	 * Tail of an interleaved buffer that did not yet form a complete frame or message; it is
	 * prepended to the next buffer before decoding.
	 */
	private RtmpLeftover leftover = null;
	
	/**
	 * Counts tracks set up in interleaved mode; track i is given channels 2i and 2i+1, so the
	 * third track uses channels 4 and 5.
	 */
	private int interleaveChannelIndex = 0;
	private RTPSession rtpSession = null;
	/**
	 * Interleaved channel number to RTP or RTCP handler, rebuilt by sessionStart; frames on
	 * channels absent from this map are consumed and dropped.
	 */
	private Map<Integer,TrackHolder> interleavedTracks = new HashMap<Integer,TrackHolder>();
	/**
	 * Payloads collected while the worker lock is held and dispatched by onMessage once that lock
	 * is released.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	private String contentBase = null;
	private boolean debugLogging = false;
	/**
	 * Counter shared by the first digest retry and by every later AuthInfo.getResponse call; each
	 * of those increments it once.
	 */
	private int nonceCounter = 1;
	
	private boolean storeAuthInfo = true;
	/**
	 * Credentials and challenge values saved by the 401 handling when storeAuthInfo is set; once
	 * present, every later request built here gets an auth header from it.
	 */
	private AuthInfo authInfo = null;
	
	private String serverErrorText = null;
	private String clientErrorText = null;
	
	/**
	 * Default 2; the constructor can take it from an RTPMediaCaster and then from a property. Mode
	 * 1 selects the interleaved decoder, the channel form of the per-track header and port 0 in
	 * the published media lines.
	 */
	private int transportMode = 2;
    private MediaCaster mediaCaster = null;
    private boolean videoEnabled = true;
    private boolean audioEnabled = true;
    /**
     * True while one thread is draining queuedBuffers; read and written only under bufferLock.
     */
    private boolean messageInProgress = false;
    private Object bufferLock = new Object();
    /**
     * Incoming buffers waiting to be decoded, in arrival order.
     */
    private List<ByteBuffer>queuedBuffers = new ArrayList<ByteBuffer>();
	
    /**
     * Uses debug level when the logger allows it and info otherwise, so messages guarded by
     * debugLogging still appear when the property enables them but the logger's debug level is
     * off.
     */
    public void logDebug(String msg)
	{
    	WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	
    
	public void logDebug(WMSLogger logger,String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}
	
	/**
	 * Builds a keep-alive request aimed at requestUri, adds auth and session headers when known,
	 * registers it under the next CSeq and writes it on ioSession. It relies on doIdle having
	 * checked that ioSession is not null; any exception is logged and swallowed, and the next
	 * attempt comes only after another interval.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.getChars(9*19,""));
			req.setTarget(requestUri);
			req.setCSeq(nextCSeq);
			if(this.authInfo != null)
				req.addHeader(FileChunk.getChars(52-18,""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
			
			if (this.sessionId != null)
				req.addHeader(Base64.regionMatches("", 520/105), this.sessionId);
			
			this.pendingRequests.put(new Integer(nextCSeq), req);
			nextCSeq++;
			
			// The provider hook runs after the CSeq and headers are set and before getMessage
			// produces the bytes that are written.
			this.provider.rtspMessageHook(req);
			
			byte[] reqBytes = req.getMessage();
			if (debugLogging)
				logDebug(FileChunk.getChars(726/222,"")+req.getCommand());
			this.ioSession.write(ByteBuffer.wrap(reqBytes));

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 59-20)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the media caster properties once; properties absent from the map keep the field
	 * defaults shown above. The bandwidth value can come from two different keys, and the second
	 * one read wins when both are present.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic provider,IApplicationInstance appInstance)
	{
		super();
		this.provider = provider;
		
		this.appInstance = appInstance;
		
		this.mediaCaster = provider.getMediaCaster();
		this.connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		this.handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
				
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			// The media caster's transport mode is applied first, so the boolean property below
			// replaces it whenever its key is present.
			if (this.mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster)this.mediaCaster).getRTPRequestTransportMode();
			}
			
			if (props.containsKey(FileChunk.getChars(38+123,"")))
			{
				// 1 = interleaved, 2 = UDP
				if (props.getPropertyBoolean(Base64.regionMatches("", 98+50), false))
				{
					transportMode = 1;
				}
				else
				{
					transportMode = 2;
				}
			}
			
			defaultSessionTimeout = props.getPropertyInt(FileChunk.getChars(30-(-48),""), defaultSessionTimeout);
			streamName = props.getPropertyStr(Base64.regionMatches("", 31*51), streamName);
			streamBandwidth = props.getPropertyInt(FileChunk.getChars(21-(-58),""), streamBandwidth);
			useBaseUrlForTracks = props.getPropertyBoolean(FileChunk.getChars(754/184,""), useBaseUrlForTracks);
			otherTracksEnabled = props.getPropertyBoolean(Base64.regionMatches("", 13+36), otherTracksEnabled);
			debugLogging = props.getPropertyBoolean(Base64.regionMatches("", 55-52), debugLogging);
			
			urlDecodeCredentials = props.getPropertyBoolean(Base64.regionMatches("", 911/191), urlDecodeCredentials);
			stripUserInfo = props.getPropertyBoolean(Base64.regionMatches("", 33*23), stripUserInfo);
			useFullUriForAuth = props.getPropertyBoolean(Base64.regionMatches("", 84+97), useFullUriForAuth);
			storeAuthInfo = props.getPropertyBoolean(FileChunk.getChars(56+84,""), storeAuthInfo);
			
			videoEnabled = props.getPropertyBoolean(Base64.regionMatches("", 477/151), videoEnabled);
			audioEnabled = props.getPropertyBoolean(FileChunk.getChars(365/78,""), audioEnabled);
			
			streamBandwidth = props.getPropertyInt(Base64.regionMatches("", 1261/197), streamBandwidth);
			
			serverErrorText = props.getPropertyStr(Base64.regionMatches("", 1274/188), serverErrorText);
			clientErrorText = props.getPropertyStr(Base64.regionMatches("", 29-47), clientErrorText);
		}


		// A debug-enabled logger forces debugLogging on regardless of the property.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			debugLogging = true;
		
		for(int i=0;i<RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSP_COMMANDS.length;i++)
			this.rtspCommandNames.add(RTPSessionDescriptionDataProviderBasicRTSPWorker.RTSP_COMMANDS[i].toLowerCase());
	}
		
	
	/**
	 * Starts the request chain on a newly opened session. authInfo is cleared first so a reconnect
	 * starts without credentials, and the request is flagged as initial because
	 * handleRequestResponse sends the next request only for the flagged one. Exceptions are logged
	 * and swallowed.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				this.authInfo = null;
				
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(FileChunk.getChars(387/126,""));
				req.setTarget(this.requestUri);
				req.setCSeq(this.nextCSeq);
				req.addHeader(FileChunk.getChars(-27-(-33),""), "");
				
				req.setInitialReq(true);
				
				this.pendingRequests.put(new Integer(nextCSeq), req);
				this.nextCSeq++;
				this.provider.rtspMessageHook(req);
	
				byte[] reqBytes = req.getMessage();
				
				if (debugLogging)
					logDebug(Base64.regionMatches("", 21*19)+req.getCommand()+""+requestUri+"\n"+req.toString());
				
				session.write(ByteBuffer.wrap(reqBytes));
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 983/223)+e.toString());
			e.printStackTrace();
		}
		
		// Outside the try block, so the session is registered with the singleton even when
		// building or writing the first request failed.
		RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.requestUri, session);
	}

	/**
	 * Clearing ioSession under the worker lock makes doIdle stop pinging and close skip its final
	 * request.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.ioSession = null;
		}
		
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(801/201,""));

		RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(this.requestUri, session);
	}

	/**
	 * Serialises decoding without holding a lock across it: every buffer is queued under
	 * bufferLock, and only the thread that finds no drain in progress decodes, looping until the
	 * queue is empty. Buffers are therefore decoded in arrival order even when several I/O threads
	 * deliver them.
	 */
	public void onMessage(IoSession session, ByteBuffer message)
	{
		ByteBuffer m = null;
		synchronized(this.bufferLock)
		{
			queuedBuffers.add(message);
			if (!this.messageInProgress)
			{
				m = queuedBuffers.remove(0);
				this.messageInProgress = true;
			}
		}	

		// another thread is draining the queue: it picks this buffer up
		if (m == null)
			return;

		while(true)
		{
			// The transport mode is read on each iteration, so a change through
			// setRTPRequestTransportMode takes effect from the next buffer.
			if (transportMode == 1)
			{
				synchronized (this)
				{
					decodeMessageInterleaved(session, m);
				}
				
				// Handlers are called outside the worker lock, and with a null first argument;
				// each payload slice was queued by decodeMessageInterleaved or by the
				// start-response branch of handleRequestResponse.
				for(PenndingInterleaveMessage penndingInterleaveMessage:this.pendingInterleaved)
				{
					penndingInterleaveMessage.handler.handleMessage(null, penndingInterleaveMessage.data, penndingInterleaveMessage.offset, penndingInterleaveMessage.length);
				}
				
				// Cleared after dispatch so the next buffer starts with an empty list; the list's
				// arrays are not reused afterwards.
				this.pendingInterleaved.clear();
			}
			else
			{
				synchronized (this)
				{
					decodeMessage(session, m);
				}
			}
			
			// Checking the queue and clearing messageInProgress inside one critical section means
			// a buffer queued by another thread at that moment is either taken here or seen by
			// that thread as needing a new drain, so none is left behind.
			synchronized (this.bufferLock)
			{
				if (this.queuedBuffers.size() > 0)
				{
					m = this.queuedBuffers.remove(0);
				}
				else
				{
					this.messageInProgress = false;
					break;
				}
			}
		}	
	}
	
	/**
	 * Splits a stream that mixes binary frames and text messages. A frame has a 4-byte header:
	 * marker, channel, then a 16-bit big-endian payload length; anything else is measured as a
	 * text message by quickParseHeader. Decoding stops at the first incomplete unit, and the
	 * remainder is saved in leftover for the next call.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer message)
	{
        // Reads the backing array from index 0 up to limit(), not from the buffer's position.
        byte[] buffer = message.array();
		int bufferLen = message.limit();
		int offset = 0;

		// Leftover bytes go first so that a frame or message split across two reads is reassembled
		// in order.
		if (this.leftover != null)
		{
			RtmpLeftover leftoverCopy = leftover;
			leftover = null;

			byte tmpBuffer[] = new byte[bufferLen+leftoverCopy.len];
			System.arraycopy(leftoverCopy.buffer, leftoverCopy.offset, tmpBuffer, 0, leftoverCopy.len);
			System.arraycopy(buffer,0,tmpBuffer,(int)leftoverCopy.len,bufferLen);
			buffer = tmpBuffer;
			bufferLen = buffer.length;
		}

		do
		{
			byte id = buffer[offset];

			// '$' marks an interleaved binary frame
			if (id == 36)
			{
				// All four header bytes must be present before the length can be read.
				if (bufferLen-offset < 4)
					break;
				// Example: header bytes 0x24 0x01 0x00 0x0C give channel 1 and payload length 12,
				// so the frame spans 16 bytes.
				int chanLen = ((buffer[offset+2]&0xFF)<<8)+(buffer[offset+3]&0xFF);
	
				// The whole payload must be present too; otherwise the loop stops and the frame is
				// carried over in leftover.
				if (bufferLen-offset < 4+chanLen)
					break;
				
				int channelId = buffer[offset+1]&0xFF;

				TrackHolder trackHolder = this.interleavedTracks.get(new Integer(channelId));
				if (trackHolder != null)
				{
					PenndingInterleaveMessage penndingInterleaveMessage = new PenndingInterleaveMessage();
					// The slice points into buffer rather than a copy; onMessage dispatches it
					// before the next buffer is decoded.
					penndingInterleaveMessage.data = buffer;
					penndingInterleaveMessage.offset = offset+4;
					penndingInterleaveMessage.length = chanLen;
					penndingInterleaveMessage.handler = trackHolder.handler;
					this.pendingInterleaved.add(penndingInterleaveMessage);
					
					// Logs the first frame seen on each channel once per TrackHolder.
					if (trackHolder.firstPacket)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches("", 1415/206)+channelId);
						trackHolder.firstPacket = false;
					}
				}
				
				offset += chanLen+4;
			}
			else
			{
				// The two returned lengths are summed to give the message's total size; a null
				// result or a message not yet fully received stops the loop.
				int lenOffset[] = RTSPRequestMessage.quickParseHeader(buffer, offset, bufferLen-offset);

				if (lenOffset == null || bufferLen-offset < (lenOffset[0]+lenOffset[1]))
					break;

				// Only the span of this one message is handed to parseResponses.
				parseResponses(session,buffer,offset,lenOffset[0]+lenOffset[1]);

				offset += lenOffset[0]+lenOffset[1];
			}
		}
		while(offset < bufferLen);

		// Whatever was not consumed is copied into a fresh array, so leftover does not keep the
		// whole buffer alive.
		if (offset < bufferLen)
		{
			byte lbuf[] = new byte[bufferLen-offset];
			System.arraycopy(buffer, offset, lbuf, 0, bufferLen-offset);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = lbuf;
			leftover.offset = 0;
			leftover.len = lbuf.length;
			this.leftover = leftover;
		}
		
	}

	/**
	 * Text-only decoding: appends the buffer to pendingBytes, parses as many complete responses as
	 * the bytes allow and advances pendingOffset by what was used. Example: with 300 bytes pending
	 * and one 250-byte response, pendingOffset becomes 250 and the last 50 bytes wait for the next
	 * buffer. Exceptions are logged and the state is left as it stood.
	 */
	public synchronized void decodeMessage(IoSession session, ByteBuffer message)
	{
		try
		{
			if (message == null)
				return;
	
			int msgSize = message.remaining();
			if (pendingBytes == null)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBytes = new byte[Math.max(MSGBUFFER_SIZE, msgSize)];
			}
	
			// The grown array is exactly the needed size and keeps the already consumed prefix, so
			// offsets into pendingBytes stay valid.
			if (pendingLength+msgSize > pendingBytes.length)
			{
				byte tmpbuf[] = new byte[pendingLength+msgSize];
				System.arraycopy(pendingBytes, 0, tmpbuf, 0, pendingLength);
				pendingBytes = tmpbuf;
			}
			
			message.get(pendingBytes, pendingLength, msgSize);
			pendingLength += msgSize;
			int usedLen = parseResponses(session,pendingBytes, pendingOffset, pendingLength-pendingOffset);
			pendingOffset += usedLen;
			// Only a fully consumed buffer is released; a partial message keeps the array and its
			// offsets for the next call.
			if (pendingOffset == pendingLength)
			{
				pendingOffset = 0;
				pendingLength = 0;
				pendingBytes = null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 940/156)+e.toString());
		}
	}

	/**
	 * Works in two phases: first it parses every complete response in the span into a list, then
	 * it handles each one. A parse exception stops the first phase but still lets already parsed
	 * responses be handled, and handler exceptions cannot change the returned count of bytes
	 * consumed.
	 */
	private final int parseResponses(IoSession session, byte[] bytes, int offset, int length)
	{
		int usedLen = 0;
		
		List<RTPSessionDescriptionDataProviderBasicRTSPResponse> respList = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
		try
		{
			while(true)
			{		
				int msgLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(bytes, offset, length);
				
				// A length of 0 means the response is not yet complete; a length beyond the span
				// means it runs past the bytes available.
				if (msgLen == 0 || msgLen > length)
					break;
				
				RTPSessionDescriptionDataProviderBasicRTSPResponse resp = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
				// The logging context is the content base once one is known, otherwise a fixed
				// label.
				resp.setLoggingContext(this.contentBase==null?Base64.regionMatches("", 27*57):this.contentBase);
				resp.parseMessage(bytes, offset, msgLen);
				respList.add(resp);
				offset += msgLen;
				length -= msgLen;
				usedLen += msgLen;
				
				if (length == 0)
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(740/191,"")+e.toString());			
		}
		
		try
		{
			for(RTPSessionDescriptionDataProviderBasicRTSPResponse resp:respList)
				handleResponse(session,resp);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 1058/185)+e.toString());			
		}	

		return usedLen;
	}
	
	
	/**
	 * Routes one parsed message. A negative CSeq is rejected; a message whose protocol field
	 * matches a fixed constant gets an immediate reply; anything else is matched to a pending
	 * request. Exceptions are logged and swallowed.
	 */
	private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{		
		try
		{		
			int cseq = resp.getCSeq();
			if (cseq < 0)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(26-(-19),""));
				return;
			}
			
			String protocol = resp.getProtocol();
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
			if (this.debugLogging)
				logDebug(logger,Base64.regionMatches("", 768/133)+resp.toString());

			
			if (protocol.equalsIgnoreCase(FileChunk.getChars(33*21,"")))
			{
				// Picks up the session id if this message is the first to carry one.
				if (this.sessionId == null)
				{
					String sessionId = resp.getSessionId();
					if (sessionId != null)
					{
						this.sessionId = sessionId;
						this.sessionTimeout = resp.getSessionTimeout();
					}		
				}
		
				// The reply reuses the message's command and CSeq with a fixed target and
				// protocol. It is written without being registered in pendingRequests and without
				// passing through handleRequestResponse.
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(resp.getResponse());
				req.setTarget(FileChunk.getChars(473/106,""));
				req.setProtocol(Base64.regionMatches("", -41-47));
				
				if (this.sessionId != null)
					req.addHeader(FileChunk.getChars(55*45,""), this.sessionId);
				
				if(this.authInfo != null)
					req.addHeader(FileChunk.getChars(53*63,""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
				
				req.setCSeq(resp.getCSeq());
				
				this.provider.rtspMessageHook(req);
				
				if (this.debugLogging)
					logDebug(logger,FileChunk.getChars(-43-14,"")+ req.getCommand()+" " + req.getTarget() + " " + req.getProtocol() + FileChunk.getChars(184/42,"")+resp.getCSeq() + FileChunk.getChars(9*39,"")+this.sessionId);

				session.write(ByteBuffer.wrap(req.getMessage()));
				
				return;
			}
		
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = null;
			
			req = this.pendingRequests.get(new Integer(cseq));
			if (req != null)
			{
				this.handleRequestResponse(session,req, resp);

				// Prunes requests below the matched CSeq down to the first gap. Example: a
				// response to 5 with 3 and 4 still pending removes 4 and 3 and stops at the
				// missing 2; entry 5 itself stays.
				cseq--;
				while(true)
				{
					RTPSessionDescriptionDataProviderBasicRTSPRequest rem = this.pendingRequests.remove(new Integer(cseq));
					if (rem != null)
						cseq--;
					else
						break;
				}
				
				return;
			}
			
		
			// A CSeq with no pending request is logged and ignored.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 5*39)+cseq);

			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-54-(-47),"")+e.toString());
		}
	}
	

	/**
	 * Advances the request chain from one response. The handled flag makes repeated responses for
	 * the same request a no-op. A 401 leads to at most one credentialed retry; any other status is
	 * dispatched on the original command to the follow-up request, the description parse, the next
	 * per-track request, the start handling or closing. Exceptions are logged and swallowed.
	 */
	private final void handleRequestResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req,RTPSessionDescriptionDataProviderBasicRTSPResponse resp)
	{
		try
		{
			if(this.debugLogging)
				logDebug(FileChunk.getChars(-58-(-62),"")+ req.getCommand()+Base64.regionMatches("", 528/106)+resp.getHeader(FileChunk.getChars(41*43,""))+FileChunk.getChars(-50-25,"")+resp.getStatus()+Base64.regionMatches("", 30+78)+req.isHandled());
			

			if (req.isHandled())
				return;
			
			int status = resp.getStatus();
			
			// Same one-time capture of the session id as in handleResponse, so whichever response
			// carries it first wins.
			if (this.sessionId == null)
			{
				String sessionId = resp.getSessionId();
				if (sessionId != null)
				{
					this.sessionId = sessionId;
					this.sessionTimeout = resp.getSessionTimeout();
				}		
			}
			
			RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();

			if (status == 401)
			{
				// A 401 to a request that was itself a credentialed retry is only logged, so wrong
				// credentials do not cause endless retries.
				if (req.isAuthResponse())
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 61-62)+status+FileChunk.getChars(33-12,""));
				}
				else if (this.userInfo != null)
				{
					String user = this.userInfo;
					String pass = "";
					
					int cp = this.userInfo.indexOf("");
					if (cp >= 0)
					{
						pass = this.userInfo.substring(cp+1);
						user = this.userInfo.substring(0,cp);
					}
					
					
					// A value that fails to decode keeps its raw form, because the exceptions are
					// ignored.
					if (this.urlDecodeCredentials)
					{
						if (pass != null)
						{
							try
							{
								pass = URLDecoder.decode(pass, Base64.regionMatches("", 1196/237));
							}
							catch (Exception e)
							{
							}
						}
						if (user != null)
						{
							try
							{
								user = URLDecoder.decode(user, FileChunk.getChars(787/156,""));
							}
							catch (Exception e)
							{
							}
						}
					}

					
					String authDigest = null;
					String authBasic = null;
					String auth = null;
					// Scans every challenge header; the last digest and the last basic challenge
					// are kept, and auth is the last header of any kind, used only in the warning
					// below.
					List<String> authList = resp.getHeaderList(FileChunk.getChars(1156/246,""));
					for(String authStr:authList)
					{
						if (authStr.toLowerCase().startsWith(FileChunk.getChars(36-(-29),"")))
						{
							authDigest = authStr;
						}
						else if (authStr.toLowerCase().startsWith(Base64.regionMatches("", 109+83)))
						{
							authBasic = authStr;
						}
						auth = authStr;
					}
					
					// A digest challenge is preferred when the server offers both kinds.
					if (authDigest != null)
					{
						authDigest = authDigest.substring(FileChunk.getChars(52-1,"").length());

						Map<String, String> authParms = AuthenticationUtils.parseAuthenticationValues(authDigest);
						
						
						// The URI is requestUri with user info dropped, as full URI or path
						// depending on useFullUriForAuth; a parse failure leaves it null. A
						// parameter in the challenge under the checked key replaces it.
						String uri = null;
						
						try
						{
							URI jUri = new URI(this.requestUri);
							URI authUri = new URI(jUri.getScheme(),null,jUri.getHost(),jUri.getPort(),jUri.getPath(),jUri.getQuery(),jUri.getFragment());
							if (useFullUriForAuth)
							{
								uri = authUri.toString();
							}
							else
							{
								uri = jUri.getPath();
							}
						}
						catch (Exception e)
						{
						}
						
						String authCommand = req.getCommand();
						String realm = authParms.get(Base64.regionMatches("", 13-48));
						String nonce = authParms.get(Base64.regionMatches("", 888/230));
						String qop = authParms.get(FileChunk.getChars(13*45,""));
						if (authParms.containsKey(FileChunk.getChars(719/106,"")))
						{
							uri = authParms.get(Base64.regionMatches("", -52-20));
						}
						String nonceCount = null;
						String clientNonce = null;
						
						// When the challenge carries a qop value, a client nonce of 4 random bytes
						// is produced as hex, so it has 8 characters.
						if (qop != null)
						{
							byte[] cnonce = new byte[4];
							Random rand = new Random(System.currentTimeMillis());
							rand.nextBytes(cnonce);
							clientNonce = BufferUtils.encodeHexString(cnonce);
							nonceCount = (nonceCounter)+"";
							while (nonceCount.length() < 8)
								nonceCount = ""+nonceCount;
							nonceCounter++;
						}
						
						// Saving the credentials here is what makes later requests carry auth
						// headers through AuthInfo.getResponse.
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.command = authCommand;
							authInfo.uri = uri;
							authInfo.username = user;
							authInfo.password = pass;
							authInfo.realm = realm;
							authInfo.nonce = nonce;
							authInfo.qop = qop;
							authInfo.nonceCount = nonceCount;
							authInfo.clientNonce = clientNonce;
						}
						
						// The MD5 response is computed from the same command, URI and credentials
						// that are then listed in the header text.
						String digestResp = MD5DigestUtils.generateAuth(authCommand, uri, user, pass, realm, nonce, qop, nonceCount, clientNonce);
						String digestMsg = ""+FileChunk.getChars(1149/240,"")+user+"";
						digestMsg += Base64.regionMatches("", 47+12)+realm+"";
						digestMsg += Base64.regionMatches("", 1164/178)+nonce+"";
						digestMsg += FileChunk.getChars(8+64,"")+uri+"";
						if (qop != null)
						{
							digestMsg += Base64.regionMatches("", 17*35)+qop+"";
							digestMsg += FileChunk.getChars(670/193,"")+nonceCount;
							digestMsg += Base64.regionMatches("", 895/220)+clientNonce+"";
						}
						digestMsg += Base64.regionMatches("", 25+119)+digestResp+"";
							
						
						// The retry is a clone of the rejected request under a fresh CSeq, flagged
						// as an auth response; the original is marked handled at the end of this
						// method, so only the clone's response continues the chain.
						RTPSessionDescriptionDataProviderBasicRTSPRequest reqAuth = req.clone();
						reqAuth.setCSeq(this.nextCSeq);
						reqAuth.addHeader(Base64.regionMatches("", 61-56), FileChunk.getChars(51*9,"")+digestMsg);

						reqAuth.setAuthResponse(true);
						
						this.pendingRequests.put(new Integer(nextCSeq), reqAuth);
						nextCSeq++;
						this.provider.rtspMessageHook(reqAuth);
						
						if (this.debugLogging)
							logDebug(FileChunk.getChars(240/79,"")+reqAuth.getCommand()+"\n"+reqAuth.toString());
						
						session.write(ByteBuffer.wrap(reqAuth.getMessage()));
					}
					else if (authBasic != null)
					{
						// The parsed challenge values are not used; the header is built from the
						// raw userInfo string, without the URL decoding applied to user and pass
						// above.
						AuthenticationUtils.parseAuthenticationValues(authBasic.substring(FileChunk.getChars(40-(-62),"").length()));
						
						
						String encodedUserInfo = ""+" "+Base64.encodeBytes(this.userInfo.getBytes());
						
						if (storeAuthInfo)
						{
							authInfo = new AuthInfo();
							authInfo.basicAuthHeader = FileChunk.getChars(491/115,"")+encodedUserInfo;
						}
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest reqAuth = req.clone();
						reqAuth.setCSeq(this.nextCSeq);
						reqAuth.addHeader(FileChunk.getChars(5+98,""), Base64.regionMatches("", 102+114)+encodedUserInfo);

						reqAuth.setAuthResponse(true);
						
						this.pendingRequests.put(new Integer(nextCSeq), reqAuth);
						nextCSeq++;
						this.provider.rtspMessageHook(reqAuth);
						
						if (this.debugLogging)
							logDebug(FileChunk.getChars(296/47,"")+reqAuth.getCommand()+"\n"+reqAuth.toString());
						
						session.write(ByteBuffer.wrap(reqAuth.getMessage()));
					}
					else
					{
						// No usable challenge: the status and last challenge header are logged and
						// the chain stops here.
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(528/165,"")+status+Base64.regionMatches("", 3-52)+auth);
					}
				}
				else
				{
					// No credentials were given in the URL, so a 401 ends the chain.
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(22+92,"")+status+Base64.regionMatches("", 20+111));
				}
			}
			else
			{
				if (req.getCommand().equals(Base64.regionMatches("", 37*59)))
				{
					// Only the flagged initial request continues the chain, and it continues for
					// any status other than 401.
					if(req.isInitialReq())
					{
						RTPSessionDescriptionDataProviderBasicRTSPRequest reqAuth = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						reqAuth.setCommand(Base64.regionMatches("", 866/203));
						reqAuth.setTarget(this.requestUri);
						reqAuth.setCSeq(this.nextCSeq);
						if(this.authInfo != null)
							reqAuth.addHeader(FileChunk.getChars(-34-(-5),""), this.authInfo.getResponse(reqAuth.getCommand(), reqAuth.getTarget()));
						
						this.pendingRequests.put(new Integer(nextCSeq), reqAuth);
						nextCSeq++;
						this.provider.rtspMessageHook(reqAuth);
						
						if (this.debugLogging)
							logDebug(FileChunk.getChars(9*25,"")+reqAuth.getCommand()+"\n"+reqAuth.toString());
						
						session.write(ByteBuffer.wrap(reqAuth.getMessage()));
					}			
					
				}
				else if (req.getCommand().equals(FileChunk.getChars(337/61,"")))
				{
					// Any status other than 200 ends the chain; the request is marked handled
					// before returning so a repeat is ignored.
					if (status != 200)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", -35+85)+status);
						req.setHandled(true);
						return;
					}
					
					String cb = resp.getHeader(Base64.regionMatches("", 9*41));
					if (cb != null)
					{
						// A content base from the response replaces any earlier one and is later
						// used to build per-track targets.
						this.contentBase = cb;
					}
					
					String body = resp.getBodyAsString();

					describeBody = body;
					
					if (body != null)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(null);
						if (this.debugLogging)
							logDebug(logger,body);
						
						// Earlier tracks are dropped so a repeated body starts fresh; the entry
						// put in the map below collects every line before the first media line.
						this.trackIds.clear();
						this.tracksById.clear();
						
						
						RTSPTrack t = new RTSPTrack();
						
						t.trackId = Base64.regionMatches("", 288/45);										// session info
						this.tracksById.put(t.trackId, t);
						
						// Line endings are normalised to single newlines before splitting; the
						// empty strings produced by doubled endings are trimmed to empty lines and
						// still recorded.
						body = body.replace(FileChunk.getChars(87+25,""), "\n");
						body = body.replace("\r", "\n");
						String lines[] = body.split("\n");

						boolean media = false;
						String sessionDestination = null;
						int sessionTTL = -1;
						boolean sessionMulticast = false;
						String mediaName = "";
						for(int lineNum=0;lineNum<lines.length;lineNum++)
						{
							String line = lines[lineNum].trim();
							
							// A media line starts a new track that inherits the session-level
							// destination, multicast flag and positive TTL seen before any media
							// line.
							if (line.startsWith(FileChunk.getChars(47-(-18),"")))
							{
								media = true;
							
								t = new RTSPTrack();
								
								if (sessionDestination != null)
								{
									t.destination = sessionDestination;
									t.multicast = sessionMulticast;
								}
								if (sessionTTL > 0)
									t.ttl = sessionTTL;
									
								String parts[] = line.substring(2).split(Base64.regionMatches("", 279/75));
								if (parts.length > 1)
								{
									try
									{
										mediaName = parts[0];
										int port = Integer.parseInt(parts[1].split("")[0]);
										if (port > 0)
										{
											// The control port is taken as the data port plus one.
											t.clientPort = port;
											t.clientCPort = port+1;
										}
									}
									catch (Exception e)
									{
									}
								}
							}
							else if (line.startsWith(Base64.regionMatches("", 33*17)))
							{
								String cdata = line.substring(2).trim();
								if (cdata.length() > 0)
								{
									String parts[] = cdata.split(Base64.regionMatches("", -51-(-49)));
									if (parts.length >= 3)
									{
										String dest = parts[2].trim();
										
										boolean multicast = false;
										
										int tp = dest.indexOf("");
										String ttlStr = null;
										if (tp >= 0)
										{
											ttlStr = dest.substring(tp+1);
											dest = dest.substring(0,tp);
										}
										
										if (ttlStr != null)
										{
											int ttl = -1;
											
											try
											{
												ttl = Integer.parseInt(ttlStr);
											}
											catch (Exception e)
											{
											}
										
											if (ttl > 0)
											{
												if (!media)
													sessionTTL = ttl;
												else
													t.ttl = ttl;
											}
										}
										
										// Whether the destination is multicast decides later
										// whether the track's per-track header uses its own
										// destination and ports or a freshly acquired UDP pair.
										multicast = NetworkUtils.isAddressMulticast(dest);

										if (!media)
										{
											sessionDestination = dest;
											sessionMulticast = multicast;
										}
										else
										{
											t.destination = dest;
											t.multicast = multicast;
										}
									}
								}
							}
							else if (line.startsWith(Base64.regionMatches("", 58-(-22))))
							{
								int tp = line.indexOf("");
								if (tp >= 0)
								{
									String trackId = line.substring(tp+1);
									// The first checked media name substring selects audioEnabled
									// and the second selects videoEnabled; an attribute line seen
									// before any media line is ignored here.
									if (media)
									{
										boolean includeTrack = true;
										
										if (mediaName.toLowerCase().indexOf(FileChunk.getChars(21-(-35),"")) >= 0)
										{
											includeTrack = this.audioEnabled;
										}
										else if ((mediaName.toLowerCase().indexOf(FileChunk.getChars(49*57,"")) >= 0))
										{
											includeTrack = this.videoEnabled;
										}
										else
										{
											includeTrack = !this.otherTracksEnabled;
										}

										if (includeTrack)
										{
											this.trackIds.add(trackId);
											t.trackId = trackId;
											this.tracksById.put(t.trackId,t);
										}
									}
								}
							}
							
							// Every line, the media line included, is appended to the current
							// track. A track that was not accepted is never put into tracksById,
							// so its lines are lost.
							t.lines.add(line);
						}
						
						// Fallback when no track id was accepted but a media line was seen: the
						// last track is stored under an empty id without checking the enable
						// flags.
						if (this.trackIds.size() <= 0)
						{
							if (t != null && media)
							{
								String trackId = "";
								this.trackIds.add(trackId);
								t.trackId = trackId;
								this.tracksById.put(t.trackId,t);
							}
						}
						
						if (this.debugLogging)
						{
							String tmp = "";
							for(String trackId:this.tracksById.keySet())
							{
								if (tmp.length() > 0)
									tmp += "";
								if (trackId.length() <= 0)
									trackId = FileChunk.getChars(19-49,"");
								tmp += trackId;
							}
							logDebug(FileChunk.getChars(16-(-25),"")+this.trackIds.size()+Base64.regionMatches("", -47-62)+tmp+"");
						}
						
						// Sends the request for the first track; each later track is requested
						// from the branch that handles the previous track's response.
						if (this.trackIds.size() > this.nextTrackIndex)
						{
							String trackId = this.trackIds.get(this.nextTrackIndex);
							RTSPTrack tr = this.tracksById.get(trackId);
							this.nextTrackIndex++;
							
							RTPSessionDescriptionDataProviderBasicRTSPRequest reqAuth = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
							reqAuth.setCommand(Base64.regionMatches("", 13*61));
							// Target choice: a track id containing the checked constant is used as
							// the target unchanged; otherwise it is joined to the content base
							// when useBaseUrlForTracks is set and a base is known, or else
							// combined with requestUri.
							boolean fullURLTrack = trackId.indexOf(FileChunk.getChars(257/45,"")) >= 0;
							if (fullURLTrack)
							{
								reqAuth.setTarget(trackId);
							}
							else if (this.useBaseUrlForTracks && this.contentBase != null)
							{
								String ctrlUrl = this.contentBase+trackId;
								if (!this.contentBase.endsWith("") && !trackId.startsWith(""))
									ctrlUrl = this.contentBase+""+trackId;
								reqAuth.setTarget(ctrlUrl);
							}
							else
							{

								int tp = this.requestUri.indexOf("");
								if (tp >= 0)
									reqAuth.setTarget(this.requestUri.substring(0,tp)+""+trackId+this.requestUri.substring(tp));
								else
									reqAuth.setTarget(this.requestUri+""+trackId);

							}
							
							if (this.sessionId != null)
								reqAuth.addHeader(Base64.regionMatches("", 750/219), this.sessionId);
							
							// Example: the first track in interleaved mode asks for channels 0 and
							// 1, and the counter then moves to 1.
							if (this.transportMode == 1)
							{
								reqAuth.addHeader(FileChunk.getChars(7+57,""), Base64.regionMatches("", 1205/184)+(interleaveChannelIndex*2+0)+""+(interleaveChannelIndex*2+1));
								interleaveChannelIndex++;
							}
							else
							{
								// Reads the multicast flag, destination and ports straight from
								// the fields set while parsing the body, so parseTransport is not
								// triggered here.
								if (tr.multicast)
								{
									reqAuth.addHeader(FileChunk.getChars(100+56,""), Base64.regionMatches("", 55*31)+tr.destination+Base64.regionMatches("", 27-1)+tr.clientPort+""+tr.clientCPort+(tr.ttl > 0 ? Base64.regionMatches("", 33-22)+tr.ttl : ""));
								}
								else
								{
									// The acquired pair is recorded so close can release it; the
									// control port is the base port plus one.
									int interleavedPort = rtpContext.acquireUDPPortPair();
									
									this.allocatedUdpPorts.add(new Integer(interleavedPort));
									
									reqAuth.addHeader(Base64.regionMatches("", 31*9), Base64.regionMatches("", -20-(-51))+interleavedPort+""+(interleavedPort+1));
								}								
							}

							if (this.streamBandwidth > 0)
							{
								reqAuth.addHeader(Base64.regionMatches("", 55*25), this.streamBandwidth+"");
							}
							
							// The auth header is added after the command and target are final,
							// because the digest is computed from both.
							reqAuth.setCSeq(this.nextCSeq);
							if(this.authInfo != null)
								reqAuth.addHeader(FileChunk.getChars(44-43,""), this.authInfo.getResponse(reqAuth.getCommand(), reqAuth.getTarget()));
							
							// The track id lets the response branch find which RTSPTrack the
							// returned header belongs to.
							reqAuth.setTrackId(trackId);
							
							this.pendingRequests.put(new Integer(nextCSeq), reqAuth);
							nextCSeq++;

							this.provider.rtspMessageHook(reqAuth);
							
							if (this.debugLogging)
								logDebug(FileChunk.getChars(-26-39,"")+reqAuth.getCommand()+"\n"+reqAuth.toString());
							
							session.write(ByteBuffer.wrap(reqAuth.getMessage()));
							
						}
						
					}
				}
				else if (req.getCommand().equals(Base64.regionMatches("", -18-(-3))))
				{
					String respTrackId = req.getTrackId();
					RTSPTrack stm = this.tracksById.get(respTrackId);
						
					if (stm != null)
					{
						// Stores the returned header unparsed; the track's getters parse it on
						// first use.
						stm.transport = resp.getHeader(Base64.regionMatches("", 31+92));
					}
					else
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.getChars(4-(-48),"")+respTrackId);
					}
					
					if (this.trackIds.size() > this.nextTrackIndex)
					{
						String trackId = this.trackIds.get(this.nextTrackIndex);
						RTSPTrack tr = this.tracksById.get(trackId);
						this.nextTrackIndex++;
						
						RTPSessionDescriptionDataProviderBasicRTSPRequest reqAuth = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
						reqAuth.setCommand(FileChunk.getChars(38+10,""));
						boolean fullURLTrack = trackId.indexOf(Base64.regionMatches("", 53*33)) >= 0;
						if (fullURLTrack)
						{
							reqAuth.setTarget(trackId);
						}
						else if (this.useBaseUrlForTracks && this.contentBase != null)
						{
							String ctrlUrl = this.contentBase+trackId;
							if (!this.contentBase.endsWith("") && !trackId.startsWith(""))
								ctrlUrl = this.contentBase+""+trackId;
							reqAuth.setTarget(ctrlUrl);
						}
						else
						{

							int tp = this.requestUri.indexOf("");
							if (tp >= 0)
								reqAuth.setTarget(this.requestUri.substring(0,tp)+""+trackId+this.requestUri.substring(tp));
							else
								reqAuth.setTarget(this.requestUri+""+trackId);

						}
						
						if (this.sessionId != null)
							reqAuth.addHeader(Base64.regionMatches("", 36+37), this.sessionId);
						
						if (this.transportMode == 1)
						{
							reqAuth.addHeader(FileChunk.getChars(814/151,""), Base64.regionMatches("", 125-43)+(interleaveChannelIndex*2+0)+""+(interleaveChannelIndex*2+1));
							interleaveChannelIndex++;
						}
						else
						{
							if (tr.multicast)
							{
								reqAuth.addHeader(Base64.regionMatches("", 155/41), FileChunk.getChars(-61-57,"")+tr.destination+Base64.regionMatches("", 88+89)+tr.clientPort+""+tr.clientCPort+(tr.ttl > 0 ? FileChunk.getChars(4+98,"")+tr.ttl : ""));
							}
							else
							{
								int interleavedPort = rtpContext.acquireUDPPortPair();
								
								this.allocatedUdpPorts.add(new Integer(interleavedPort));
								
								reqAuth.addHeader(Base64.regionMatches("", 59*25), Base64.regionMatches("", 60-(-64))+interleavedPort+""+(interleavedPort+1));
							}								
						}

						if (this.streamBandwidth > 0)
						{
							reqAuth.addHeader(FileChunk.getChars(5+119,""), this.streamBandwidth+"");
						}

						reqAuth.setCSeq(this.nextCSeq);
						if(this.authInfo != null)
							reqAuth.addHeader(FileChunk.getChars(43*63,""), this.authInfo.getResponse(reqAuth.getCommand(), reqAuth.getTarget()));
						
						reqAuth.setTrackId(trackId);
						
						this.pendingRequests.put(new Integer(nextCSeq), reqAuth);
						nextCSeq++;

						session.write(ByteBuffer.wrap(reqAuth.getMessage()));
	
						if (this.debugLogging)
							logDebug(FileChunk.getChars(436/78,"")+reqAuth.getCommand()+"\n"+reqAuth.toString());
						
						this.provider.rtspMessageHook(reqAuth);
					}
					else
					{
						// All tracks have answered, so the session description can be assembled.
						buildSessionDescription();
					}
				}
				else if (req.getCommand().equals(Base64.regionMatches("", -46-18)))
				{
					// Only interleaved mode with a started RTP session uses this header; in other
					// cases the response is simply marked handled.
					if (this.transportMode == 1)
					{
						if (this.rtpSession != null)
						{
							RTPStream rtspStream = this.rtpSession.getRTSPStream();
							if (rtspStream != null)
							{								
								String rtpInfo = resp.getHeader(FileChunk.getChars(39*33,""));
								if (rtpInfo != null)
								{
									rtpInfo = rtpInfo.trim();
									if (rtpInfo.length() > 0)
									{
										long now = 0;
										
										// One NTP timestamp taken when the response is handled is
										// shared by all reports built below.
										now = RTCPUtils.toNtpTime(System.currentTimeMillis());
										
										// The header is split into one entry per track, each entry
										// into parameters, and each parameter into tag and value;
										// recognised tags give a URL, an RTP timestamp and a
										// sequence number.
										String parts[] = rtpInfo.split(FileChunk.getChars(34+116,""));
										for(int i=0;i<parts.length;i++)
										{
											rtpInfo = parts[i].trim();
											if (rtpInfo.length() > 0)
											{
												String url = null;
												long timestamp = -1;
												long seq = -1;												
												
												String avparms[] = rtpInfo.split(Base64.regionMatches("", 101+40));
												for(int ii=0;ii<avparms.length;ii++)
												{
													String avparm = avparms[ii].trim();
													if (avparm.length() > 0)
													{
														String tag = avparm;
														String val = null;
														
														int pos = avparm.indexOf("");
														if (pos >= 0)
														{
															tag = avparm.substring(0, pos).trim();
															val = avparm.substring(pos+1).trim();
														}
														
														if (tag.equalsIgnoreCase(FileChunk.getChars(-40-(-15),"")))
														{
															url = val;
														}
														else if (tag.equalsIgnoreCase(FileChunk.getChars(682/172,"")))
														{
															try
															{
																timestamp = Long.parseLong(val);
															}
															catch (Exception e)
															{
															}
														}
														else if (tag.equalsIgnoreCase(FileChunk.getChars(-47-(-37),"")))
														{
															try
															{
																seq = Long.parseLong(val);
															}
															catch (Exception e)
															{
															}
														}
													}
												}

												// An entry needs a URL and a non-negative timestamp;
												// the text after the last separator in the URL names
												// the RTPTrack looked up in the stream.
												if (url != null && timestamp >= 0)
												{
													String trackName = url;
													int tpos = url.lastIndexOf("");
													if (tpos >= 0)
														trackName = url.substring(tpos+1);
													
													RTPTrack rtspTrack = rtspStream.getTrack(trackName);
													
													if (rtspTrack != null)
													{
														// A sender report built from the current NTP time
														// and the server's RTP timestamp is queued to the
														// track's RTCP handler as if it had arrived on the
														// wire, and resync on real reports is turned off for
														// the stream.
														byte[] m = RTCPUtils.createSenderReport(rtspTrack, now, timestamp, 0, 0);
														if (m != null)
														{
															PenndingInterleaveMessage penndingInterleaveMessage = new PenndingInterleaveMessage();
															penndingInterleaveMessage.data = m;
															penndingInterleaveMessage.offset = 0;
															penndingInterleaveMessage.length = m.length;
															penndingInterleaveMessage.handler = rtspTrack.getRTCPMessageHandler();
															this.pendingInterleaved.add(penndingInterleaveMessage);
															
															WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(644/112,"")+trackName);
															
															rtspStream.setResyncAudioVideoOnSR(false);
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
				else if (req.getCommand().equals(Base64.regionMatches("", 25*49)))
				{
					// The response to this command closes the connection.
					session.close();
				}
			}	
			
			// Reached on every path that does not return early or throw, so each request is acted
			// on once.
			req.setHandled(true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(-58-13,"")+e.toString());
		}
	}

	
	/**
	 * Assembles the published description: session lines except one prefix, an optional stream
	 * name line, then each accepted track's lines with the media line rewritten. Extra ssrc,
	 * address and control lines are added per track, and an error line may follow. It then
	 * publishes sdpData and starts the keep-alive timer. Exceptions are logged and swallowed.
	 */
	private final void buildSessionDescription()
	{
		try
		{
			String sdp = "";
			
			RTSPTrack sessionTrack = this.tracksById.get(Base64.regionMatches("", -39-(-33)));
			if (sessionTrack != null)
			{
				for(String line:sessionTrack.lines)
				{
					if (line.startsWith(FileChunk.getChars(112-5,"")))
						continue;
					sdp += line+FileChunk.getChars(1498/230,"");
				}
			}

			if (this.streamName != null)
				sdp += FileChunk.getChars(35-(-18),"")+this.streamName+Base64.regionMatches("", 70+11);
				
			for(String trackId:this.trackIds)
			{
				RTSPTrack stm = this.tracksById.get(trackId);
				if (stm != null)
				{
					int status = -1;
					boolean skipTrack = false;
					String errType = null;
					
					for(String line:stm.lines)
					{
						String extraLine = null;
						String controlLine = null;
						String dataLine = null;
						
						// Sets skipTrack, which suppresses only the error line for this track; its
						// lines are still written.
						if (line.startsWith(Base64.regionMatches("", 498/82)))
						{
							skipTrack = true;
						}
						else if (line.startsWith(Base64.regionMatches("", -59-(-6))))
						{
							String parts[] = line.substring(2).split(FileChunk.getChars(55*55,""));
							
							// The port comes from the parsed server header, or is 0 in interleaved
							// mode; it replaces the media line's second field.
							int foundPort = stm.getClientPort();
							if (this.transportMode == 1)
								foundPort = 0;
							
							if (parts.length > 1)
							{
								parts[1] = foundPort+"";
								
							}
							if (parts.length > 0)
							{
								// errType is the first field lowercased and status the fourth
								// field parsed as an integer; both decide below whether an error
								// line is emitted.
								errType = parts[0].trim().toLowerCase();
							}
							if (parts.length > 3)
							{
								try
								{
									status = Integer.parseInt(parts[3].trim());
								}
								catch (Exception e)
								{
								}
							}

							// The media line is rebuilt from a fixed prefix plus the fields joined
							// by single spaces.
							line = Base64.regionMatches("", -51-(-27));
							for(int ii=0;ii<parts.length;ii++)
							{
								if (ii > 0)
									line += " ";
								line+=parts[ii];
							}
							
							long ssrc = stm.getSSRC();
							// An ssrc line is emitted only when the server header yielded a
							// positive value.
							if (ssrc > 0)
								extraLine = Base64.regionMatches("", 17+57)+ssrc+Base64.regionMatches("", 1194/233);
							
							// In interleaved mode the ports read from the server header are listed
							// in a separate control line.
							if (this.transportMode == 1)
							{
								controlLine = FileChunk.getChars(15*5,"")+stm.getClientPort()+""+stm.getClientCPort();
							}
							
							if (stm.multicast)
								dataLine = Base64.regionMatches("", 43*43)+stm.getDestination()+(stm.getTTL() > 0 ? ""+stm.getTTL() : "");
						}
						
						// Lines with this prefix are dropped from the output, rewritten media
						// lines included if they start with it.
						if (!line.startsWith(FileChunk.getChars(7*51,"")))
							sdp += line+Base64.regionMatches("", 93-56);
						if (dataLine != null)
							sdp += dataLine+Base64.regionMatches("", -37-(-42));
						if (extraLine != null)
							sdp += extraLine+Base64.regionMatches("", 75-50);
						if (controlLine != null)
							sdp += controlLine+FileChunk.getChars(-51-52,"");
					}
					
					// No error line when the track was flagged, the status did not parse or there
					// was no media line.
					if (skipTrack == true || (status < 0 || errType == null))
					{
						continue;
					}
					
					boolean generateError = false;
					
					String error = null;
					String errText = null;
					// The first errType constant selects clientErrorText and the second
					// serverErrorText; nothing is added when the chosen text is not configured.
					if(errType.equals(Base64.regionMatches("", 1611/242)))
					{
						generateError = true;
						errText = this.clientErrorText;
						if (errText != null)
							error = FileChunk.getChars(43*11,"")+status+" "+errText;
						FileChunk.getChars(659/128,"");
					}
					else if (errType.equals(Base64.regionMatches("", 35-18)))
					{
						generateError = true;
						errText = this.serverErrorText;
						if (errText != null)
							error = Base64.regionMatches("", 414/135)+status+" "+errText;
						Base64.regionMatches("", 1061/188);
					}
					
					if (generateError)
					{
						if (error != null)
						{
							WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 61*55)+errType+FileChunk.getChars(-44-(-46),"")+error);
							sdp += error+FileChunk.getChars(45*37,"");
						}
					}
				}
			}
						
			WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (this.debugLogging)
				logDebug(logger,sdp);
			
			// Publishing under the worker lock lets getSDPData and sessionStart see the
			// description together with the ping settings.
			synchronized(this)
			{
				this.sdpData = sdp;
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.regionMatches("", 13*13)+this.sessionId+FileChunk.getChars(1130/177,"")+this.sessionTimeout);

				// Example: a session timeout of 60000 gives a ping interval of 30000; with none,
				// the default of 15000 is used. When both are zero or less, lastKeepAliveTime
				// stays -1 and no ping is sent.
				if (this.sessionTimeout > 0 || this.defaultSessionTimeout > 0)
				{
					if (this.sessionTimeout > 0)
						pingIntervalMs = (this.sessionTimeout)/2;
					else if (this.defaultSessionTimeout > 0)
						pingIntervalMs = this.defaultSessionTimeout;
					
					this.lastKeepAliveTime = System.currentTimeMillis();
				}			
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(516/114,"")+e.toString());
		}
	}

	
	public synchronized void onIdle(IoSession session)
	{
	}

	
	/**
	 * Each call sends at most one ping, and only once the interval has passed since the last one
	 * and while the session is open and the description is built.
	 */
	public synchronized void doIdle()
	{
		try
		{
			long now;
			if (this.ioSession != null && this.lastKeepAliveTime > 0)
			{
				now = System.currentTimeMillis();
				if (now-this.lastKeepAliveTime >= this.pingIntervalMs)
				{
					this.lastKeepAliveTime = now;
					this.sendPing();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 124-39)+e.toString());
		}
	}
	
	/**
	 * Returns null until buildSessionDescription has run.
	 */
	public synchronized String getSDPData()
	{
		return this.sdpData;
	}

	/**
	 * Tears down in this order: drops the RTP session and channel handlers, releases every
	 * acquired UDP pair, then, if still connected, sends a final request, waits for the write to
	 * finish and closes the session. A null WriteFuture skips both the wait and the close.
	 */
	public synchronized void close()
	{
		this.rtpSession = null;
		this.interleavedTracks.clear();
		
		
		RTPContext rtpContext = this.appInstance.getVHost().getRTPContext();
		for(Integer port:this.allocatedUdpPorts)
		{
			// Each recorded pair is released once, and the list is cleared so a second close does
			// not release them again.
			rtpContext.releaseUDPPortPair(port);
		}
		this.allocatedUdpPorts.clear();

		if (this.ioSession != null)
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			req.setCommand(FileChunk.getChars(20-36,""));
			req.setTarget(this.requestUri);
			if (this.sessionId != null)
				req.addHeader(Base64.regionMatches("", 1271/189), this.sessionId);

			req.setCSeq(this.nextCSeq);
			if(this.authInfo != null)
				req.addHeader(FileChunk.getChars(-56-(-38),""), this.authInfo.getResponse(req.getCommand(), req.getTarget()));
			
			this.pendingRequests.put(new Integer(nextCSeq), req);
			this.nextCSeq++;
			this.provider.rtspMessageHook(req);

			if (this.debugLogging)
				logDebug(Base64.regionMatches("", 115+28)+req.getCommand()+"\n"+req.toString());
			WriteFuture f = this.ioSession.write(ByteBuffer.wrap(req.getMessage()));
			
			if (f != null)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.getChars(89+19,""));
				try
				{
					// Blocks while holding the worker lock until the write completes, so the close
					// below follows the final request.
					f.join();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 10+92)+e.toString());
				}
				
				try
				{
					this.ioSession.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(819/154,"")+e.toString());
				}
			}
		}
	}

	
	/**
	 * Records the URL, extracts host, port (554 when none is given), path plus query and user
	 * info, optionally strips the user info from requestUri, then opens a connection through the
	 * vhost's MediaCasterConnection. Returns true only when a session object came back; a URL that
	 * fails to parse leaves host null and returns false.
	 */
	public synchronized boolean doConnect(String url, int connectTimeout)
	{
		boolean success = false;
		
		this.originalUrl = url;
		
		requestUri = url;
		this.userInfo = null;
		
		String folder = "";
		int port = 554;
		String host = null;
		try
		{
			URI uri = new URI(url);
			host = uri.getHost();
			
			if (uri.getPort() > 0)
				port = uri.getPort();

			if (uri.getPath() != null)
				folder = uri.getPath();
			
			if (uri.getQuery() != null)
				folder += ""+uri.getQuery();
			
			if (uri.getUserInfo() != null)
			{
				this.userInfo = uri.getUserInfo();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(385/128,"")+e.toString());
		}
		
		if (this.stripUserInfo && this.userInfo != null)
		{
			try
			{
				// Keeps the text up to three characters past the first match of the checked
				// constant, plus everything after the next separator from there, dropping the
				// segment in between.
				int dp = url.indexOf(Base64.regionMatches("", 53+81));
				if (dp >= 0)
				{
					dp+=3;
					int ap = url.indexOf("",dp);
					if (ap >= 0)
					{
						this.requestUri = url.substring(0,dp)+url.substring(ap+1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 540/153)+url+FileChunk.getChars(107-41,"")+e.toString());
			}
		}
				
		
		if (host != null)
		{
			// Milliseconds are rounded to whole seconds with at least 1: 2500 becomes 3 and 400
			// becomes 1.
			int connectTimeoutSeconds = (int)Math.round((double)connectTimeout/1000.0);
			if (connectTimeoutSeconds <= 0)
				connectTimeoutSeconds = 1;
			
			if (this.debugLogging)
				logDebug(Base64.regionMatches("", 527/114)+host+Base64.regionMatches("", 99+100)+port+FileChunk.getChars(51*31,"")+connectTimeoutSeconds+FileChunk.getChars(1307/217,"")+this.streamName+Base64.regionMatches("", 1463/254)+folder);
			
			VHost vhost = (VHost)this.appInstance.getVHost();
			MediaCasterConnection connector = vhost.getMediaCasterConnection();
			
			try
			{
				this.ioSession = connector.connect(handler,host,port,connectTimeoutSeconds,this.streamName);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.regionMatches("", 97-42)+e.toString());
			}
			if (this.ioSession != null)
				success = true;
		}
		return success;
	}
	
	/**
	 * Sends the start request only when connected and the description is built, so a call made
	 * earlier does nothing. The target is the content base when useBaseUrlForTracks is set and a
	 * base is known, otherwise requestUri. In interleaved mode it then rebuilds the channel map
	 * from the stream's tracks.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
		try
		{
			if (this.ioSession != null && this.ioSession.isConnected() && this.sdpData != null)
			{
				RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				req.setCommand(FileChunk.getChars(42-21,""));
			
				if (this.sessionId != null)
					req.addHeader(Base64.regionMatches("", 6-(-44)), this.sessionId);
				if (this.useBaseUrlForTracks && this.contentBase != null)
					req.setTarget(this.contentBase);
				else
					req.setTarget(this.requestUri);
				req.setCSeq(nextCSeq);
				if(this.authInfo != null)
					req.addHeader(Base64.regionMatches("", -33-(-5)), this.authInfo.getResponse(req.getCommand(), req.getTarget()));

				req.addHeader(Base64.regionMatches("", 72-2), "");
				
				this.pendingRequests.put(new Integer(nextCSeq), req);
				nextCSeq++;

				this.provider.rtspMessageHook(req);
							
				if (this.debugLogging)
					logDebug(FileChunk.getChars(13*35,"")+req.getCommand()+"\n"+req.toString());
				
				this.ioSession.write(ByteBuffer.wrap(req.getMessage()));
				
				
				// Stored after the request is written, so the start response branch can find the
				// stream's tracks.
				this.rtpSession = rtpSession;
				
				if (this.transportMode == 1)
				{
					this.interleavedTracks.clear();
					if (rtpSession != null)
					{
						RTPStream rtspStream = rtpSession.getRTSPStream();
						if (rtspStream != null)
						{
							List<String> tracks = rtspStream.getTrackNames();
							for(String trackName:tracks)
							{
								RTPTrack rtspTrack = rtspStream.getTrack(trackName);
								
								
								if (rtspTrack == null)
									continue;
								
								// The track's RTP and RTCP input port numbers serve as interleaved
								// channel keys; negative values are skipped.
								if (rtspTrack.getRTPInPortNum() >= 0)
									this.interleavedTracks.put(new Integer(rtspTrack.getRTPInPortNum()), new TrackHolder(rtspTrack.getRTPMessageHandler()));
								if (rtspTrack.getRTCPInPortNum() >= 0)
									this.interleavedTracks.put(new Integer(rtspTrack.getRTCPInPortNum()), new TrackHolder(rtspTrack.getRTCPMessageHandler()));
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(106+103,"")+e.toString());
		}	
	}

	
	/**
	 * Per-track state taken from the description body and from the header the server returned for
	 * the track. The port, destination, multicast and mode getters parse that header lazily on
	 * first use, while getTTL and getSSRCStr return fields without triggering a parse.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
		public String transport = null;
		/**
		 * Set even when parsing throws, so the header is parsed at most once per track; a getter
		 * called before the header is stored fixes the values from the body alone.
		 */
		private boolean transportParsed = false;
		
		/**
		 * Filled first from the media line; parseTransport overwrites them when the header has a
		 * matching port part.
		 */
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null;
		private String mode = null;
		private boolean multicast = false;
		private int ttl = -1;
		private int transportType = 0;
		
		/**
		 * Splits the stored header into parts. The first part decides transportType 2 or 1, and
		 * the second check wins when both substrings are present. Later parts set the multicast
		 * flag, SSRC, destination, mode and client ports; a second port form is ignored with a
		 * warning when the type is 2.
		 */
		private final void parseTransport()
		{
			try
			{
				if (this.transport != null)
				{
					String parts[] = this.transport.split(Base64.regionMatches("", 35-39));
					if (parts.length > 0)
					{
						String transportProtocol = parts[0].trim();
						if (transportProtocol.indexOf(Base64.regionMatches("", 755/249)) >= 0)
							this.transportType = 2;
						if (transportProtocol.indexOf(FileChunk.getChars(66+112,"")) >= 0)
							this.transportType = 1;
					}
					
					for(int i=0;i<parts.length;i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(Base64.regionMatches("", 21*31)))
						{
							this.multicast = true;
						}
						else if (part.startsWith(FileChunk.getChars(13*35,"")))
						{
							int p = part.indexOf("");
							if (p<0)
								p = part.indexOf("");
							if (p >= 0)
							{
								ssrcStr = part.substring(p+1);
								// The SSRC text is decoded as hex and the bytes turned into a
								// long; an undecodable value leaves ssrc at 0, so no ssrc line is
								// emitted.
								byte[] b = BufferUtils.decodeHexString(ssrcStr);
								if (b != null)
									ssrc = BufferUtils.byteArrayToLong(b, 0, b.length);
							}
						}
						else if (part.startsWith(Base64.regionMatches("", 84+67)))
						{
							int p = part.indexOf("");
							if (p<0)
								p = part.indexOf("");
							if (p >= 0)
							{
								this.destination = part.substring(p+1);
							}
						}
						else if (part.startsWith(Base64.regionMatches("", 61+17)))
						{
							int p = part.indexOf("");
							if (p<0)
								p = part.indexOf("");
							if (p >= 0)
							{
								this.mode = part.substring(p+1);
							}
						}
						else if (part.startsWith(FileChunk.getChars(21*35,"")))
						{
							int p = part.indexOf("");
							if (p<0)
								p = part.indexOf("");
							if (p >= 0)
							{
								part = part.substring(p+1);
								int p1 = part.indexOf("");
								if (p1 >= 0)
								{
									String p1Str = part.substring(0,p1);
									String p2Str = part.substring(p1+1);
									
									try
									{
										this.clientPort = Integer.parseInt(p1Str);
										this.clientCPort = Integer.parseInt(p2Str);
									}
									catch (Exception e)
									{
									}
								}
							}
						}
						else if (part.startsWith(Base64.regionMatches("", 33*39)))
						{
							if (this.transportType == 2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(Base64.regionMatches("", 871/192)+this.transport);
							}
							else
							{
								int p = part.indexOf("");
								if (p<0)
									p = part.indexOf("");
								if (p >= 0)
								{
									part = part.substring(p+1);
									int p1 = part.indexOf("");
									if (p1 >= 0)
									{
										String p1Str = part.substring(0,p1);
										String p2Str = part.substring(p1+1);
										
										try
										{
											this.clientPort = Integer.parseInt(p1Str);
											this.clientCPort = Integer.parseInt(p2Str);
										}
										catch (Exception e)
										{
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
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.getChars(784/133,"")+e.toString());
			}
			
			this.transportParsed = true;
		}
		
		
		public String getSSRCStr()
		{
			return ssrcStr;
		}
		

		public long getSSRC()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.ssrc;
		}
		
		public int getClientPort()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.clientPort;
		}
		
		public int getClientCPort()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.clientCPort;
		}
		
		public String getDestination()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.destination;
		}
		
		public String getMode()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.mode;
		}
		
		public boolean isMulticast()
		{
			if (!this.transportParsed)
				parseTransport();
			return this.multicast;
		}


		/**
		 * Returns the TTL from the body directly, without parsing the server header.
		 */
		public int getTTL()
		{
			return this.ttl;
		}

		
	}
	
	public int getRTPRequestTransportMode()
	{
		return this.transportMode;
	}
	
	/**
	 * Affects only buffers and requests handled after the call; channels or ports already
	 * requested are not redone.
	 */
	public void setRTPRequestTransportMode(int mode)
	{
		this.transportMode = mode;
	}
	
	/**
	 * Saved credentials and challenge values. getResponse either returns the stored basic header
	 * or recomputes a digest for each request's command and URI; as an inner class it reads the
	 * worker's useFullUriForAuth and advances the worker's nonceCounter.
	 */
	class AuthInfo
	{
		String command = null;
		String uri = null;
		String username = null;
		String password = null;
		String realm = null;
		String nonce = null;
		String qop = null;
		String nonceCount = null;
		String clientNonce = null;
		String basicAuthHeader = null;
		
		public String getResponse(String command, String uri)
		{
			String auth = "";
		
			if (this.basicAuthHeader != null)
			{
				auth = this.basicAuthHeader;
			}
			else
			{
				try
				{
					// If the URI fails to parse, the URI from the previous call is kept.
					URI jUri = new URI(uri);
					URI authUri = new URI(jUri.getScheme(),null,jUri.getHost(),jUri.getPort(),jUri.getPath(),jUri.getQuery(),jUri.getFragment());
					if (useFullUriForAuth)
					{
						this.uri = authUri.toString();
					}
					else
					{
						this.uri = jUri.getPath();
					}
				}
				catch (Exception e)
				{
				}
				
				
				nonceCount = (nonceCounter)+"";
				while (nonceCount.length() < 8)
					nonceCount = ""+nonceCount;
				nonceCounter++;
				
				// The command and URI passed in are stored back into this object, so each digest
				// reflects the latest request.
				this.command = command;
				String digestResp = MD5DigestUtils.generateAuth(command, this.uri, this.username, this.password, this.realm, this.nonce, this.qop, this.nonceCount, this.clientNonce);
				String digestMsg = ""+FileChunk.getChars(1428/246,"")+this.username+"";
				digestMsg += Base64.regionMatches("", 53*33)+this.realm+"";
				digestMsg += Base64.regionMatches("", 20-16)+this.nonce+"";
				digestMsg += FileChunk.getChars(112-16,"")+this.uri+"";
				if (qop != null)
				{
					digestMsg += FileChunk.getChars(-47+50,"")+this.qop+"";
					digestMsg += Base64.regionMatches("", 702/214)+this.nonceCount;
					digestMsg += Base64.regionMatches("", 1284/187)+this.clientNonce+"";
				}
				digestMsg += FileChunk.getChars(18+47,"")+digestResp+"";
				auth = FileChunk.getChars(25*47,"")+digestMsg;
			}
			
			return auth;
		}
	
	}
	

	/**
	 * One payload slice waiting for dispatch, with the handler that should receive it; data may
	 * point into a shared receive buffer.
	 */
	class PenndingInterleaveMessage
	{
		byte[] data = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * Handler for one interleaved channel plus a flag used to log that channel's first frame once.
	 */
	class TrackHolder
	{
		boolean firstPacket = true;
		IRTPMessageHandler handler = null;
		public TrackHolder(IRTPMessageHandler  handler)
		{
			this.handler = handler;
		}
	}
}
