// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

// TCP socket options (sizes/linger below 0: system default)
public interface SocketSessionConfig extends IoSessionConfig
{
	boolean isReuseAddress();
	void setReuseAddress(boolean reuseAddress);
	int getReceiveBufferSize();
	void setReceiveBufferSize(int receiveBufferSize);
	int getSendBufferSize();
	void setSendBufferSize(int sendBufferSize);
	int getTrafficClass();
	void setTrafficClass(int trafficClass);
	boolean isKeepAlive();
	void setKeepAlive(boolean keepAlive);
	boolean isOobInline();
	void setOobInline(boolean oobInline);
	int getSoLinger();
	void setSoLinger(int soLinger);
	boolean isTcpNoDelay();
	void setTcpNoDelay(boolean tcpNoDelay);
}
