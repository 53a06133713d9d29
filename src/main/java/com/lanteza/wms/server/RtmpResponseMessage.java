/*
 * Collects one reply. Body bytes go into a stream that is made on first use, headers go into an
 * insertion-ordered map, and listeners hear when writing starts and stops. RtmpResponseEncoder
 * reads the code, protocol, headers and body to build the HTTP form.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

// the reply to one request: body bytes, and status line and headers when sent over HTTP
public class RtmpResponseMessage
{
	/**
	 * Used only to look up the vhost when the body stream is first needed.
	 */
	private String vhostName = null;
	/**
	 * Null until getOutputStream runs, and until then the body counts as empty.
	 */
	private IFasterByteArrayOutputStream out = null;
	/**
	 * Insertion order is the order in which headers are written, and setting a name again keeps
	 * its first position.
	 */
	private Map<String, String> headers = new LinkedHashMap<String, String>();
	private boolean httpHeaders = false;
	private int responseCode = 200;
	private String protocolStr = null;
	private int clientId = -1;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();

	public RtmpResponseMessage(String vhostName)
	{
		this.vhostName = vhostName;
	}

	// the body stream comes from the vhost (its configured stream class)
	public OutputStream getOutputStream()
	{
		// The stream is made once and then reused. If the vhost is not a VHost, or gives no
		// stream, a plain new stream is used instead.
		if (out == null)
		{
			IVHost vhost = VHostSingleton.getInstance(vhostName);
			if (vhost instanceof VHost)
				out = ((VHost)vhost).getOutputStream();
			if (out == null)
				out = new IFasterByteArrayOutputStream();
		}
		return out;
	}

	public int getContentLength()
	{
		return out == null ? 0 : out.size();
	}

	public int getBodyLength()
	{
		return getContentLength();
	}

	public ByteBuffer getBody()
	{
		// Returns an empty buffer when no stream was ever made.
		return ByteBuffer.wrap(out == null ? new byte[0] : out.toByteArray());
	}

	public List<ByteBuffer> getBodyList()
	{
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		// An empty body gives an empty list, so the encoder adds no body part.
		if (getContentLength() > 0)
			list.add(getBody());
		return list;
	}

	public void clearBody()
	{
		if (out != null)
			out.reset();
	}

	public void initHeadersHTTP()
	{
		httpHeaders = true;
	}

	public boolean isHeadersHTTP()
	{
		return httpHeaders;
	}

	public boolean isResponseValid()
	{
		// True in HTTP header mode even with an empty body; otherwise true only when the body has
		// bytes.
		return httpHeaders || getContentLength() > 0;
	}

	public Map<String, String> getHeaders() { return headers; }
	public void setHeader(String name, String value) { headers.put(name, value); }
	public void removeHeader(String name) { headers.remove(name); }

	public int getHeaderSize()
	{
		// Builds the whole header just to measure it, so the result follows the current headers
		// and body length.
		return RtmpResponseEncoder.outputHeader(this, null);
	}

	public int getResponseCode() { return responseCode; }
	public void setResponseCode(int responseCode) { this.responseCode = responseCode; }
	public String getProtocolStr() { return protocolStr; }
	public void setProtocolStr(String protocolStr) { this.protocolStr = protocolStr; }
	public int getClientId() { return clientId; }
	public void setClientId(int clientId) { this.clientId = clientId; }
	public boolean isDidClose() { return didClose; }
	public void setDidClose(boolean didClose) { this.didClose = didClose; }
	public boolean isImmediateIdle() { return immediateIdle; }
	public void setImmediateIdle(boolean immediateIdle) { this.immediateIdle = immediateIdle; }

	public void addResponseListener(IResponseListener listener)
	{
		responseListeners.add(listener);
	}

	public void notifyResponseStart()
	{
		// Iterates over a copy, so a listener may add listeners during the callback without
		// breaking the loop.
		for (IResponseListener listener : new ArrayList<IResponseListener>(responseListeners))
			listener.onResponseWriteStart(this);
	}

	public void notifyResponseStop()
	{
		for (IResponseListener listener : new ArrayList<IResponseListener>(responseListeners))
			listener.onResponseWriteStop(this);
	}
}
