/*
 * Contract of an outgoing connection, as NetConnection implements it and NetConnectionAdapter
 * drives it. Calls and pings are queued as response functions, and replies come back through the
 * call results and the ping handlers. Partial chunk data and leftover bytes are held between
 * reads. Idle and validation state are kept here for the idle handler, and close ends the
 * connection.
 */
package com.lanteza.wms.netconnection;

import java.util.List;
import java.util.Map;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

// an outgoing RTMP connection of the server to another server
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public String getStreamType();
	public int getObjectEncoding();
	public MediaStreamMap getStreams();
	public NetConnectionCallResults getCallResults();
	public ResponseFunctions getRespFunctions();
	public AMFObj getResponseAMFObj(int index);
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public byte[] getLeftOverData();
	/**
	 * NetConnection copies the bytes, so the caller may reuse its array.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	/**
	 * One pending function per chunk stream id; adding again for the same id replaces the earlier
	 * one.
	 */
	public void addPartialFunction(Integer chunkStreamId, RequestFunction function);
	public void clearPartialFunctions();
	public void callConnect(INetConnectionCallResult resultObj, AMFDataObj connectObj);
	public void call(String handlerName, INetConnectionCallResult resultObj, Object... params);
	public void call(String handlerName, IMediaStream stream, INetConnectionCallResult resultObj, Object... params);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void handleCallback(RequestFunction function);
	public void ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean result);
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public void doIdle();
	public int getIdleFrequency();
	public INetConnectionIdle getIdleHandler();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void close();
}
