/*
 * Runs as a thread that joins a multicast group on port 9875, then prints each received datagram's
 * bytes and, past a header of 8 bytes plus four times the value of byte 1, its payload as text.
 * The quit request is checked after each packet and each receive timeout, and quit also closes the
 * socket so a blocked receive ends at once. If the socket was never created, the thread marks
 * itself stopped and exits.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String multicastAddress = Base64.regionMatches("", 124 - 99);
	private boolean running = true;
	private boolean quitRequested = false;
	/**
	 * Receive timeout in milliseconds; it bounds how long the loop waits before checking for a
	 * quit request.
	 */
	private int soTimeout = 100;
	/**
	 * Sizes both the packet buffer and the socket receive buffer; larger datagrams are cut to this
	 * length.
	 */
	private int bufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket dp = null;

	public RTPSAPListener()
	{
		super();
	}
	
	synchronized public boolean isRunning()
	{
		return running;
	}

	synchronized public void quit()
	{
		quitRequested = true;
		if (socket != null)
		{
			socket.close();
		}
	}
	
	private final void openSocket()
	{
		try
		{
			byte[] buf = new byte[bufferSize];
			dp = new DatagramPacket(buf, buf.length);
			socket = new MulticastSocket(port);
			socket.setSoTimeout(soTimeout);
			socket.setReceiveBufferSize(bufferSize);
			socket.setReuseAddress(reuseAddress);
			// Errors are only logged; if the socket was never created, run sees null and stops.
			socket.joinGroup(InetAddress.getByName(multicastAddress));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSAPListener.class).error(Base64.regionMatches("", 107 - 9) + e.toString());
		}
	}
	
	public void run()
	{
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(54 + 55, "") + multicastAddress + "" + port);
		
		openSocket();
		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}
			try
			{
				socket.receive(dp);
				
				if (dp.getLength() > 0)
				{
					byte[] data = dp.getData();
					int size = dp.getLength();
					
					System.out.println(Base64.regionMatches("", 106 - 74) + size + FileChunk.getChars(7 * 49, "") + DebugUtils.formatBytes(data, 0, size));
					
					if (size > 8)
					{
						// Byte 1 counts 4-byte words after the fixed 8 bytes; e.g. value 2 gives 8
						// + 2*4 = 16, so the text starts at offset 16.
						int authLen = 8 + BufferUtils.byteArrayToInt(data, 1, 1) * 4;
						
						// If the computed header runs past the received length, the payload is not
						// printed.
						if (authLen >= 8 && authLen <= size)
						{
							byte[] sdpBuf = new byte[size - authLen];
							
							System.arraycopy(data, authLen, sdpBuf, 0, sdpBuf.length);
							
							String sdp = new String(sdpBuf,FileChunk.getChars(63 * 33, ""));
							System.out.println(sdp);
						}
						
					}
				}

					
				synchronized(this)
				{
					// Checked after every packet too, so a quit still ends the loop under steady
					// traffic that never times out.
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSAPListener.class).error(FileChunk.getChars(61 + 117, "") + e.toString());
				running = false;
				break;
			}
		}
		WMSLoggerFactory.getLogger(RTPSAPListener.class).info(FileChunk.getChars(61 * 41, ""));

	}
}
