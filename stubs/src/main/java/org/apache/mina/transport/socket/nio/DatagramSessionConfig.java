// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

// UDP socket options (sizes below 0: system default)
public interface DatagramSessionConfig extends IoSessionConfig
{
	void setReuseAddress(boolean reuseAddress);
	void setReceiveBufferSize(int receiveBufferSize);
	void setSendBufferSize(int sendBufferSize);
	void setTrafficClass(int trafficClass);
}
