/*
 * connect opens a MINA session through the virtual host's connector and resets the handshake
 * counter. NetConnectionAdapter then moves that counter to 1 when C0+C1 go out and to 2 when C2
 * goes out. call, callConnect and ping only queue messages in respFunctions; the adapter writes
 * them once the handshake reaches 2, so earlier calls wait. Replies are matched by transaction ids
 * from callResults and ping ids kept in pingResults, and ping ids and ping times both count
 * milliseconds from connectTime. close removes the streams registered here, then closes the
 * session.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

// the server's own outgoing RTMP connection to another server (live repeater): it connects, does the
// client side of the handshake (NetConnectionAdapter), sends calls and pings and receives their results
public class NetConnection implements INetConnection
{
	// the name of the connect command is among the hidden strings of the code: empty, like them
	private static final String CONNECT_COMMAND = "";

	private IApplicationInstance appInstance = null;
	private int netConnectionId = -1;
	private int clientId = -1;
	private String streamType = null;
	private int objectEncoding = 0;
	private IoSession session = null;
	/**
	 * 0 until C0+C1 are sent, 1 while waiting for S0+S1+S2, 2 once C2 is sent; queued messages are
	 * written only at 2.
	 */
	private int handshake = 0;
	/**
	 * Called once at the end of the handshake with a null function and null parameters.
	 */
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;

	/**
	 * add returns the transaction id written into a call, so the reply can be matched back to its
	 * handler.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	/**
	 * Outgoing messages wait here until the adapter flushes them to the socket.
	 */
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Indexed by chunk stream id; only slots 3 and 4 hold objects, and the rest are null.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private List reqAMFObjs = new ArrayList();
	private Map partialFunctions = new HashMap();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
	/**
	 * Received bytes are held here while fewer than S0+S1+S2 have arrived.
	 */
	private byte[] leftOverData = null;
	/**
	 * Both chunk sizes start at the RTMP default of 128; nothing in this class changes
	 * sendChunkSize.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;

	/**
	 * Time base for ping ids and ping times, which count milliseconds from construction.
	 */
	private long connectTime = System.currentTimeMillis();
	private long lastValidateTime = 0;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private boolean validatingConnection = false;
	private int idleFrequency = 250;

	private IOPerformanceCounter totalIOCounter = new IOPerformanceCounter();
	private IOPerformanceCounter lastTotalIOCounter = null;
	private IOPerformanceCounter mediaIOCounter = new IOPerformanceCounter();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		this.streamType = appInstance.getStreamType();
		this.idleFrequency = appInstance.getVHost().getNetConnectionIdleFrequency();
		// Creates five slots, 0 to 4, so that indexes 3 and 4 exist before they are set.
		// objectEncoding is still 0 here, so both objects use encoding 0.
		for (int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	// opens the TCP session; the handshake starts when it opens and ends in handshakeResult
	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// A null handler keeps the one given earlier, so a reconnect can pass null.
		if (handshakeResult != null)
			this.handshakeResult = handshakeResult;
		// Reset before the session opens, because the adapter sends C0+C1 on open and counts up
		// from 0.
		this.handshake = 0;
		this.session = ((VHost) appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, connectTimeout);
	}

	public IoSession getSession()
	{
		return session;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public AMFObj getResponseAMFObj(int index)
	{
		// An index past the list gives null instead of throwing.
		return index < respAMFObjs.size() ? respAMFObjs.get(index) : null;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer chunkStreamId, RequestFunction function)
	{
		partialFunctions.put(chunkStreamId, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public void registerStream(IMediaStream stream)
	{
		// Locked because close copies the list under the same lock.
		synchronized (registeredStreams)
		{
			registeredStreams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (registeredStreams)
		{
			registeredStreams.remove(stream);
		}
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
	}

	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectObj)
	{
		// A connect without a result object uses transaction id 1, while other calls without one
		// use 0.
		double callReturnId = resultObj == null ? 1 : callResults.add(resultObj);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createConnectMessage(CONNECT_COMMAND, callReturnId);
		respFunction.addBody(connectObj);
		// setRetAMFNumber takes the chunk stream id, 3 here as for connection calls; src 0
		// addresses the connection rather than a stream.
		respFunction.setRetAMFNumber(3);
		respFunction.setSrc(0);
		respFunctions.add(respFunction);
	}

	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params)
	{
		// Connection calls go on chunk stream 3 with src 0.
		callInternal(handlerName, 0, 3, resultObj, AMFUtils.convertParams(params));
	}

	// a call on a stream of this connection (play, ...)
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params)
	{
		// Stream calls go on chunk stream 8, addressed to the stream's src, or to 0 when no stream
		// is given.
		callInternal(handlerName, stream == null ? 0 : stream.getSrc(), 8, resultObj, AMFUtils.convertParams(params));
	}

	private void callInternal(String handlerName, int src, int chunkStreamId, INetConnectionCallResult resultObj, AMFData[] params)
	{
		// Without a result object the id is 0 and nothing is registered in callResults.
		double callReturnId = resultObj == null ? 0 : callResults.add(resultObj);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.createDefaultMessage(handlerName, callReturnId);
		respFunction.setRetAMFNumber(chunkStreamId);
		respFunction.setSrc(src);
		respFunction.setTimecode(0L);
		// Null params add no body values after the message header.
		if (params != null)
		{
			for (int i = 0; i < params.length; i++)
				respFunction.addBody(params[i]);
		}
		respFunctions.add(respFunction);
	}

	// a call of the other server on the connection itself: no handlers are registered on it
	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug(function.getMessage());
	}

	// sends a ping request (user control message 6) carrying the ping id; the pong (7) comes back to handlePingResult
	public void ping(INetConnectionPingResult pingResult)
	{
		long cur = System.currentTimeMillis() - connectTime;
		// The id is the low 32 bits of the milliseconds since connect. While that id is still
		// pending it is raised by one, so a second ping in the same millisecond gets 5001 when
		// 5000 is taken.
		int pingId = (int) (cur & 0xFFFFFFFFL);
		while (pingResults.exists(pingId))
			pingId = (int) (++cur & 0xFFFFFFFFL);

		// An RTMP chunk built by hand: a basic header for chunk stream 2, a zero timestamp, body
		// length 6 in bytes 4 to 6, message type 4 (user control) and stream id 0. Then come event
		// type 6 in bytes 12 and 13 and the ping id in bytes 14 to 17.
		byte[] msg = new byte[18];
		msg[0] = 2;
		msg[6] = 6;
		msg[7] = 4;
		msg[13] = 6;
		BufferUtils.intToByteArray(pingId, msg, 14, 4);
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(msg);
		respFunctions.add(respFunction);

		lastIdlePingTime = System.currentTimeMillis();
		// The stored time uses the connectTime base that checkPingTimeout compares against.
		pingResults.add(cur, pingId, pingResult);
	}

	public void handlePingResult(int pingId, boolean result)
	{
		pingResults.handleResult(this, pingId, result);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis() - connectTime);
	}

	// a validation that outlived two ping timeouts without any result is dropped, so the idle handler can ping again
	public void checkLastIdlePing()
	{
		// A zero lastIdlePingTime means no ping has been sent yet, so the flag is kept until 24000
		// ms have passed since a real ping.
		if (validatingConnection && lastIdlePingTime > 0 && (System.currentTimeMillis() - lastIdlePingTime) > 24000)
			validatingConnection = false;
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	// runs the session's idle event (the idle handler and pending writes) as Client.doIdle does
	public void doIdle()
	{
		// The session is read once into a local, so the null check and the calls use the same
		// session even if connect replaces it meanwhile.
		IoSession s = session;
		if (s != null)
		{
			// Fires BOTH_IDLE through the filter chain to the handlers on it; the idle count is
			// raised only for BaseIoSession, the type that offers it.
			s.getFilterChain().fireSessionIdle(s, IdleStatus.BOTH_IDLE);
			if (s instanceof BaseIoSession)
				((BaseIoSession) s).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	// adds the traffic since the last call to ioProfile
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioProfile)
	{
		// The snapshot becomes the baseline for the next call, and on the first call the baseline
		// is null. The live counter is returned, not the snapshot.
		IOPerformanceCounter newIO = totalIOCounter.clone();
		ioProfile.addDifference(newIO, lastTotalIOCounter);
		lastTotalIOCounter = newIO;
		return totalIOCounter;
	}

	public long incrementTotalInBytes(long inc)
	{
		return totalIOCounter.incrementMessagesIn(inc);
	}

	public long incrementTotalOutBytes(long inc)
	{
		return totalIOCounter.incrementMessagesOut(inc);
	}

	public long incrementMediaInBytes(int inc)
	{
		return mediaIOCounter.incrementMessagesIn(inc);
	}

	// closes the session and removes the streams this connection created
	public void close()
	{
		List<IMediaStream> streams;
		synchronized (registeredStreams)
		{
			// The list is copied under the lock and iterated outside it, so register or unregister
			// calls during removal neither block nor disturb the loop.
			streams = new ArrayList<IMediaStream>(registeredStreams);
		}
		for (IMediaStream stream : streams)
			getStreams().removeStream(this, stream.getSrc());

		IoSession s = session;
		if (s != null)
			s.close();
	}
}
