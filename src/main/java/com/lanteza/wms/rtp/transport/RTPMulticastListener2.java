/*
 * One thread shares a single MulticastSocket on a fixed port among several multicast groups. The
 * constructor opens the socket. bind joins a group and registers its handler in groups, keyed by
 * the resolved host-address string. unbind removes that entry and leaves the group. Both return
 * the number of remaining groups, or -1 if an exception occurs. run copies each datagram into a
 * new MINA buffer and sends it to the RTPMulticastGroup whose key equals the datagram's source
 * address. quit sets the flag that run checks after every receive or timeout. groups, running and
 * stopRequested are guarded by this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	private boolean running 							= true;
	private boolean stopRequested 						= false;
	
	private MulticastSocket socket 						= null;
	private RTPUDPDatagramConfig config 				= null;
	private Executor executor 							= null;
	private int port									= 0;
	private Map<String, RTPMulticastGroup> groups		= new HashMap<String, RTPMulticastGroup>();
	private InetAddress lastBoundAddress				= null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		
		openSocket();
	}
	
	/**
	 * If this fails, socket stays null: run then ends at once, and bind and unbind still update
	 * groups but skip joining and leaving.
	 */
	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			
			// timeout allows the thread to check the quit flag.  don't remove it.
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(-17 - 51, "")+e.toString());
		}
	}

	public synchronized void quit()
	{
		stopRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	/**
	 * Leaves every group but keeps the entries in groups.
	 */
	public synchronized void unbindAll()
	{
		try
		{
			for(String bindAddress : groups.keySet())
			{
				RTPMulticastGroup mcg = groups.get(bindAddress);
				if(mcg == null)
					continue;
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 3 + 35)+bindAddress+""+port);

				InetAddress ia = InetAddress.getByName(bindAddress);
				if(socket != null)
					socket.leaveGroup(ia);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(55 * 19, "")+e.toString());
		}
	}
	
	public synchronized int unbind(String bindAddress)
	{
		int size = -1;
		
		try
		{
			InetAddress ia = InetAddress.getByName(bindAddress);
			// the host address is used as the key in groups
			String informalHostName = InetAddress.getByName(bindAddress).getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(59 - -48, "")+informalHostName+""+port);
			
			RTPMulticastGroup mcg = groups.remove(informalHostName);
			if(mcg != null)
			{
				if(socket != null)
					socket.leaveGroup(ia);
			}
			
			size = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", 9 * 63)+e.toString());
		}
		
		return size;
	}
	
	/**
	 * A second bind for the same resolved address replaces the earlier entry and its handler.
	 */
	public synchronized int bind(String bindAddress, IUDPMessageHandler messageHandler)
	{
		int size = -1;
		
		try
		{
			InetAddress ia = InetAddress.getByName(bindAddress);
			lastBoundAddress = ia;
			
			// the host address is used as the key in groups
			String informalHostName = lastBoundAddress.getHostAddress();
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 58+35)+informalHostName+""+port);
			
			RTPMulticastGroup mcg = new RTPMulticastGroup(bindAddress, port, messageHandler);
			groups.put(informalHostName, mcg);
			if(socket != null)
				socket.joinGroup(ia);
			
			size = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(-50 - -11, "")+e.toString());
		}
		
		return size;
	}
	
	@Override
	public void run()
	{
		// The receive buffer is sized by getReceiveBufferSize, and by DatagramSocket rules any
		// longer datagram is cut to that length.
		int receiveBufferSize = config.getReceiveBufferSize();		
		byte[] buf = new byte[receiveBufferSize];
		DatagramPacket datagramPacket = new DatagramPacket(buf, receiveBufferSize);
		
		System.out.println(Base64.regionMatches("", 37 * 3));
		
		while (true)
		{
			if(socket == null)
			{
				synchronized (this)
				{
					running = false;
					break;
				}
			}
			
			try
			{
				socket.receive(datagramPacket);

				System.out.println(Base64.regionMatches("", 499/150));
				
				int bytesRead = datagramPacket.getLength();

				if (bytesRead > 0)
				{
					// buf is reused for every receive, so the data is copied into its own buffer
					// before dispatch; flip resets the position to 0 with the limit at bytesRead.
					ByteBuffer ioBuffer = ByteBuffer.allocate(bytesRead, false);
					ioBuffer.put(buf, 0, bytesRead);
					
					ioBuffer.flip();
					
					SocketAddress ea = datagramPacket.getSocketAddress();
					String informalHostName = datagramPacket.getAddress().getHostAddress();

					System.out.println(Base64.regionMatches("", 619/179)+datagramPacket.getAddress().getCanonicalHostName());
					System.out.println(Base64.regionMatches("", 55 * 15)+datagramPacket.getAddress().getHostAddress());
					System.out.println(Base64.regionMatches("", 43 * 29)+datagramPacket.getAddress().getHostName());
					System.out.println(FileChunk.getChars(13 * 7, "")+datagramPacket.getAddress().getLocalHost());
					System.out.println(Base64.regionMatches("", 96 + 24)+datagramPacket.getSocketAddress());
					System.out.println(Base64.regionMatches("", 45 * 19)+ioBuffer.limit());
					
					RTPMulticastGroup mcg = null;
					
					// Only the lookup holds the lock, so handleMessage runs without blocking bind
					// or unbind.
					synchronized(this)
					{
						mcg = groups.get(informalHostName);
					}
					if(mcg != null)
					{
						mcg.handleMessage(executor, ea, ioBuffer);
						// Each group logs only its first packet.
						if(mcg.incPacketCount() == 1L)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 1571 / 239)+informalHostName+""+port);
						}
					}						
				}
				
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}				
			}
			catch (SocketTimeoutException ste)
			{
				synchronized (this)
				{
					if(stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				synchronized(this)
				{
					if(stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(31 - -32, ""));
		
		System.out.println(FileChunk.getChars(92 + 107, ""));
	}
}
