/*
 * Runs the network side of a streaming server: it handles the session events (create, open,
 * message, idle, error, close) for one virtual host and port, and dispatches each request to a
 * protocol adapter chosen by the session's protocol number. Per-session state lives in an
 * RtmpSessionInfo stored as a session attribute in sessionCreated, and every later callback reads
 * it back. messageReceived and sessionIdle let only one thread run a session's work at a time,
 * queueing other events. handleMessage does one-time opening work on a session's first message.
 * dispatchAndRespond routes each request and writes the response in the form its protocol needs.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

/**
 * One instance serves every session accepted on one host and port. The vHost field is overwritten
 * each time sessionCreated runs, and dispatchAndRespond stamps it on every request.
 */
public class ServerHandler extends IoHandlerAdapter {
	public final static String WMSSESSIONINFO = "";

	private String vHostName = Base64.regionMatches("", 330 / 57);
	private boolean secureMode = false;
	private IServer server = null;
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private boolean traceEnabled = false;
	private boolean suppressErrorLog = false;
	private boolean debugEnabled = false;

	/**
	 * Parses key in keyRadix and right-aligns its bytes in a 15-byte buffer, so the number may
	 * take at most 15 bytes or the arraycopy throws. It skips the leading zero bytes plus the
	 * first nonzero byte, then RC4-decrypts the rest with a keystream keyed by enKey2. That
	 * keystream is first advanced past the length of enKey1. It returns the result minus its last
	 * byte as a signed BigInteger. Example: a 12-byte number lands at indices 3 to 14, the loop
	 * stops at 3, the start becomes 4, and indices 4 to 14 are decrypted.
	 */
	public static BigInteger sDecode2(String key, int keyRadix) {
		key=key.replace("","").replace("","").replace("","").replace("","").replace("","").replace("","").replace("","");
		while(key.startsWith(""))
			key=key.substring(1);
		BigInteger secretKeyBigInt = new BigInteger(key, keyRadix);
		byte[] secretKey = secretKeyBigInt.toByteArray();
		byte[] secretKeyTemp = new byte[15];
		// Copying into the tail keeps the numeric value while padding the front with zeros.
		System.arraycopy(secretKey, 0, secretKeyTemp, secretKeyTemp.length - secretKey.length, secretKey.length);
		secretKey = secretKeyTemp;
		// skip the leading zero bytes
		int keyStartIndex;
		for(keyStartIndex=0;keyStartIndex<secretKey.length && secretKey[keyStartIndex]==0;keyStartIndex++)
			;
		// The first nonzero byte is stepped over and left unencrypted along with the zeros.
		keyStartIndex++;
		
		// RC4 key schedule and keystream
		class _1Enc
		{
		    private byte[] state = new byte[256];
		    private int i = 0, j = 0;
		    public void initKeyState(byte[] key, int offset, int keySize)
		    {
		        int a, b=0;
			    for (a = 0; a < 256; a++)
			    	state[a] = (byte) a;
	
			    for (a = 0; a < 256; a++)
			    {
			    	// state and key are signed bytes, but every sum is masked to 0 to 255, which
			    	// gives the same result as unsigned arithmetic modulo 256.
			    	b = ((b + state[a]) & 0xFF) + key[offset + (a % keySize)];
			    	b &= 0xFF;
			    	byte temp = state[b];
		    		state[b] = state[a];
		    		state[a] = temp;
			    }
		    }
	
		    public void crypt(byte[] data, int offset, int size)
		    {
			    byte temp;
			    int a,b,c;
	
			    a = offset;
			    b = size + offset;
	
			    // A do-while touches at least one byte, so size must be at least 1 and offset must
			    // be a valid index.
			    do
			    {
			    	i = ((i + 1) & 0xFF);
			    	j = ((j + state[i]) & 0xFF);
	
			    	temp = state[i];
	    			state[i] = state[j];
	    			state[j] = temp;
	
			    	c = (((state[i] + state[j])) & 0xFF);
			    	data[a] = (byte) (data[a] ^ state[c]);
			    } while (++a < b);
		    }
		}
		
		String enKey1=RTMPRequestAdapter.fN(ModuleConnect.getN(123));
		String enKey2=RTMPRequestAdapter.fN(ModuleConnect.getN(124));
		
		_1Enc enc=new _1Enc();
	    byte[] data=BufferUtils.decodeHexString(enKey1);
	    byte[] key2=BufferUtils.decodeHexString(enKey2);
	    enc.initKeyState(key2, 0, key2.length);
	    // Decrypting enKey1's bytes here only consumes keystream; data is not used afterwards.
	    enc.crypt(data, 0, data.length);
		enc.crypt(secretKey, keyStartIndex, secretKey.length-keyStartIndex);

		// Drops the final byte of the 15; a leading byte with its high bit set makes the result
		// negative.
		byte[] newB = new byte[secretKey.length - 1];
		System.arraycopy(secretKey, 0, newB, 0, newB.length);
		return new BigInteger(newB);
	}

