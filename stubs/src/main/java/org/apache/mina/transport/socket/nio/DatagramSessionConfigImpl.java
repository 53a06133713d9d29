// Stand-in for the MINA 1.x API the server calls (own code on java.nio, not MINA).
package org.apache.mina.transport.socket.nio;

import java.io.IOException;
import java.net.DatagramSocket;

public class DatagramSessionConfigImpl implements DatagramSessionConfig
{
	/**
	 * No setter for this exists in this stub, so broadcast is always off; MINA's
	 * DatagramSessionConfig also has setBroadcast to turn it on.
	 */
	private boolean broadcast = false;
	private boolean reuseAddress = false;
	private int receiveBufferSize = -1;
	private int sendBufferSize = -1;
	private int trafficClass = 0;

	public void setReuseAddress(boolean reuseAddress) { this.reuseAddress = reuseAddress; }
	public void setReceiveBufferSize(int receiveBufferSize) { this.receiveBufferSize = receiveBufferSize; }
	public void setSendBufferSize(int sendBufferSize) { this.sendBufferSize = sendBufferSize; }
	public void setTrafficClass(int trafficClass) { this.trafficClass = trafficClass; }

	// before bind
	void apply(DatagramSocket socket) throws IOException
	{
		socket.setBroadcast(broadcast);
		socket.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			socket.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			socket.setSendBufferSize(sendBufferSize);
		if (trafficClass > 0)
			socket.setTrafficClass(trafficClass);
	}
}
