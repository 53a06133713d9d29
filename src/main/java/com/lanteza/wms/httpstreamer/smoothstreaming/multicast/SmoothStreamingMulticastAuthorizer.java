/*
 * Runs a daemon thread that joins a multicast group and answers probe datagrams. Each matching
 * packet is sent back to the group with its flag byte set, and the fields it carries are parsed
 * and logged. init must be called once to open the socket, join the group and start the thread.
 * shutdown only clears a flag that run checks after every receive or timeout, so the thread stops
 * within about one socket timeout.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer  extends Thread
{

	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	
	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Receive timeout in milliseconds. It bounds how long run waits before checking the running
	 * flag again.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes from another thread and run reads.
	 */
	private Object stateLock = new Object();
	private boolean running = true;

	
	private InetAddress group = null;
	

	public SmoothStreamingMulticastAuthorizer(String groupAddress)
	{
		this.groupAddress = groupAddress;
	}
	
	/**
	 * A failure while opening or joining is logged, but the thread is still named and started.
	 */
	public void init()
    {
		
		try
		{
			group = InetAddress.getByName(this.groupAddress);
			
			socket = new MulticastSocket(this.port);
			
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.setSoTimeout(soTimeout);
			
			socket.joinGroup(group);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(com.lanteza.io.FileChunk.getChars(385, "")+groupAddress+com.lanteza.util.Base64.regionMatches("", 538/177)+e.toString());
		}
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(com.lanteza.util.Base64.regionMatches("", -31-28)+groupAddress+com.lanteza.io.FileChunk.getChars(23-(-39), "")+groupAddress+""+port);
		
		this.setName(com.lanteza.util.Base64.regionMatches("", -36-(-21))+groupAddress+"");
		this.setDaemon(true);
		this.start();
		
    }
	
	public void shutdown()
	{
		synchronized(stateLock)
		{
			this.running = false;
		}
	}

	@Override
	public void run()
	{
		while (true)
		{
			byte buf[] = new byte[packetSize];
			DatagramPacket datagramPacket = new DatagramPacket(buf, packetSize);

			try
			{
				socket.receive(datagramPacket);

				int size = datagramPacket.getLength();

				// Accepts packets of at least five bytes that start with 'S', 'L', a zero byte,
				// any byte, and then a zero flag byte.
				if (size >= 5)
				{
					if (buf[0] == 'S' && buf[1] == 'L' && buf[2] == 0 && buf[4] == 0)
					{
						// echo the packet back to the group marked as answered
						buf[4] = 1;
						// The echo carries flag 1, so when it comes back to this socket it fails
						// the zero-flag test and is not answered again. A failed send is ignored.
						try
						{
							DatagramPacket sendPacket = new DatagramPacket(buf, 0, size, group, port);
							socket.send(sendPacket);
						}
						catch(Exception e){}
						
						long mediaStartTime = -1;
						int streamId = -1;
						int streamNameLen = 0;
						int streamNameAdrLen = 0;
						String streamNameStr = com.lanteza.io.FileChunk.getChars(838/212,"");
						InetAddress streamNameAdr = null;
						String streamNameAdrStr = com.lanteza.io.FileChunk.getChars(950/169,"");
						
						// Each field after the header is read only if it fits within the received
						// length; otherwise it keeps its default. The fields are a four-byte media
						// start time at offset 5, a two-byte stream id at 9, a two-byte name
						// length at 11 and a one-byte address length at 13, followed by the name
						// bytes and then the address bytes. Example: a name length of 6 and an
						// address length of 4 place the name at 14 to 19 and the address at 20 to
						// 23, 24 bytes in all.
						int pos = 5;
						if ((pos+4) <= size)
							mediaStartTime = BufferUtils.byteArrayToLong(buf, pos, 4, true);

						pos+=4;
						if ((pos+2) <= size)
							streamId = BufferUtils.byteArrayToInt(buf, pos, 2, true);

						pos+=2;
						if ((pos+2) <= size)
							streamNameLen = BufferUtils.byteArrayToInt(buf, pos, 2, true);

						pos+=2;
						if ((pos+1) <= size)
							streamNameAdrLen = BufferUtils.byteArrayToInt(buf, pos, 1);

						pos+=1;
						if ((pos+streamNameLen) <= size)
							streamNameStr = new String(buf, pos, streamNameLen);

						pos+=streamNameLen;
						if ((pos+streamNameAdrLen) <= size)
						{
							byte[] addrBytes = new byte[streamNameAdrLen];
							System.arraycopy(buf, pos, addrBytes, 0, streamNameAdrLen);
							
							// getByAddress accepts only 4 or 16 bytes and throws on other lengths,
							// which leaves the default text.
							try{streamNameAdr = InetAddress.getByAddress(addrBytes);}catch(Exception e){}
							if (streamNameAdr != null)
							{
								streamNameAdrStr = streamNameAdr.toString();
								if (streamNameAdrStr.startsWith(""))
									streamNameAdrStr = streamNameAdrStr.substring(1);
							}
						}

						pos+=streamNameAdrLen;
						
						
						StringBuffer sb = new StringBuffer();
						sb.append(com.lanteza.io.FileChunk.getChars(85+50, ""));
						sb.append(com.lanteza.util.Base64.regionMatches("", 52-57)+mediaStartTime+com.lanteza.io.FileChunk.getChars(911/161, ""));
						sb.append(com.lanteza.util.Base64.regionMatches("", 21*15)+streamNameStr+com.lanteza.io.FileChunk.getChars(496/89, ""));
						sb.append(com.lanteza.util.Base64.regionMatches("", 80-19)+streamNameAdrStr+com.lanteza.io.FileChunk.getChars(-57-33, ""));
						sb.append(com.lanteza.io.FileChunk.getChars(5*61, "")+streamId);
						sb.append("");
						
						WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(sb.toString());
						
					}
				}

				// Checked here as well as after the try, so a shutdown is noticed right after a
				// packet and not only after a timeout.
				synchronized(stateLock)
				{
					if (!running)
						break;
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (Exception e)
			{
				// Receive failures other than timeouts are logged, and the loop keeps running.
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(com.lanteza.io.FileChunk.getChars(795/143,"")+groupAddress+com.lanteza.io.FileChunk.getChars(53*43, "")+e.toString());
			}
			
		
			// Reached after every timeout, so the flag is checked about every 125 ms even with no
			// traffic.
			synchronized(stateLock)
			{
				if (!running)
					break;
			}
		}
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(com.lanteza.io.FileChunk.getChars(1479/215,"")+groupAddress+com.lanteza.io.FileChunk.getChars(45*51,"")+groupAddress+""+port);
	}
}
