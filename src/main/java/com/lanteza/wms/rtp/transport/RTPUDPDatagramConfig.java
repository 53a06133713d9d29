/*
 * Plain holder for datagram socket settings. configureSessionConfig pushes the reuse, buffer and
 * traffic class values into a MINA session config. The multicast fields and the maximum packet
 * size are only read through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// Socket settings of the RTP datagram sockets (vhost config), multicastTimeout is the receive timeout in milliseconds
public class RTPUDPDatagramConfig
{
	/**
	 * When true, several sockets may bind the same address and port (SO_REUSEADDR).
	 */
	private boolean reuseAddress = true;
	private boolean multicastBindToAddress = false;
	/**
	 * Kept as text, and null until it is set.
	 */
	private String multicastInterfaceAddress = null;
	/**
	 * Socket buffer sizes in bytes, 64 KiB by default.
	 */
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	/**
	 * IP type-of-service value, where 0 leaves the default.
	 */
	private int trafficClass = 0;
	private int multicastTimeout = 50;
	private int datagramMaximumPacketSize = 4096;

	/**
	 * Copies the current values once, so changing this object afterwards does not update a config
	 * that was already filled.
	 */
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		sessionConfig.setReuseAddress(reuseAddress);
		sessionConfig.setReceiveBufferSize(receiveBufferSize);
		sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}
}
