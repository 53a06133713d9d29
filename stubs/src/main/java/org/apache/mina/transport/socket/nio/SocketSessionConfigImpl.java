// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.net.Socket;

public class SocketSessionConfigImpl implements SocketSessionConfig
{
	private boolean reuseAddress = true;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;
	private boolean keepAlive = false;
	private boolean oobInline = false;
	private int soLinger = -1;
	private boolean tcpNoDelay = false;

	public boolean isReuseAddress() { return reuseAddress; }
	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public int getReceiveBufferSize() { return receiveBufferSize; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }
	public int getSendBufferSize() { return sendBufferSize; }
	public void setSendBufferSize(int sendBufferSize) { this.sendBufferSize = sendBufferSize; }
	public int getTrafficClass() { return trafficClass; }
	public void setTrafficClass(int trafficClass) { this.trafficClass = trafficClass; }
	public boolean isKeepAlive() { return keepAlive; }
	public void setKeepAlive(boolean keepAlive) { this.keepAlive = keepAlive; }
	public boolean isOobInline() { return oobInline; }
	public void setOobInline(boolean oobInline) { this.oobInline = oobInline; }
	public int getSoLinger() { return soLinger; }
	public void setSoLinger(int soLinger) { this.soLinger = soLinger; }
	public boolean isTcpNoDelay() { return tcpNoDelay; }
	public void setTcpNoDelay(boolean tcpNoDelay) { this.tcpNoDelay = tcpNoDelay; }

	static SocketSessionConfigImpl copy(SocketSessionConfig c)
	{
		SocketSessionConfigImpl s = new SocketSessionConfigImpl();
		if (c != null)
		{
			s.reuseAddress = c.isReuseAddress();
			s.receiveBufferSize = c.getReceiveBufferSize();
			s.sendBufferSize = c.getSendBufferSize();
			s.trafficClass = c.getTrafficClass();
			s.keepAlive = c.isKeepAlive();
			s.oobInline = c.isOobInline();
			s.soLinger = c.getSoLinger();
			s.tcpNoDelay = c.isTcpNoDelay();
		}
		return s;
	}

	/**
	 * Options reach the socket only through this call, made once when a session is built. Changing
	 * a field on a live session's config afterwards leaves the socket as it was, unlike MINA,
	 * whose session config writes each option straight to the socket.
	 */
	void apply(Socket socket) throws java.io.IOException
	{
		socket.setTcpNoDelay(tcpNoDelay);
		socket.setKeepAlive(keepAlive);
		socket.setOOBInline(oobInline);
		socket.setSoLinger(soLinger >= 0, Math.max(soLinger, 0));
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			socket.setTrafficClass(trafficClass);
	}
}