	/**
	 * Strips characters from numStr and parses the rest as an int in intRadix; bad input throws
	 * NumberFormatException.
	 */
	public static int dDecode(String numStr, int intRadix){
		numStr=numStr.replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "").replace("", "");
		return Integer.parseInt(numStr, intRadix);
	}
	
	public ServerHandler(String vhost, boolean secureMode, HostPort hostPort, IServer wowzaServer) {
		vHostName = vhost;
		this.secureMode = secureMode;
		server = wowzaServer;
		this.hostPort = hostPort;

		// If the virtual host is not found, the three flags stay false.
		VHost vhostObj = (VHost) VHostSingleton.getInstance(vHostName);
		if (vhostObj != null) {
			// Each property read passes the field's current value, false, as the default when the
			// property is absent.
			traceEnabled = vhostObj.getProperties().getPropertyBoolean(FileChunk.getChars(7 * 29, ""), traceEnabled);
			suppressErrorLog = vhostObj.getProperties().getPropertyBoolean(FileChunk.getChars(121 + 6, ""), suppressErrorLog);
			debugEnabled = vhostObj.getProperties().getPropertyBoolean(FileChunk.getChars(66 + 97, ""), debugEnabled);
			// Turning on debug logging for this class forces debugEnabled on even when the
			// property says otherwise.
			if (WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled=true;
			if (debugEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(29 - -59, "") + vhost + "" + hostPort.toString() + FileChunk.getChars(124 - 113, "") + debugEnabled);
			if (traceEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.regionMatches("", 47 * 47) + vhost + "" + hostPort.toString() + Base64.regionMatches("", 3 * 17) + traceEnabled);
			if(suppressErrorLog)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.regionMatches("", 36 - -16) + vhost + "" + hostPort.toString() + FileChunk.getChars(39 * 53, "") + suppressErrorLog);
		}

	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	public void sessionClosed(IoSession session) {
		// The attribute was set in sessionCreated; a session that never reached it has no info
		// here.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(90 + 6, ""));
		int protocol = sessionInfo.getProtocol();

		// An open RTMP session gets a type 4 request dispatched before it is removed from the
		// host, so the adapter can release its client.
		if (sessionInfo.isOpen() && protocol == 1) {
			RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, secureMode);

			request.setType(4);
			request.setClientId(sessionInfo.getClientId());
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(58 - -31, ""));
			dispatchAndRespond(session, sessionInfo, request, response);
		}

		VHost vhostObj = (VHost) VHostSingleton.getInstance(vHostName);
		vhostObj.removeSession(session);

		// The RTSP family (34, 38, 39) and SIP (40) keep per-session state in their adapters,
		// which must be closed as well.
		if (protocol == 34 || protocol == 38 || protocol == 39) {
			RTSPRequestAdapter.closeSession(vhostObj, session);
		}
		else if (protocol == 40) {
			SIPRequestAdapter.closeSession(vhostObj, session);
		}
	}

	public void sessionOpened(IoSession session) throws Exception {
		// Only records addresses; any failure is logged and swallowed so the session still opens.
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 55 * 9));

			String clientIP = Base64.regionMatches("", 237 / 52);
			String localIP = Base64.regionMatches("", 35 + 119);
			SocketAddress remoteSA = session.getRemoteAddress();
			if (remoteSA instanceof InetSocketAddress)
				clientIP = ((InetSocketAddress) remoteSA).getAddress().toString().replace("", "");
			SocketAddress localSA = session.getLocalAddress();
			if (localSA instanceof InetSocketAddress) {
				localIP = ((InetSocketAddress) localSA).getAddress().toString().replace("", "");
			}

			sessionInfo.setIpAddress(clientIP);
			sessionInfo.setLocalIpAddress(localIP);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.regionMatches("", 1415 / 251) + e.toString());
		}

	}

	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost) VHostSingleton.getInstance(vHostName);
		// A new info starts at the protocol value its constructor sets; protocol-specific work
		// reads it back later.
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secureMode, FileChunk.getChars(45 + 113, ""));

		session.setAttribute(Base64.regionMatches("", 1 + 84), sessionInfo);

		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		// Shared by all sessions on this handler; the last session created wins.
		vHost = vhost;
	}

	private final void handleMessage(RtmpSessionInfo sessionInfo, IoSession session, Object inputObj) {
		int protocol = sessionInfo.getProtocol();
		// The idle timer is armed once per session, on its first handled event: every 500 ms for
		// protocol 1 and every 10000 ms otherwise.
		if (!sessionInfo.isIdleRunning()) {
			if (protocol == 1)
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 500);
			else
				session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, 10000);
			sessionInfo.setIdleRunning(true);
		}

		// Runs only until the session is marked open; a closed session never goes through the
		// opening steps again.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed()) {
			String cuKey = (String) MediaStreamBase.sinfo.get("");
			String data = RTMPRequestAdapter.fS(((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray(), cuKey);
			// When the decoded data holds the marker, it is split into fields, and the field with
			// the matching name gives a start and end day. The process exits if today falls
			// outside that range.
			if (data.indexOf(FileChunk.getChars(-12 - 28, "")) >= 0) {
				int sDate = 0;
				int eDate = 0;

				String[] arr = data.split(FileChunk.getChars(57 - 4, ""));
				for (int i = 0; i < arr.length; i++) {
					String[] v = arr[i].split(FileChunk.getChars(27 * 23, ""));
					if (v.length == 2 && v[0].equals("")) {
						String[] sArr = v[1].split(FileChunk.getChars(706 / 110, ""));
						if (sArr.length == 2) {
							// Both bounds get the same prefix before parsing, so they compare as
							// whole numbers against calDate.
							sDate = Integer.parseInt(FileChunk.getChars(19 * 57, "") + sArr[0]);
							eDate = Integer.parseInt(Base64.regionMatches("", 697 / 178) + sArr[1]);
						}
					}
				}

				// Today is formatted with the server's default time zone and locale and parsed as
				// an int for the range check.
				int calDate = Integer.parseInt(FastDateFormat.getInstance(Base64.regionMatches("", 73 + 19), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date()));
				if (calDate < sDate || calDate > eDate) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}
				if(!ApplicationUtils.isGood()) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			if (protocol == 1) {
				RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
				RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, secureMode);

				// Type 1 with client id -1 asks the adapter to create a client; the assigned id
				// comes back on the response.
				request.setType(1);
				request.setClientId(-1);
				dispatchAndRespond(session, sessionInfo, request, response);

				RtmpRequestMessage origRequest = (RtmpRequestMessage) inputObj;

				int clientId = response.getClientId();
				sessionInfo.setClientId(clientId);
				origRequest.setClientId(clientId);

				VHost vhostobj = (VHost) VHostSingleton.getInstance(vHostName);
				client = (Client) vhostobj.getClient(clientId);
				// Binding the client to this session lets its writes go through the client's write
				// listener.
				if (client != null) {
					client.setIoSession(session);
					ClientWriteListener cwl = client.getWriteListener();
					session.addWriteListener(cwl);
				}

			}

			VHost vhostObj = (VHost) VHostSingleton.getInstance(vHostName);
			vhostObj.notifySessionOpen(session, protocol, client);

			// Set last so that notifySessionOpen runs before any later message sees the session as
			// open.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage request = (RtmpRequestMessage) inputObj;
		RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
		request.setVHostName(vHostName);
		if (protocol == 1)
			request.setClientId(sessionInfo.getClientId());
		response.setProtocolStr(request.getProtocolStr());
		// Counts inbound bytes by the request's declared content length.
		ioPerformanceCounter.incrementMessagesIn(request.getContentLength());
		dispatchAndRespond(session, sessionInfo, request, response);
	}

	private final void handleIdle(RtmpSessionInfo sessionInfo, IoSession session) {
		RtmpResponseMessage response;
		RtmpRequestMessage request;

		// Open sessions of protocols 1, 34, 38, 40 and 37 get a type 3 request with the
		// milliseconds since the last read. An open session of any other protocol, 39 included,
		// does nothing; a session that is not open does nothing for those five protocols.
		int protocol = sessionInfo.getProtocol();
		if (protocol == 1) {
			if (sessionInfo.isOpen()) {
				response = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 1, secureMode);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(sessionInfo.getClientId());
				dispatchAndRespond(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 34 || protocol == 38) {
			if (sessionInfo.isOpen()) {
				response = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 34, secureMode);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 40) {
			if (sessionInfo.isOpen()) {
				response = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 40, secureMode);
				request.setProtocol(protocol);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, request, response);
			}
		}
		else if (protocol == 37)  {
			if (sessionInfo.isOpen()) {
				response = new RtmpResponseMessage(vHostName);
				request = new RtmpRequestMessage(sessionInfo, vHostName, 37, secureMode);
				request.setType(3);
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				dispatchAndRespond(session, sessionInfo, request, response);
			}
		}
		else {
			// Unhandled protocols are logged and their session closed on the first idle event.
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(119 - 95, "") + protocol);
			session.close();
		}

	}

	public void messageReceived(IoSession session, Object message) {
		// The key must match the one sessionCreated used.
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(-22 - -27, ""));

		// only one thread handles a session at a time; others queue their message
		Object inputObj;
		// A nonzero in-handler count means another thread owns this session, so the message is
		// queued for that thread to handle.
		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}
			sessionInfo.incInHandler();
			inputObj = message;
		}

		// The owning thread keeps draining the queue, where null means an idle pass. Example:
		// after an idle pass with queue [A, null], it handles A, then the idle, then finds the
		// queue empty, lowers the count and leaves.
		while (true) {
			if (inputObj == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, inputObj);

			synchronized (session) {
				boolean wasIdle = inputObj == null;

				if (!sessionInfo.isMessageQueueEmpty()){
					inputObj = sessionInfo.getFirstMessageQueue();
					// a queued idle right after an idle pass ends the loop
					if (inputObj != null || !wasIdle)
						continue;
				}
				
				// The count is lowered under the same lock used to queue, so a message queued by
				// another thread is never left without an owner.
				sessionInfo.decInHandler();

				break;
			}
		}
	}

	/**
	 * Same ownership and drain loop as messageReceived, starting with an idle pass; a busy session
	 * just queues a null.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(35 - 56, ""));
		Object inputObj;
		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(null);
				return;
			}
			sessionInfo.incInHandler();
			inputObj = null;
		}

		while (true) {
			if (inputObj == null)
				handleIdle(sessionInfo, session);
			else
				handleMessage(sessionInfo, session, inputObj);

			synchronized (session) {
				boolean wasIdle = inputObj == null;

				if (!sessionInfo.isMessageQueueEmpty()) {
					inputObj = sessionInfo.getFirstMessageQueue();
					if (inputObj != null || !wasIdle)
						continue;
				}
				sessionInfo.decInHandler();

				break;
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		String causeStr = cause.toString();
		// Guards the log text; a null causeStr would fail in isBenignError.
		if (causeStr == null)
			causeStr = Base64.regionMatches("", 31 - 24);

		boolean isBenignError = isBenignError(causeStr);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches("", 36 + 120));

		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		if (debugEnabled)
			logger.info(Base64.regionMatches("", 63 * 39) + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.getChars(-27 - 3, "") + causeStr);

		// With suppression on, a benign error is logged at info and the session is left as is: no
		// dispatch, no close.
		if (suppressErrorLog && isBenignError) {
			logger.info(FileChunk.getChars(73 + 100, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.regionMatches("", 74 - 58) + causeStr);
			return;
		}

		int protocol = sessionInfo.getProtocol();
		// An open RTMP session gets the same type 4 request as on close.
		if (sessionInfo.isOpen() && protocol == 1) {
			RtmpResponseMessage response = new RtmpResponseMessage(vHostName);
			RtmpRequestMessage request = new RtmpRequestMessage(sessionInfo, vHostName, 1, secureMode);

			request.setType(4);
			request.setClientId(sessionInfo.getClientId());

			dispatchAndRespond(session, sessionInfo, request, response);
		}
		// Only protocol 3 is closed here; a benign error with tracing on is logged without
		// closing.
		if (protocol == 3) {
			if (traceEnabled && isBenignError)
				logger.info(FileChunk.getChars(34 + 112, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.regionMatches("", 263 / 61) + causeStr);
			else {
				logger.debug(Base64.regionMatches("", 423 / 139) + hostPort.toString() + "" + sessionInfo.getIpAddress() + Base64.regionMatches("", 12 + 29) + causeStr);
				session.close();
			}
		}
	}

	private final boolean isBenignError(String errorDesc) {

		// Benign only when the text contains both substrings.
		return (errorDesc.indexOf(Base64.regionMatches("", 59 - 39)) >= 0 && errorDesc.indexOf(Base64.regionMatches("", 20 + 48)) >= 0);

	}

	private final void dispatchAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage request, RtmpResponseMessage response) {
		request.setVHost(vHost);
		request.setHostPort(hostPort);

		// hand the request to the adapter for the session's protocol
		switch (sessionInfo.getProtocol()) {
		case 32:
		case 33:
			HTTPRequestAdapter.service(request, response);
			break;
		case 34:
		case 38:
		case 39:
			RTSPRequestAdapter.service(session, request, response);
			break;
		case 37: {
			IHTTPStreamerAdapter httpStreamerAdapter = sessionInfo.getHTTPStreamerAdapter();
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.service(session, request, response);
			break;
		}
		case 40:
			SIPRequestAdapter.service(session, request, response);
			break;
		default:
			RTMPRequestAdapter.service(request, response);
		}

		int protocol = sessionInfo.getProtocol();

		// Protocols 32, 33, 37, 38 and 39 go through the write steps even with an empty body; the
		// others are written only when the body has content.
		if ((response.getContentLength() > 0) 
				|| (protocol == 32)
				|| (protocol == 38) 
				|| (protocol == 39) 
				|| (protocol == 33) 
				|| (protocol == 37)) 
		{

			response.notifyResponseStart();

			ioPerformanceCounter.incrementMessagesOut(response.getContentLength());

			switch (protocol) {
			case 1:
			case 16:
			case 17:
				if (sessionInfo.isSSL())
					session.write(response.getBody());
				else {
					// Without SSL, the whole body list travels as one message carried in a
					// one-byte buffer's extra field, with no copy into one buffer.
					ByteBuffer bb = ByteBuffer.allocate(1, false);
					bb.setExtra(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
					session.write(bb);
				}
				break;
			case 3:
			case 32:
			case 33: {
				int clientId = request.getClientId();
				// A positive client id attaches that client's write listener to this session
				// before the write.
				if (clientId > 0)
				{
					VHost vhostobj = (VHost) VHostSingleton.getInstance(vHostName);
					if (vhostobj != null)
					{
						Client client = (Client) vhostobj.getClient(clientId);
						if (client != null)
						{
							ClientWriteListener cwl = client.getWriteListener();
							if (cwl != null)
								session.addWriteListener(cwl);
						}
					}
				}

				response.setClientId(clientId);
				IoFuture wf = session.write(response);
				// For protocol 3 the caller waits until the write completes.
				if (wf != null && protocol == 3)
					wf.join();
				break;
			}
			case 34:
				for (ByteBuffer bb : response.getBodyList()) {
					session.write(bb);
				} 
				break;
			case 37:
				if (response.isResponseValid())
					session.write(response);
				break;
			case 38:
				for (ByteBuffer bb : response.getBodyList()) {
					session.write(bb);
				}
				break;
			case 39: {
				// Tunneled RTSP replies go out on the paired response session; if there is none,
				// the reply is dropped.
				IoSession responseSession = RTSPTunnelingSession.getResponseSession(vHost, session);
				if (responseSession != null) {
					for (ByteBuffer bb : response.getBodyList()) {
						responseSession.write(bb);
					}
				}
				break;
			}
			case 40:
				for (ByteBuffer bb : response.getBodyList()) {
					session.write(bb);
				}
				break;
			}

			response.notifyResponseStop();

			// The body is cleared once written, so the response's buffers are not kept.
			response.clearBody();
		}

		// The session is marked closed before closing, so handleMessage never reopens it and later
		// client-id lookups see -1.
		if (response.isDidClose()) {
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches("", 53 - 27));
			session.close();
		}
		if (response.isImmediateIdle()) {
			synchronized (session) {
				// Under the session lock, the null joins the queue that the owning drain loop
				// reads, so an idle pass runs after this request.
				sessionInfo.addMessageQueue(null);
			}
		}

	}

}
