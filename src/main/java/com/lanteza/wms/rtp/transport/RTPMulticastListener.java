/*
 * A thread that joins one multicast group and then either receives datagrams or sends queued ones.
 * Call bind before start, because run uses the stored config, handler, address, port and mode. run
 * joins the group, opens an RTPMulticastTransportSession with the handler, and loops. In send mode
 * (bindMode 2) it drains messages queued by write. In any other mode it passes each datagram
 * through UDPRunner to the handler and flushes queued sends between receives. unbind sets
 * stopRequested, which each loop checks after a wake-up, a receive or a timeout, before it closes
 * the session and the socket. pendingMessages is guarded by its own monitor, and running and
 * stopRequested by this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	private boolean running 							= true;
	private boolean stopRequested 						= false;
	
	private MulticastSocket socket 						= null;
	private RTPUDPDatagramConfig config 				= null;
	private IUDPMessageHandler messageHandler			= null;
	private String address								= null;
	private int port									= 0;
	private AtomicLong receivedPacketCount				= new AtomicLong();
	private AtomicLong sentPacketCount					= new AtomicLong();
	private int timeToLive								= 63;
	private List<SendMessage> pendingMessages 			= new ArrayList<SendMessage>();
	private UDPRunner udpRunner 						= new UDPRunner();
	private int bindMode								= 1;		// 1=receive only, 2=send only
	private InetAddress groupInetAddress				= null;
	private InetAddress interfaceAddress				= null;
	private String loggingContextStr					= "";

	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
		return receivedPacketCount.get();
	}
	
	public long getSentPacketCount()
	{
		return sentPacketCount.get();
	}
	
	/**
	 * stopRequested is set in finally, so the thread stops even if leaveGroup throws. It notices
	 * within one socket timeout in receive mode, or one 1000 ms wait in send mode, because nothing
	 * here notifies pendingMessages.
	 */
	public synchronized void unbind()
	{
		try
		{
			if(socket != null)
			{
				InetAddress ia = InetAddress.getByName(address);
				socket.leaveGroup(ia);
			}

			long recvCount = receivedPacketCount.get();
			long sentCount = sentPacketCount.get();			
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 58-53)+loggingContextStr+Base64.regionMatches("", 49 - -60)+address+""+port+FileChunk.getChars(63 * 35, "")+sentCount+Base64.regionMatches("", 94 + 111)+recvCount);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", -59 - -30)+e.toString());
		}
		finally
		{
			stopRequested = true;
		}
	}

	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	/**
	 * Only stores its arguments; the socket is created and the group joined later, in run.
	 */
	public synchronized void bind(RTPUDPDatagramConfig config, Executor executor, IUDPMessageHandler messageHandler, String address, int port, int bindMode)
	{
		try
		{
			this.config = config;
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.bindMode = bindMode;
			udpRunner.setExecutor(executor);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(17 * 61, "")+e.toString());
		}
	}

	/**
	 * Socket creation: send mode uses a socket on an ephemeral port. Other modes first try binding
	 * to the group address and port when config asks for it, and otherwise bind to the port alone.
	 * Creation failures are swallowed. If every attempt fails, the next call on socket throws, the
	 * exception is logged, and socket stays null, so run skips both loops.
	 */
	private final void joinMulticastGroup()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(84 + 17, "")+loggingContextStr+FileChunk.getChars(-25 - 2, "")+address+""+port);
			
			groupInetAddress = InetAddress.getByName(address);
			socket = null;
			if(bindMode == 2)
			{
				if(socket == null)
				{
					try
					{
						socket = new MulticastSocket();
					}
					catch (Exception e1) {}
				}
			}
			else
			{
				if(config.isMulticastBindToAddress() && socket == null)
				{
					try
					{
						socket = new MulticastSocket(new InetSocketAddress(groupInetAddress, port));
					}
					catch (Exception e1) {}
				}

				if(socket == null)
				{
					try
					{
						socket = new MulticastSocket(port);
					}
					catch (Exception e1) {}
				}
			}
			
			socket.setTrafficClass(config.getTrafficClass());
			socket.setReceiveBufferSize(config.getReceiveBufferSize());
			socket.setReuseAddress(config.isReuseAddress());
			// timeout allows the thread to check the quit flag.  don't remove it.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(timeToLive);
			
			// interfaceAddress only takes effect if it is set before the thread starts.
			if(interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(64 + 3, "")+interfaceAddress.toString());
				socket.setInterface(interfaceAddress);					
			}

			// With a configured interface address, the group is joined on that NetworkInterface
			// through the SocketAddress form of joinGroup; otherwise the default interface is
			// used.
			String multicaseInterfaceAddr = config.getMulticastInterfaceAddress();					
			if(multicaseInterfaceAddr != null)
			{
				NetworkInterface mcIF = NetworkInterface.getByInetAddress(InetAddress.getByName(multicaseInterfaceAddr));
				InetSocketAddress ia = new InetSocketAddress(groupInetAddress, port);
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.getChars(-48-45, "")+ia.toString()+""+mcIF.toString());
				socket.joinGroup(ia, mcIF);					
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.regionMatches("", 23-11)+groupInetAddress.toString());
				socket.joinGroup(groupInetAddress);
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(-45 - 36, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Callable from any thread. The buffer reference is stored, not copied, and the send happens
	 * later on the listener thread. flushPendingMessages addresses every datagram to the group
	 * address and port, not to destination.
	 */
	public void write(byte[] buf, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buf;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;
		
		synchronized(pendingMessages)
		{
			pendingMessages.add(sendMessage);
			pendingMessages.notify();
		}
	}
	
	/**
	 * Takes a snapshot and clears the queue under the lock, so socket sends happen outside it and
	 * do not block writers. The counter is incremented before each send, so it also counts sends
	 * whose exceptions are dropped.
	 */
	private final void flushPendingMessages()
	{
		List<SendMessage> tmpPendingMessages = null;
		
		synchronized(pendingMessages)
		{
			if(pendingMessages.size() > 0)
			{
				tmpPendingMessages = new ArrayList<SendMessage>();
				tmpPendingMessages.addAll(pendingMessages);
				pendingMessages.clear();
			}
		}
		
		if(tmpPendingMessages == null)
			return;
		
		for(SendMessage sendMessage : tmpPendingMessages)
		{
			try
			{
				sentPacketCount.incrementAndGet();
				
				DatagramPacket packet = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, groupInetAddress, this.port);
				socket.send(packet);
			}
			catch (Exception e)
			{

			}
		}
	}
	
	class SendMessage
	{
		public byte [] buffer 				= null;
		public int offset 					= 0;
		public int len						= 0;
		public SocketAddress destination 	= null;
	}	
	
	@Override
	public void run()
	{
		// If joining fails, the session is still opened and closed, but no loop runs because
		// socket is null.
		joinMulticastGroup();
		
		RTPMulticastTransportSession session = new RTPMulticastTransportSession();
		session.init(this);
		
		messageHandler.sessionOpened(session);
		
		if(socket != null)
		{
			if (bindMode == 2)
			{
				while (true)
				{					
					try
					{
						synchronized(pendingMessages)
						{
							if(pendingMessages.size() <= 0)
								pendingMessages.wait(1000);
						}						
					}
					catch (Exception e) {}
					
					flushPendingMessages();

					synchronized (this)
					{
						if (stopRequested)
						{
							running = false;
							break;
						}
					}
				}
			}
			
			// After the send loop breaks, running is false, so this receive loop is skipped in
			// send mode.
			int maxBufferSize = config.getDatagramMaximumPacketSize();
			while (running)
			{
				try
				{
					// ByteBuffer.wrap uses this array directly, so each datagram gets a fresh
					// array and later receives cannot overwrite it while it is still being
					// handled.
					byte[] buffer = new byte[maxBufferSize];
					DatagramPacket packet = new DatagramPacket(buffer, maxBufferSize);

					socket.receive(packet);
					int bytesRead = packet.getLength();

					if (bytesRead > 0)
					{
						ByteBuffer bb = ByteBuffer.wrap(buffer, 0, bytesRead);
						udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, bb);

						// The log fires only for the first datagram received.
						if(receivedPacketCount.incrementAndGet() == 1L)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 5*17)+address+""+port);
						}
					}
					
					flushPendingMessages();
					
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
					flushPendingMessages();
					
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
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}
		
		try
		{
			if(session != null)
			{
				messageHandler.sessionClosed(session);
			}
			
			session = null;
			
			if (socket != null)
			{
				socket.close();
			}
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.regionMatches("", 105 + 108));
	}
	
	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}
}
