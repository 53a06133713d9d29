// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import org.apache.mina.common.IoSessionConfig;

// UDP socket options (sizes below 0: system default)
public interface DatagramSessionConfig extends IoSessionConfig
{
	boolean isBroadcast();
	void setBroadcast(boolean broadcast);
	boolean isReuseAddress();
	void setReuseAddress(boolean reuseAddress);
	int getReceiveBufferSize();
	void setReceiveBufferSize(int receiveBufferSize);
	int getSendBufferSize();
	void setSendBufferSize(int sendBufferSize);
	int getTrafficClass();
	void setTrafficClass(int trafficClass);
}
