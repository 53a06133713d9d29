/*
 * Binds one UDP endpoint of an RTP track through the stream's UDP transport. It acts as that
 * transport's message handler: incoming datagrams are passed as raw bytes to the registered
 * IRTPMessageHandler, and outgoing packets are written through the transport session. bind reads
 * the track's stream and virtual host, so setTrack must come first. The transport then calls
 * sessionOpened and sessionClosed, which set or clear the session that sendResponse needs. On its
 * first call with an open session, sendResponse decides whether packets go out over UDP or are
 * left to interleaved delivery, and keeps that choice in interleaveState.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	/**
	 * Must be set before getUDPTransport, bind or sendResponse are called, since each of them
	 * dereferences it.
	 */
	private RTPTrack track = null;

	private String inIpAddress = Base64.regionMatches("", 27 * 31);
	private String outIpAddress = Base64.regionMatches("", -30 - 8);

	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Passed to the transport on each bind, so setTTL only takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;

	/**
	 * Non-null while bound. unbind clears it in a finally block, so even a failed transport unbind
	 * leaves the port marked unbound.
	 */
	private InetSocketAddress boundAddress = null;
	
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	
	/**
	 * 0 means not yet decided, 1 means interleaved only so UDP writes are skipped, and -1 means
	 * UDP. It is decided once, on the first sendResponse that finds an open session.
	 */
	private int interleaveState = 0;
	private boolean blockUDPOut = false;
	
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		
		// Both multicast flags are derived once here from the constructor addresses and are not
		// recomputed later.
		inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	/**
	 * The multicast flag picks which of the stream's transports is used. A null track raises an
	 * exception here.
	 */
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}
	
	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}
	
	public void bind(int mode)
	{
		try
		{
			// Rebinding releases the previous address first, so a port holds at most one binding.
			if (boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			
			udpTransport.setRTPContext(vhost.getRTPContext());
			
			udpTransport.setTimeToLive(ttl);
			// The interface is read from the application's RTP properties. If the lookup throws, a
			// warning is logged and null is passed on.
			InetAddress multicastInterfaceAddress = null;
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastNifAddress = appInstance.getRTPProperties().getPropertyStr(Base64.regionMatches("", 505 / 87), null);
					if (multicastNifAddress != null)
					{
						multicastInterfaceAddress = InetAddress.getByName(multicastNifAddress);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.getChars(24 + 92, "") + e.toString());
			}
			udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);
				
			RTPUDPDatagramConfig udpDatagramConfig = null;
			
			// mode 1 uses the incoming datagram config, every other mode the outgoing one
			if(mode==1)
				udpDatagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpDatagramConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
			// Refreshed from the stream on every bind. Without a stream, the previous value is
			// kept.
			if(rtpStream!=null)
				blockUDPOut = rtpStream.isBlockUDPOut();

			// The transport is given this object as its message handler. Any exception in bind is
			// logged, and boundAddress stays null.
			boundAddress = udpTransport.bind(udpDatagramConfig, this, inIpAddress,inPort,outIpAddress,outPort,mode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(23 * 49, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (boundAddress != null)
				getUDPTransport().unbind(boundAddress);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.regionMatches("", 1 + 12) + e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	public void sendMessage(byte[] bytes, int offset, int length)
	{
		try
		{
			if(outgoingConnection!=null)
				outgoingConnection.sendMessage(bytes, offset, length);
		}
		catch (Exception e)
		{
		}
	}
	
	public void sendResponse(byte[] data)
	{
		sendResponse(data, 0, data.length, null);
	}
	
	public void sendResponse(byte[] data, int offset, int length)
	{
		sendResponse(data, offset, length, null);
	}
	
	/**
	 * The whole method holds the same lock as sessionOpened and sessionClosed, so the session
	 * cannot be cleared in the middle of a write.
	 */
	public void sendResponse(byte[] data, int offset, int length, SocketAddress address)
	{
		synchronized(this)
		{
			if(session==null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.getChars(1020 / 189, ""));
				return;
			}

			if(interleaveState>=0)
			{	
				if(interleaveState==0)
				{
					// check if we are configured for interleaved only
					RTPStream rtpStream = track.getRTPStream();
					// Example: a play-mode stream with forced RTSP interleaving sets the state to
					// 1. Every later call then returns before writing anything.
					if(rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
					{
						interleaveState = 1;
					}
					else
					{
						interleaveState = -1;
						
						// if we've blocked UDP and haven't forced interleaved, log it
						if(blockUDPOut)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches("", 693 / 160));
						}
					}
				}

				// interleaved only: nothing is sent over UDP
				if(interleaveState>0)
					return;
			}
		
			try
			{
				//check if udp transmission is blocked
				if(!blockUDPOut || interleaveState>=0)
					session.write(data, offset, length, address);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(31 * 19, "") + e.toString());
			}
		}
	}
	
	/**
	 * Stores the session. If the stream has a positive managed delivery delay and count, and the
	 * session is MINA-based, both values are copied onto the underlying MINA session as
	 * attributes.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;

		if(track!=null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if(rtpStream!=null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if(udpManagedDeliveryDelay>0 && udpManagedDeliveryCount>0)
				{
					if(session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if(appInstance!=null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.regionMatches("", 18 + 42) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.regionMatches("", 49 + 8) + udpManagedDeliveryCount + Base64.regionMatches("", 94 - 5) + udpManagedDeliveryDelay);
							RTPUDPTransportMinaSession rtpUDPTransportMinaSession = (RTPUDPTransportMinaSession)session;
							rtpUDPTransportMinaSession.session.setAttribute(FileChunk.getChars(125 - 66, ""), new Integer(udpManagedDeliveryDelay));
							rtpUDPTransportMinaSession.session.setAttribute(Base64.regionMatches("", -6 - -36),new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	/**
	 * With the session cleared, sendResponse logs a debug message and returns without writing.
	 */
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * Expects a MINA ByteBuffer. Bytes from index 0 up to limit() of its backing array are handed
	 * over, and position is not used. A wrong message type is caught and logged.
	 */
	public void handleMessage(SocketAddress address, Object message)
	{
		try
		{
			ByteBuffer byteBuffer = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] byteArray = byteBuffer.array();
				handler.handleMessage(address, byteArray, 0, byteBuffer.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.regionMatches("", 19 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
