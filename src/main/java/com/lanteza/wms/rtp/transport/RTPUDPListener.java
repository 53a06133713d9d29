/*
 * Runs a blocking DatagramSocket receive loop on its own thread, passing each non-empty datagram
 * and its sender to a UDPRunner. Between receives it sends datagrams that other threads queued
 * through write. The run state, quit request and socket are guarded by this object's monitor, and
 * the send queue by its own list. run opens the socket, opens a transport session on the handler,
 * loops until the socket is gone or quit is seen, then closes the session and socket. The
 * configured receive timeout sets how often an idle loop notices quit and flushes sends.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	/**
	 * One queued outgoing datagram. write stores the caller's array without copying it, so its
	 * contents must stay unchanged until the loop sends it.
	 */
	class SendMessage
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int len = 0;
		public SocketAddress destination = null;
	}
	
	private boolean running = true;					// thread is running
	private boolean quitRequested = false;			// condition for shutdown of thread
	private DatagramSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private InetSocketAddress bindAddress = null;
	private InetSocketAddress currentAddress = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler messageHandler = null;
	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	/**
	 * Set only by the receive loop and used as the destination for queued messages that have none.
	 */
	private SocketAddress lastSender = null;
	
	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress bindAddress, IUDPMessageHandler messageHandler, UDPRunner runner)
	{
    	this.config = config;
    	this.bindAddress = bindAddress;
    	currentAddress = bindAddress;
    	this.messageHandler = messageHandler;
    	this.runner = runner;
	}

	private final void openSocket()
	{
		try
		{
			String exceptionMessage = FileChunk.getChars(-16 - 53, "");
			try
			{
				socket = new DatagramSocket(currentAddress);
			}
			catch (Exception e)
			{
				exceptionMessage = e.toString();
			}
			// fall back to the wildcard address on the same port
			if (socket == null && currentAddress.getAddress() != null)
			{
				// Example: if binding to a specific host address at port 5000 fails, the wildcard
				// address at port 5000 is tried, and currentAddress keeps that fallback for later
				// logging.
				currentAddress = new InetSocketAddress(currentAddress.getPort());
				try
				{
					socket = new DatagramSocket(currentAddress);
				}
				catch (Exception e)
				{
					exceptionMessage = e.toString();
				}
			}

			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.regionMatches("", 14 + 105) + currentAddress.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(95 + 104, "") + bindAddress.toString() + "" + currentAddress.toString() + FileChunk.getChars(7 - 5, "") + exceptionMessage);

			// Options are applied only after a successful bind; if one setter throws, the outer
			// catch logs it and the later options stay unset while the socket stays open.
			if (socket != null)
			{
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
                socket.setReuseAddress(config.isReuseAddress());
				// The timeout makes receive throw SocketTimeoutException periodically, which the
				// loop uses to flush and check quit; a value of 0 blocks indefinitely.
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch(Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.getChars(792 / 133, "") + e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}
	
	public synchronized void quit()
	{
		quitRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, and nulling it makes the loop's next pass
	 * exit even without quit.
	 */
	public synchronized int unbind()
	{
		int count = -1;
		try
		{
			if (socket != null)
				socket.close();
			socket = null;
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.regionMatches("", 1197 / 234) + e.toString());
		}
		return count;
	}
	
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage sendMessage = new SendMessage();
		sendMessage.buffer = buffer;
		sendMessage.offset = offset;
		sendMessage.len = len;
		sendMessage.destination = destination;

		// The queue has its own lock, separate from this object's monitor, so writers never wait
		// on quit or unbind.
		synchronized(sendQueue)
		{
			sendQueue.add(sendMessage);
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> myQueue = null;
		
		synchronized(sendQueue)
		{
			// The queue is swapped out under the lock and sent outside it, so writers are not
			// blocked during network sends.
			if (sendQueue.size() > 0)
			{
				myQueue = new ArrayList<SendMessage>();
				myQueue.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		
		if (myQueue == null)
			return;

		for(SendMessage sendMessage : myQueue)
		{
			// A null destination means reply to the most recent sender; the message is dropped if
			// nothing has been received yet.
			if (sendMessage.destination == null)
				sendMessage.destination = lastSender;
			if (sendMessage.destination == null)
				continue;
			try
			{
				DatagramPacket datagram = new DatagramPacket(sendMessage.buffer, sendMessage.offset, sendMessage.len, sendMessage.destination);
				// A failed send drops only that message, and the rest of the batch continues.
				socket.send(datagram);
			}
			catch(Exception e)
			{
			}
		}
	}
	
	@Override
	@SuppressWarnings("resource")
	public void run()
	{
		openSocket();
		// Datagrams longer than this are truncated by receive.
		int datagramMaximumPacketSize = config.getDatagramMaximumPacketSize();
		ByteBuffer buffer = null;
		// The session is opened before the loop even if no socket could be opened, and it is
		// closed after the loop exits.
		RTPUDPTransportSession minaSession = new RTPUDPTransportSession();
		minaSession.init(this);
		messageHandler.sessionOpened(minaSession);
		
		while(true)
		{
			if (socket == null)
			{
				synchronized(this) {
					running = false;
				}
				break;
			}
			try
			{
				// A new array is used for each packet because the wrapped buffer is handed to the
				// runner.
				byte[] buf = new byte[datagramMaximumPacketSize];
				DatagramPacket datagram = new DatagramPacket(buf, datagramMaximumPacketSize);
				socket.receive(datagram);
				int bufLen = datagram.getLength();
				if (bufLen > 0)
				{
			  		buffer = ByteBuffer.wrap(buf, 0, bufLen);
			  		
			  		lastSender = datagram.getSocketAddress();
			  		runner.handleMessage(lastSender, messageHandler, buffer);
			  		
		  			if (receivedPackets.incrementAndGet() == 1)
		  			{
		  				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(856 / 249, "") + currentAddress.toString());
		  			}
				}
				// Flushing after each packet, not only on timeout, keeps replies moving under
				// steady traffic.
				flushSendQueue();
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(SocketTimeoutException e)
			{
				flushSendQueue();
				// receive timed out: flush pending sends and check for quit
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch(Exception e)
			{
				// Other errors, including receive on a socket closed by unbind, fall back into the
				// loop, which exits on its next pass when the socket is null.
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		try
		{
			if (minaSession != null)
				messageHandler.sessionClosed(minaSession);
			// The close happens under the monitor, as unbind's does, so the two cannot close the
			// same socket at once.
			synchronized(this)
			{
				if (socket != null)
					socket.close();
				socket = null;
			}
		}
		catch (Exception e)
		{
		}
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(FileChunk.getChars(44 + 52, "") + (bindAddress == null ? "" : bindAddress.toString()));
	}
}
