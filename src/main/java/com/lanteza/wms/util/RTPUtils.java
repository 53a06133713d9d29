/*
 * Static helpers for RTP/RTSP streaming. They rewrite a session description's ports and connection
 * rows for a destination, read start and end times from a range header, and start and stop a
 * server-side session that plays a published stream out to an RTP destination. They also write
 * codec configuration packets into a media stream, load depacketizer definitions from an XML file,
 * turn description text into an RTPStream with tracks, and build H.264 decoder configuration
 * records. startRTPPull registers a new RTPSession with the vhost's RTP sessions, sets up and
 * plays the stream's tracks, and stores an idle handler on the session; stopRTPPull needs that
 * same session back to unregister the handler and shut it down. loadConfigFile parses the XML and
 * hands its root to loadDePacketizers, which fills the context's shared depacketizer list.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields and every method is static, so calls share nothing here beyond the context,
 * session, track and stream objects passed in.
 */
public class RTPUtils
{
	/**
	 * Returns the description with each media row's port replaced by the destination's port and a
	 * connection row for the destination inserted right after that media row. Rows are split on a
	 * fixed separator and trimmed, and empty rows are dropped. A null description comes back as
	 * null. On any exception the error is logged and the original text is returned unchanged,
	 * because newSDP starts out as the input.
	 */
	public static String updateSDPDestination(RTPDestination rtpDestination, String strSDPDef)
	{
		String newSDP = strSDPDef;

		try
    	{
    		if(strSDPDef != null)
    		{
    			String sdpList[] = strSDPDef.split(Base64.regionMatches("",1225/195));
    			StringBuffer sdpBuffer = new StringBuffer();
    			String strConnect = null;
    			// Non-audio media rows get the single stream port when the destination is a single
    			// stream, otherwise the video port; audio rows always get the audio port.
    			int rtpport = rtpDestination.isStream()?rtpDestination.getStreamPort():rtpDestination.getVideoPort();
    			int audioport = rtpDestination.getAudioPort();
    			
    			boolean isMulticast = rtpDestination.isMulticast();
    			
    			String sdpRow;
    			boolean include;
    			for(int i=0;i<sdpList.length;i++)
    			{
    				sdpRow = sdpList[i].trim();
    				if(sdpRow.length()>0)
    				{
    					include = true;
    					
    					// Rows with this prefix are left out of the result entirely.
    					if (sdpRow.startsWith(Base64.regionMatches("",19*17)))
    					{
    						include = false;
    					}
    					else if(sdpRow.startsWith(Base64.regionMatches("",4-(-41))))
    					{
    						// Within media rows, only those with this further prefix count as
    						// audio; every other media row is given rtpport and the video host.
    						boolean isSDPAudio = sdpRow.startsWith(FileChunk.getChars(27*5, ""));
    						
    						int newport = isSDPAudio?audioport:rtpport;
    				    	
    				        // The new port replaces the three characters starting at the marker,
    				        // with a space on each side; if the marker is absent the row keeps its
    				        // old port. With port 5004 and the marker at index 8, the row becomes
    				        // its first eight characters, then " 5004 ", then everything from
    				        // index 11 on.
    				        int ndx = sdpRow.indexOf(Base64.regionMatches("",189/51));
            				if(ndx>=0)
            					sdpRow = sdpRow.substring(0,ndx) + " " + newport + " " + sdpRow.substring(ndx+3);

            				// The connection row carries the destination's host type and the audio
            				// or video host, with the TTL appended only for multicast
            				// destinations.
            				if(isSDPAudio)
            					strConnect= FileChunk.getChars(43, "") + rtpDestination.getHostType() + " " + rtpDestination.getAudioHost() + (isMulticast?(""+rtpDestination.getTTL()):"");
            				else
            					strConnect= FileChunk.getChars(1539, "") + rtpDestination.getHostType() + " " + rtpDestination.getVideoHost() + (isMulticast?(""+rtpDestination.getTTL()):"");
    					}   					
    					
    					if(include)
    					{
    						sdpBuffer.append(sdpRow + FileChunk.getChars(114, ""));
    						
    						// A pending connection row is written once, directly after the media
    						// row that produced it, then cleared so that later rows do not repeat
    						// it.
    						if(strConnect!=null)
    						{
    							sdpBuffer.append(strConnect + Base64.regionMatches("",55+75));
    							strConnect = null;
    						}
    					}
    				}
    			}
    			
    			newSDP = sdpBuffer.toString();    			
    		}
    	}
    	catch (Exception e)
    	{
    		// Errors are only logged; the caller still gets the unmodified description back.
    		WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("",47*3) + e.toString());
    	}

    	return newSDP;
	}
	
	/**
	 * Returns {start, end}, with -1 in either slot when that value is missing or cannot be parsed.
	 * A null header returns {-1, -1} silently; a header without the expected prefix logs a warning
	 * and returns the same. The end is read only inside the start branch, so a start with the
	 * excluded prefix leaves both at -1. Parse failures are swallowed per value: a bad start with
	 * a good end of 30 yields {-1, 30}.
	 */
	public static double[] decodeRangeHeader(String strRangeHeader)
	{
		double dRange[] = new double[2];
		dRange[0] = -1;
		dRange[1] = -1;
		
		if(strRangeHeader!=null)
		{
			if(strRangeHeader.startsWith(FileChunk.getChars(102, ""))) 
			{
				// Drops the first four characters of the header before start and end are
				// separated.
				String strRangeTime = strRangeHeader.substring(4).trim();
				int ndx = strRangeTime.indexOf("");
				
				String strStartTime = strRangeTime;
				String strEndTime = null;
				
				if(ndx>=0)
				{
					strEndTime = strRangeTime.substring(ndx+1).trim();
					strStartTime = strRangeTime.substring(0, ndx).trim();
					
					// An end that is blank after trimming counts as absent, leaving dRange[1] at
					// -1.
					if(strEndTime.length()<=0)
						strEndTime = null;
				}
				
				if(!strStartTime.startsWith(Base64.regionMatches("",63*35)))
				{
					try
					{
						dRange[0] =  Double.parseDouble(strStartTime);
					}
					catch (Exception e) {}
					
					if(strEndTime!=null)
					{
						try
						{
							dRange[1] = Double.parseDouble(strEndTime);
						}
						catch (Exception e) {}	
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(1613/231, "") + strRangeHeader);
			}
		}
		return dRange;
	}
	
	
    /**
     * Releases a session made by startRTPPull by first removing its idle handler from the vhost's
     * idle workers and then shutting the session down with a fresh status object. Nothing happens
     * when the session or its application instance is null. Exceptions are logged and printed,
     * never thrown.
     */
    public static void stopRTPPull(RTPPushPublishSession rtpPushPublishSession)
    {
    	try
    	{
    		RTPSession rtpSession =  rtpPushPublishSession.getRTPSession();
    		if(rtpSession!=null)
    		{
            	IApplicationInstance appInstance = rtpSession.getAppInstance();
            	
            	if(appInstance!=null)
            	{ 
                	IVHost vhost = appInstance.getVHost();
    		    	    		    	
                	RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
                	if(idleHandler!=null)
                		vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
                	
	    		    RTPRequestStatus rs = new RTPRequestStatus();
	    	    	if(rtpSession!=null)
	    	    		rtpSession.shutdown(rs);
            	}      		    		
    		}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches("",280/92) + e.toString());
    		e.printStackTrace();
    	}
    }
    
	/**
	 * The single rtpPort becomes the audio port, or the stream port when isSingleStream is set;
	 * the video port is -1.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isSingleStream, 
													String strPublishToHostName, int rtpPort, boolean useTCP)
	{
		return startRTPPull(appInstance, streamName, isSingleStream, strPublishToHostName, rtpPort, -1, useTCP);
	}
	
	/**
	 * Same as the overload above, with TCP wrapping always on.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isSingleStream, 
			String strPublishToHostName, int rtpPort)
	{
		return startRTPPull(appInstance, streamName, isSingleStream, strPublishToHostName, rtpPort, -1, true);
	}

	/**
	 * Takes separate audio and video ports with TCP wrapping on; in single-stream mode only
	 * rtpAudioPort is used, as the stream port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isSingleStream, 
			String strPublishToHostName, int rtpAudioPort, int rtpVideoPort)
	{
		return startRTPPull(appInstance, streamName, isSingleStream, strPublishToHostName, rtpAudioPort, rtpVideoPort, true);
	}

	/**
	 * Packs the arguments into an RTPDestination: one stream port for a single stream, otherwise
	 * separate audio and video ports; useTCP becomes the RTP-wrapped flag.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, boolean isSingleStream, 
												String strPublishToHostName, int rtpAudioPort, int rtpVideoPort, boolean useTCP)
	{
    	RTPDestination rtpDestination = new RTPDestination();
    	rtpDestination.setHost(strPublishToHostName);
    	if(isSingleStream)
    		rtpDestination.setStreamPort(rtpAudioPort);
    	else
    	{
    		rtpDestination.setAudioPort(rtpAudioPort);
    		rtpDestination.setVideoPort(rtpVideoPort);
    	}
    	rtpDestination.setRTPWrapped(useTCP);

		return startRTPPull(appInstance, streamName, rtpDestination);
	}
	
	/**
	 * Creates and registers an RTPSession and builds an RTPStream for the instance's stream. It
	 * then sets up a transport on each track toward the destination, plays the tracks and
	 * registers an idle handler. Returns null only if something throws before the session object
	 * exists. After that point a wrapper holding the session and described SDP is returned even if
	 * later steps failed, so the caller should still pass it to stopRTPPull. Exceptions are logged
	 * and printed, not thrown.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String streamName, RTPDestination rtpDestination)
	{		
		RTPPushPublishSession rtpPushPublishSession = null;
		
		int rtpport = rtpDestination.getStreamPort();
		int rtpAudioPort = rtpDestination.getAudioPort();
		int rtpVideoPort = rtpDestination.getVideoPort();

		String strPublishToHostName = rtpDestination.getHost();
		String rtpAudioHost = rtpDestination.getAudioHost();
		String rtpVideoHost = rtpDestination.getVideoHost();

		// mode is 1 for a single-stream destination and -1 otherwise, and is handed to describe.
		int mode = rtpDestination.isStream()?1:-1;		
		
		boolean useTCP = rtpDestination.isRTPWrapped();
		
		boolean isMulticast = rtpDestination.isMulticast();
		int ttl = rtpDestination.getTTL();
		
		// Host fallback runs general host, then video host, then audio host, and each per-track
		// host then defaults to the result. With only a video host "a" set, all three resolve to
		// "a".
		if(strPublishToHostName==null)
			strPublishToHostName = rtpVideoHost;
		
		if(strPublishToHostName==null)
			strPublishToHostName = rtpAudioHost;

		if(rtpAudioHost==null)
			rtpAudioHost = strPublishToHostName;

		if(rtpVideoHost==null)
			rtpVideoHost = strPublishToHostName;

		RTPSession rtspSession = null;    		    		
    	String sdpData = null;
    	    	
    	try
    	{
	    	IVHost vhost = appInstance.getVHost();
	    	RTPContext rtpContext = vhost.getRTPContext();
	    	RTPSessions rtpSessions = rtpContext.getSessions();
	    	
	    	// The session joins the shared session list before the stream is configured, so it
	    	// stays registered even when a later step throws, until stopRTPPull shuts it down.
	    	String sessionid = rtpSessions.getNextSessionId();
	    	rtspSession = new RTPSession(sessionid);
	    	rtpSessions.addSession(rtspSession);
	    	
	    	// The private stream name is built from the application name, the instance name and
	    	// the stream name as passed in, before its extension is split off below.
	    	String privatestreamname = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	    	RTPStream rtpStream = new RTPStream(rtpContext, privatestreamname);	    	
	    	rtpStream.setRTSP(true);
	    	rtpStream.setMode(1);
	    	rtpStream.setOutHost(strPublishToHostName);    	    	
	    	rtspSession.addRTSPStream(rtpStream);
	    	rtspSession.setAppInstance(appInstance);
	    	rtpStream.setAppName(appInstance.getApplication().getName());
	    	rtpStream.setAppInstanceName(appInstance.getName());
	    	
			// setup stream extension
	        String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches("",-58-(-48)));
			streamName = streamNameExt[0];
			String streamExt = streamNameExt[1];
			
	    	rtpStream.setStreamName(streamName);
	    	rtpStream.setStreamNameLogging(streamName);
	    	rtpStream.setStreamExt(streamExt);
	    	rtpStream.setCheckSSRC(false);
	    	rtpStream.setCheckIpAddr(true);	    	
	    	      	
	    	rtpSessions.notifySessionCreate(appInstance, rtspSession);
	    	
	    	RTPRequestStatus rs = new RTPRequestStatus();
	    	
	    	// The session is flagged as described before describe runs, and the text describe
	    	// returns is what the wrapper carries as its SDP data.
	    	rtspSession.setDescribe(true);
	    	
	    	sdpData = rtpStream.describe(rtspSession, mode, rs);
	    	
	    	// createStream may still fail, so existence is checked again. Without a stream no
	    	// track is set up, nothing plays and no idle handler is registered, yet the session is
	    	// still returned.
	    	if(!rtpStream.streamExists())
	    		rtpStream.createStream(rs);
	    	
	    	if(rtpStream.streamExists())
	    	{
		    	RTPTrack rtpTrack = rtpStream.getStreamTrack();
		    	    	   		
		    	// The transport spec starts with one of two fixed parts, depending on whether the
		    	// stream has a single stream track, followed by a multicast or unicast part. Each
		    	// setup call then appends a port pair made of the port and the next one up, for
		    	// example 5000 and 5001.
		    	String transportSpec = (rtpTrack!=null)?Base64.regionMatches("",127-23):Base64.regionMatches("",47*27);
		    	transportSpec += "";
		    	transportSpec += (isMulticast)?Base64.regionMatches("",5-6):Base64.regionMatches("",33-(-47));
		    	transportSpec += "";
		    	
		    	// A single stream track uses the stream port and the general host. Otherwise the
		    	// video and audio tracks are each set up on their own port and, for multicast,
		    	// their own host; a missing track is skipped.
		    	if(rtpTrack!=null)
		    	{
			    	rtpTrack.setup(rs,transportSpec + Base64.regionMatches("",60+8) + rtpport + "" + (rtpport+1));
			    	rtpTrack.setRTPWrapped(useTCP);
			    	// Multicast output also gets an explicit out host and the same TTL for RTP and
			    	// RTCP.
			    	if(isMulticast)
			    	{
			    		rtpTrack.setOutHost(strPublishToHostName);
			    		rtpTrack.setRTPTTL(ttl);
			    		rtpTrack.setRTCPTTL(ttl);
			    	}
		    	}
		    	else
		    	{
		    		rtpTrack = rtpStream.getVideoTrack();
		    		if(rtpTrack!=null)
		    		{
		    			rtpTrack.setup(rs,transportSpec + Base64.regionMatches("",1168/210) + rtpVideoPort + "" + (rtpVideoPort+1));
		    			rtpTrack.setRTPWrapped(useTCP);
		    			
				    	if(isMulticast)
				    	{
				    		rtpTrack.setOutHost(rtpVideoHost);
				    		rtpTrack.setRTPTTL(ttl);
				    		rtpTrack.setRTCPTTL(ttl);
				    	}			    			
		    		}
		    		
		    		rtpTrack = rtpStream.getAudioTrack();
		    		if(rtpTrack!=null)
		    		{
		    			rtpTrack.setup(rs,transportSpec + Base64.regionMatches("",55*11) + rtpAudioPort + "" + (rtpAudioPort+1));
		    			rtpTrack.setRTPWrapped(useTCP);
		    			
				    	if(isMulticast)
				    	{
				    		rtpTrack.setOutHost(rtpAudioHost);
				    		rtpTrack.setRTPTTL(ttl);
				    		rtpTrack.setRTCPTTL(ttl);
				    	}			    			
		    		}
		    	}

	    		// Every track is played before the stream itself is played.
	    		List<String> tracks = rtpStream.getTrackNames();
	    		for(String trackName:tracks)
	    			rtpStream.getTrack(trackName).play(rs,false);
	    		
		    	rtpStream.play(rs);
		    	   	
		    	rtpStream.getMetadataPacket();
	
		    	// The handler is stored on the session so that stopRTPPull can find and unregister
		    	// it later.
		    	RTPIdleHandler idleHandler = new RTPIdleHandler(rtspSession);
		    	rtspSession.setIdleHandler(idleHandler);
		    	vhost.getIdleWorkers().registerIdleClient(idleHandler);		
	    	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches("",-14-57) + e.toString());
    		e.printStackTrace();
    	}
    	
    	// A wrapper is built whenever the session exists; its SDP data is null if describe was
    	// never reached.
    	if(rtspSession!=null)
    	{    	
	    	rtpPushPublishSession = new RTPPushPublishSession();
	    	rtpPushPublishSession.setRTPSession(rtspSession);
	    	rtpPushPublishSession.setSDPData(sdpData);
    	}
    	
    	return rtpPushPublishSession;
	}

	/**
	 * Writes one codec configuration packet into the track's media stream: a short header followed
	 * by configData, timed at pts. Audio uses a two-byte header whose first byte has codecid in
	 * the high four bits and 0x0F below, so codecid 10 gives 0xAF. Video uses a five-byte header
	 * whose first byte is 0x10|codecid, so codecid 7 gives 0x17. Nothing is written when the track
	 * has no media stream, and exceptions, including a null configData, are logged.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecid, long pts, byte[] configData)
	{
        
		try
		{
			byte buf[] = null;
			
			if(rtpTrack.isAudio())
			{
				buf = new byte[2];
	            buf[0] = (byte)((codecid<<4)|0x0F);
	            buf[1] = 0; // 0x00:AAC codec header; 0x01:AAC raw data;
			}
			else
			{
				buf = new byte[5];
	            buf[0] = (byte)(0x10|codecid);
	            buf[1] = 0;
	            // next 3 bytes are composition time offset in ms
	            buf[2] = (byte)0;
	            buf[3] = (byte)0;
	            buf[4] = (byte)0;
			}
			
			// The declared size covers header plus payload, e.g. 2 + 5 = 7 bytes for a five-byte
			// audio config.
			int len = configData.length+buf.length;

	    	IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
	    	
	    	if(mediaStream!=null)
	    	{
				if(rtpTrack.isAudio())
				{
					// Timecode and size are set before the packet is started, then the header and
					// the config bytes are added in that order, totalling len.
					mediaStream.setAudioTC(pts, true);
					mediaStream.setAudioSize(len);
					mediaStream.startAudioPacket();
					
					mediaStream.addAudioData(buf, 0, buf.length);
					mediaStream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					mediaStream.setVideoTC(pts, true);
					mediaStream.setVideoSize(len);
					mediaStream.startVideoPacket();
					
					mediaStream.addVideoData(buf, 0, buf.length);
					mediaStream.addVideoData(configData, 0, configData.length);					
				}
	    	}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.regionMatches("",888/244) + e.toString());
    		e.printStackTrace();
		}
	}
	
	/**
	 * Same packet layout as the overload above but with fixed first bytes: 0xAF for audio and 0x17
	 * for video, the values that overload produces for codecid 10 and 7.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long pts, byte[] configData)
	{
        
		try
		{
			byte buf[] = null;
			
			if(rtpTrack.isAudio())
			{
				buf = new byte[2];
	            buf[0] = (byte)0xaf;
	            buf[1] = 0; // 0x00:AAC codec header; 0x01:AAC raw data;
			}
			else
			{
				buf = new byte[5];
	            buf[0] = 0x17;
	            buf[1] = 0;
	            // next 3 bytes are composition time offset in ms
	            buf[2] = (byte)0;
	            buf[3] = (byte)0;
	            buf[4] = (byte)0;
			}
			
			int len = configData.length+buf.length;

	    	IMediaStream mediaStream = rtpTrack.getRTPStream().getStream();
	    	
	    	if(mediaStream!=null)
	    	{
				if(rtpTrack.isAudio())
				{
					mediaStream.setAudioTC(pts, true);
					mediaStream.setAudioSize(len);
					mediaStream.startAudioPacket();
					
					mediaStream.addAudioData(buf, 0, buf.length);
					mediaStream.addAudioData(configData, 0, configData.length);
				}
				else
				{
					mediaStream.setVideoTC(pts, true);
					mediaStream.setVideoSize(len);
					mediaStream.startVideoPacket();
					mediaStream.addVideoData(buf, 0, buf.length);
					mediaStream.addVideoData(configData, 0, configData.length);
				}
	    	}
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(52, "") + e.toString());
    		e.printStackTrace();
		}
	}

	
	/**
	 * Reads depacketizer definitions under rootElement into the context's depacketizer list. An
	 * item element is skipped unless it has both a class-name node and an instance-class node; a
	 * description is optional. Properties from two XPath selections are loaded into the item, the
	 * factory creates its instance, and the item is stored only if that instance is non-null.
	 * Errors are logged and printed, not thrown.
	 */
	private static void loadDePacketizers(RTPContext rtpContext, Element rootElement)
	{
		try
		{
            XPath xPath = XMLUtils.newXPathFactory().newXPath();
			
			String s = Base64.regionMatches("",98+122);
			XPathExpression xPathExprItems = xPath.compile(s);
			// The first compiled expression selects item elements; the other two select property
			// nodes within a single item.
			XPathExpression xPathExprList = xPath.compile(Base64.regionMatches("",61*49));
			XPathExpression xPathExprLists = xPath.compile(FileChunk.getChars(8, ""));
					
			NodeList itemNodes = (NodeList)xPathExprItems.evaluate(rootElement, XPathConstants.NODESET);
			// When the item query yields nothing usable, the logged error includes the expression
			// text s.
			if (itemNodes!=null)
			{
				for (int i=0; i<itemNodes.getLength(); i++)
				{
				    Element itemElem = (Element) itemNodes.item(i);
				    
					Node classNameNode = XMLUtils.getNodeByTagName(itemElem, Base64.regionMatches("",-37-(-11)));
					Node instanceClassNode = XMLUtils.getNodeByTagName(itemElem, Base64.regionMatches("",53*21));
					Node descriptionNode = XMLUtils.getNodeByTagName(itemElem, FileChunk.getChars(10-58, ""));
					
					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
					
					if (classNameNode==null || instanceClassNode==null)
						continue;
					
					
					String className = XMLUtils.getNodeValue(classNameNode);
					String instanceClass = XMLUtils.getNodeValue(instanceClassNode);
					String description= null;
					if (descriptionNode!=null)
					{
						description = XMLUtils.getNodeValue(descriptionNode);
							
					}
					
					RTPDePacketizerItem item;
					// make the name unique by appending a counter
					if (dePacketizerList.exists(className))
					{
						// A duplicate name gets the smallest free counter from 1 up: if "Foo" and
						// "Foo1" already exist, the item is stored as "Foo2".
						int i2=1;
						while(true)
						{
							String tmpClassName =className +"" +i2+ "";
							if (!dePacketizerList.exists(tmpClassName))
							{
								className=tmpClassName;
								break;
							}
							i2++;
						}
						
					}
					item = new RTPDePacketizerItem(className, instanceClass);
					
					if (description!=null)
						item.setDescription(description);
					
					WMSProperties properties = item.getProperties();
					// process the actual property items
					NodeList propNodes = (NodeList)xPathExprLists.evaluate(itemElem, XPathConstants.NODESET);
					if (propNodes!=null)
					{
						XMLUtils.loadConfigProperies(propNodes, properties);
					}
					// Both selections load into the same WMSProperties, with the second selection
					// loaded after the first.
					propNodes = (NodeList)xPathExprList.evaluate(itemElem, XPathConstants.NODESET);
					if (propNodes!=null)
					{
						XMLUtils.loadConfigProperies(propNodes, properties);
					}
					
					IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, item);
					item.setInstance(dePacketizer);
					
					// Items whose instance could not be created are not added to the list.
					if (dePacketizer!=null)
					{
						dePacketizerList.put(className, item);
						if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(item.toString());
					}
				}
			}
			else
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("",-54-9) + s + Base64.regionMatches("",57*3));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(396/85, "") + e.toString());
			e.printStackTrace();
		}
	}
		
	/**
	 * Parses strConfig as the location of an XML document and loads its depacketizers into
	 * rtpContext. A parse or load failure is logged together with the location and nothing is
	 * thrown.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String strConfig)
	{
		try
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so the parser does not pull
			// entity content from outside the document.
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			Document doc = builder.parse(strConfig);	
            XMLUtils.newXPathFactory().newXPath();
			
			if(doc!=null)
			{
				loadDePacketizers(rtpContext, doc.getDocumentElement());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.regionMatches("",143/41) + strConfig + Base64.regionMatches("",783/152) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Without an application instance, the stream's properties are not initialised from one.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String privateStreamName, String streamInfo)
	{
		return decodeStreamInfo(null, rtpContext, privateStreamName, streamInfo);
	}
	
	/**
	 * Builds an RTPStream from description text in one pass while keeping a current track. Rows
	 * before the first track-start row describe the stream; each track-start row closes the
	 * current track and opens a new one, so later rows apply to it. Line endings are normalised
	 * before splitting, and every row is trimmed. After the last row the open track is closed,
	 * default audio settings are filled in where needed, and codec config is pulled from track
	 * info.
	 */
	public static RTPStream decodeStreamInfo(IApplicationInstance appInstance, RTPContext rtpContext, String privateStreamName, String streamInfo)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, privateStreamName);
		
		if(appInstance!=null)
			rtpStream.initProperties(appInstance);
		
		// Debug output goes to the RTSPRequestMessage logger; log is set to null when debug is
		// off, so each row costs only a null check.
		WMSLogger log = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		
		if(!log.isDebugEnabled())
			log = null;
		
		RTPTrack rtpTrack = null;

		String strAnnounceData = "";
		
		// defaultTTL stays -1 until a stream-level row supplies a positive TTL, and it is applied
		// only to tracks opened after that row.
		int defaultTTL = -1;
		
		// Both the fixed sequence and lone carriage returns become newlines, so different
		// line-ending styles split the same way.
		streamInfo = streamInfo.replace(Base64.regionMatches("",33*31), "\n");
		streamInfo = streamInfo.replace("\r", "\n");
		
		String sdpList[] = streamInfo.split("\n");
		for(int i=0;i<sdpList.length;i++)
		{
			String sdpRow = sdpList[i].trim();
			
			if(log!=null)
				log.debug(FileChunk.getChars(41*11, "")+sdpRow);
			
			if (sdpRow.startsWith(Base64.regionMatches("",632/135)))
			{
				// Closing the previous track gives it the rows gathered so far as announce data. A
				// track whose id still equals a fixed value gets a video or audio id, and the
				// track is added to the stream. Since nothing is reset before the first track
				// opens, that first track's announce data also includes the stream-level rows
				// ahead of it.
				if(rtpTrack!=null)
				{
					rtpTrack.setAnnounceData(strAnnounceData);
					if(rtpTrack.getTrackId().equals(FileChunk.getChars(939/172, "")))
					{
						String trackId;
						
						if(rtpTrack.isVideo())
						{
							trackId = Base64.regionMatches("",4+126);
							rtpTrack.setTrackId(trackId);
						}
						
						if(rtpTrack.isAudio())
						{
							trackId = FileChunk.getChars(219/60, "");
							rtpTrack.setTrackId(trackId);
						}						
					}
					
					rtpStream.addTrack(rtpTrack);
					strAnnounceData = "";
				}
				
				String mediaType = null;
				rtpTrack = new RTPTrack(FileChunk.getChars(30-18, ""));
				
				// A new track is linked to the stream and, once one has been set, inherits the
				// default TTL for RTP and RTCP.
				rtpTrack.setStream(rtpStream);
				
				if(defaultTTL>0)
				{
					rtpTrack.setRTPTTL(defaultTTL);
					rtpTrack.setRTCPTTL(defaultTTL);
				}

				// After the two-character prefix the tokens are the media type, the port and, at
				// index 3, a format number.
				String tokens[] = sdpRow.substring(2).split(FileChunk.getChars(33, ""));
				
				mediaType = tokens[0].trim().toLowerCase();
				// The media type selects track type 8 or 9, or for a third type turns RTCP off for
				// the track.
				if(mediaType.startsWith(Base64.regionMatches("",23-(1)))) 
				{
					rtpTrack.setTrackType(8);
				}
				else if(mediaType.startsWith(Base64.regionMatches("",42-(-33)))) 
				{
					rtpTrack.setTrackType(9);
				}
				else if(mediaType.startsWith(Base64.regionMatches("",-36-(-21))))
				{
					rtpTrack.setRTCP(false);
				}
				
				if(tokens.length>1)
				{
					try
					{
						int portNum = Integer.parseInt(tokens[1].split("")[0]);
						// A positive port sets the RTP input port, and the next number up becomes
						// the RTCP input port, e.g. 6970 and 6971.
						if(portNum>0)
						{
							rtpTrack.setRTPInPortNum(portNum);
							rtpTrack.setRTCPInPortNum(portNum+1);
						}
					}
					catch (Exception e) {}					
				}
				
				if(tokens.length>3)
				{
					int format = -1;
					
					try
					{
						format = Integer.parseInt(tokens[3].trim());
					}
					catch (Exception e) {}	
					
					// Only a non-negative format is stored; an unparsable one leaves the track's
					// format untouched.
					if(format>=0)
					{
						rtpTrack.setMMapType(format);
					}
				}
			}
			else if (sdpRow.startsWith(Base64.regionMatches("",669/196)))
			{
				String streamLanguage = null;
				
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
					streamLanguage = sdpRow.substring(ndx+1).trim();

				if(streamLanguage!=null)
					rtpStream.setMPEGTSAudioLanguage(streamLanguage);				
			}
			else if (sdpRow.startsWith(Base64.regionMatches("",88+36)))
			{
				int audioBitRate = -1;
				
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
				{
					try
					{
						audioBitRate = Integer.parseInt(sdpRow.substring(ndx+1).trim());
					}
					catch (Exception e) {}						
				}

				// Zero, negative or unparsable bitrates are ignored.
				if(audioBitRate>0)
					rtpStream.setMPEGTSAudioBitrate(audioBitRate);

			}
			else if (sdpRow.startsWith(Base64.regionMatches("",30-22)))
			{
				int videoBitRate = -1;
				
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
				{
					try
					{
						videoBitRate = Integer.parseInt(sdpRow.substring(ndx+1).trim());
					}
					catch (Exception e) {}						
				}

				if(videoBitRate>0)
					rtpStream.setMPEGTSVideoBitrate(videoBitRate);
			}
			else if (sdpRow.startsWith(FileChunk.getChars(1161/238, ""))
						|| sdpRow.startsWith(Base64.regionMatches("",125+(12)))
						|| sdpRow.startsWith(FileChunk.getChars(47-8, "")))
			{
				int ndx = sdpRow.indexOf("");
				int pid = -1;

				if(ndx>=0)
				{
					String strValue = sdpRow.substring(ndx+1).trim();							
					int radix = 10;
					// A value with the fixed two-character prefix is read in base 16, so the
					// digits 1F give 31; otherwise base 10 is used. Negative or unparsable values
					// are ignored.
					if(strValue.startsWith(Base64.regionMatches("",574/85)))
					{
						radix = 16;
						strValue = strValue.substring(2);
					}
					
					try
					{
						pid = Integer.parseInt(strValue,radix);						
					}
					catch (Exception e) {}						
				}
				
				if(pid>=0)
				{
					// The same row prefixes as the outer test decide whether the value becomes the
					// video PID, the audio PID or the program id.
					if(sdpRow.startsWith(FileChunk.getChars(29*19, "")))
						rtpStream.setMPEGTSVideoPID(pid);
					else if(sdpRow.startsWith(FileChunk.getChars(647/145, "")))
						rtpStream.setMPEGTSAudioPID(pid);
					else if(sdpRow.startsWith(Base64.regionMatches("",374/118)))
						rtpStream.setMPEGTSProgramID(pid);
				}
			}
			else if (sdpRow.startsWith(Base64.regionMatches("",-27-(-43))))
			{
				// Ignored before the first track. After the separator the row splits on spaces.
				// The first token is the RTP payload type, or -1 if unparsable. The last token
				// splits into sample type, timescale and, for audio only, channel count, and each
				// is also recorded as track info.
				if(rtpTrack!=null)
				{
					int ndx = sdpRow.indexOf("");
					if(ndx>=0)
						sdpRow = sdpRow.substring(ndx+1);
				
					String tokens[] = sdpRow.split(" ");
					
					if(tokens.length>0)
					{
						int rtpmt = -1;
						try
						{
							rtpmt = Integer.parseInt(tokens[0].trim());
						}
						catch (Exception e) {}						
						
						rtpTrack.setRTPMapType(rtpmt);
					}
				
					if(tokens.length>1)
					{
						tokens = tokens[tokens.length-1].trim().split(Base64.regionMatches("",37-(5)));
						if(tokens.length>0)
						{
							rtpTrack.addTrackInfo(Base64.regionMatches("",224/41), tokens[0]);
							rtpTrack.setSampleType(tokens[0]);
							// Sample types with this prefix turn RTCP off for the track.
							if(tokens[0].startsWith(Base64.regionMatches("",112+(21))))
								rtpTrack.setRTCP(false);
						}
						if(tokens.length>1)
						{
							rtpTrack.addTrackInfo(FileChunk.getChars(72+23, ""),tokens[1]);
							try
							{
								rtpTrack.setTimescale(Integer.parseInt(tokens[1]));
							}
							catch(Exception e){}
						}
					
						if(rtpTrack.isAudio() && tokens.length>2)
						{	
							rtpTrack.addTrackInfo(FileChunk.getChars(56, ""),tokens[2]);
							try
							{
								rtpTrack.setChannelCount(Integer.parseInt(tokens[2]));
							}
							catch(Exception e){}
						}
					}
				}							
			}
			else if (sdpRow.startsWith(FileChunk.getChars(11*57, "")))
			{
				if(rtpTrack!=null)
				{
					// Everything after the first space is a list of name/value pairs. Empty
					// entries are skipped, and names are lowercased before being stored as track
					// info.
					int ndx = sdpRow.indexOf(" ");
					if(ndx>=0)
					{
						String[] tokens = sdpRow.substring(ndx+1).trim().split(Base64.regionMatches("",109+(64)));
						for (int k = 0; k < tokens.length; k++)
						{
							String token = tokens[k].trim();
							if (token.length() == 0)
								continue;
	
							ndx = token.indexOf("");
							if (ndx >= 0)
							{
								String tokenName = token.substring(0, ndx).trim();
								String tokenValue = token.substring(ndx + 1).trim();
								rtpTrack.addTrackInfo(tokenName.toLowerCase(), tokenValue);
							}
						}
					}
				}						
			}
			else if (sdpRow.startsWith(FileChunk.getChars(255/45, "")))
			{
				if(rtpTrack!=null)
				{
					int ndx = sdpRow.indexOf("");
					if(ndx>=0)
					{
						String sdpRowSub = sdpRow.substring(ndx+1);
						rtpTrack.setTrackId(sdpRowSub);
					}
				}	
			}
			else if (sdpRow.startsWith(FileChunk.getChars(30-33, "")))
			{
				if(rtpTrack!=null)
				{
					int ndx = sdpRow.indexOf("");
					if(ndx>=0)
					{
						String sdpRowSub = sdpRow.substring(ndx+1).trim();
						rtpTrack.addTrackInfo(FileChunk.getChars(-17-60, ""),sdpRowSub);
					}
				}	
			}
			else if (sdpRow.startsWith(FileChunk.getChars(587/89, "")))
			{
				if(rtpTrack!=null)
				{
					int ndx = sdpRow.indexOf("");
					if(ndx>=0)
					{
						String tokens[] = sdpRow.substring(ndx+1).trim().split(Base64.regionMatches("",27*31));
						if(tokens.length>=2)
						{
							tokens = tokens[1].split(FileChunk.getChars(41*49, ""));
							if(tokens.length>=2)
							{
								try
								{
									int frameWidth = Integer.parseInt(tokens[0]);
									int frameHeight = Integer.parseInt(tokens[1]);
									rtpTrack.setFrameWidth(frameWidth);
									rtpTrack.setFrameHeight(frameHeight);
								}
								catch (Exception e) {}						
							}
						}						
					}
				}			
			}
			else if (sdpRow.startsWith(FileChunk.getChars(33*19, "")))
			{
				// This branch and the next each fill one 32-bit half of the track's 64-bit SSRC
				// and keep the other half. Starting from 5, an upper value of 3 gives (5 &
				// 0xFFFFFFFF) + (3 << 32) = 0x300000005. An unparsable value counts as 0.
				long ssrc = 0;
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
				{						
					String tokens[] = sdpRow.substring(ndx+1).trim().split(FileChunk.getChars(49*35, ""));
					if(tokens.length>0)
					{
						int radix = 10;
						
						if(tokens[0].startsWith(FileChunk.getChars(42-62, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}

						// value goes into the upper 32 bits
						if(rtpTrack!=null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFFL) + (ssrc<<32));	
					}
				}
			}
			else if (sdpRow.startsWith(Base64.regionMatches("",46+(38))))
			{
				// Continuing the example, with 0x300000005 stored a lower value of 7 gives
				// (0x300000005 & 0xFFFFFFFF00000000) + 7 = 0x300000007.
				long ssrc = 0;
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
				{						
					String tokens[] = sdpRow.substring(ndx+1).trim().split(FileChunk.getChars(-15-13, ""));
					if(tokens.length>0)
					{
						int radix = 10;
						
						if(tokens[0].startsWith(FileChunk.getChars(1023/211, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							ssrc = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}

						// value goes into the lower 32 bits
						if(rtpTrack!=null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xFFFFFFFF00000000L) + ssrc);	
					}
				}
			}
			else if (sdpRow.startsWith(FileChunk.getChars(27+42, "")))
			{
				// Unlike the two SSRC halves, this value replaces the whole SSRC.
				long channelId = 0;
				int ndx = sdpRow.indexOf("");
				if(ndx>=0)
				{						
					String tokens[] = sdpRow.substring(ndx+1).trim().split(Base64.regionMatches("",109-(25)));
					if(tokens.length>0)
					{
						int radix = 10;
						
						if(tokens[0].startsWith(FileChunk.getChars(1178/231, "")))
						{
							radix = 16;
							tokens[0] = tokens[0].substring(2);
						}
						
						try
						{
							channelId = Long.parseLong(tokens[0],radix);
						}
						catch (Exception e) {}

						if(rtpTrack!=null)
							rtpTrack.setSSRC(channelId);	
					}
				}
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(1038/191, "")))
			{
				// Stream-level rows like this one are recorded only before the first track; after
				// that they reach only the announce data.
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(Base64.regionMatches("",-53-(58)), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(Base64.regionMatches("",25+(113))))
			{
				// Besides storing the whole value, the tokens give the session id at index 1, the
				// session version at index 2 and the address at index 5. An unparsable id or
				// version is stored as -1.
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
				{
					rtpStream.addStreamInfo(FileChunk.getChars(45*61, ""),strValue);
					
					String tokens[] = strValue.split(FileChunk.getChars(47*27, ""));
					if(tokens.length>1)
					{
						long sessionId = -1;
						try
						{
							sessionId = Long.parseLong(tokens[1]);
						}
						catch (Exception e) {}
						rtpStream.setStreamSessionId(sessionId);						
					}

					if(tokens.length>2)
					{
						long sessionVersion = -1;
						try
						{
							sessionVersion = Long.parseLong(tokens[2]);
						}
						catch (Exception e) {}
						rtpStream.setStreamSessionVersion(sessionVersion);						
					}

					if(tokens.length>5)
					{
						rtpStream.setStreamSessionIp(tokens[5]);
					}
				}				
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(1510/247, "")))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(Base64.regionMatches("",77+(124)), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(97+(65), "")))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(Base64.regionMatches("",47*5), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(-17-48, "")))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(FileChunk.getChars(47-(-43), ""), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(75-(62), "")))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(Base64.regionMatches("",7*49), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(Base64.regionMatches("",13-(-38))))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(FileChunk.getChars(807/219, ""), strValue);	
			}
			else if (sdpRow.startsWith(FileChunk.getChars(91+(78), "")))
			{
				// At stream level the third token is a host, optionally followed by a TTL after a
				// separator, and a positive TTL becomes defaultTTL for later tracks. Inside a
				// track, the same parse sets the track's host and its RTP and RTCP TTLs directly,
				// and the whole value is kept as track info.
				String strValue = sdpRow.substring(2).trim();								
				if(rtpTrack==null)
				{
					if(strValue.length()>0)
					{
						rtpStream.addStreamInfo(Base64.regionMatches("",11*27), strValue);	

						String tokens[] = strValue.split(FileChunk.getChars(117-(74), ""));
						if(tokens.length>=3)
						{
							String host = tokens[2].trim();
							
							int ndx = host.indexOf("");
							String strTTL = null;
							if(ndx>=0)
							{
								strTTL = host.substring(ndx+1);
								host = host.substring(0,ndx);	    						
							}
							
		    				if(strTTL!=null)
		    				{
		    					int intTTL = -1;
		    					try
		    					{
		    						intTTL = Integer.parseInt(strTTL);
		    					}
		    					catch (Exception e) {}
		    					
		    					if(intTTL>0)
		    						defaultTTL = intTTL;
		    				}
		    				
							rtpStream.setHost(host);
						}
					}
				}
				else
				{
					String tokens[]=strValue.split(FileChunk.getChars(240/55, ""));
					if(tokens.length>=3)
					{
						String host = tokens[2].trim();

						int ndx = host.indexOf("");
						String strTTL = null;
						if(ndx>=0)
						{
							strTTL = host.substring(ndx+1);
							host = host.substring(0,ndx);	    						
						}
						
	    				if(strTTL!=null)
	    				{
	    					int intTTL = -1;
	    					try
	    					{
	    						intTTL = Integer.parseInt(strTTL);
	    					}
	    					catch (Exception e) {}
	    					
	    					if(intTTL>0)
	    					{
	    						rtpTrack.setRTPTTL(intTTL);
	    						rtpTrack.setRTCPTTL(intTTL);
	    					}
	    				}						
						
	    				rtpTrack.setHost(host);    				
					}
					if(strValue.length()>0)
						rtpTrack.addTrackInfo(FileChunk.getChars(43-(33), ""), strValue);
				}								
			}				
			else if (sdpRow.startsWith(Base64.regionMatches("",39+(66))))
			{
				// The value after the separator is shifted left by 10 bits, so 500 becomes 512000;
				// unparsable values are ignored.
				if(rtpTrack!=null)
				{
					int ndx = sdpRow.indexOf("");
					if(ndx>=0)
						sdpRow = sdpRow.substring(ndx+1).trim();
					
					try
					{
						// adjust value to be in bps
						rtpTrack.setBitrate(Integer.parseInt(sdpRow)<<10);
					}
					catch(Exception e) {}
				}
			}
			else if (sdpRow.startsWith(FileChunk.getChars(11*17, "")))
			{
				// This row type is stored on the stream before the first track and on the current
				// track after it.
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
				{
					if(rtpTrack==null)
						rtpStream.addStreamInfo(FileChunk.getChars(57*23, ""),strValue);
					else
						rtpTrack.addTrackInfo(Base64.regionMatches("",970/145), strValue);
				}	
			}				
			else if (rtpTrack==null && sdpRow.startsWith(Base64.regionMatches("",13*17)))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(Base64.regionMatches("",45*53), strValue);	
			}
			else if (rtpTrack==null && sdpRow.startsWith(Base64.regionMatches("",403/82)))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(FileChunk.getChars(18-20, ""), strValue);
			}
			else if (rtpTrack==null && sdpRow.startsWith(FileChunk.getChars(724/215, "")))
			{
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()>0)
					rtpStream.addStreamInfo(FileChunk.getChars(-45-(-27), ""), strValue);
			}
			else if (sdpRow.startsWith(FileChunk.getChars(62-(-44), "")))
			{
				// Only applies inside a track. When the first token ends with a fixed suffix the
				// track is marked interleaved. A later token with the fixed prefix then supplies
				// channel numbers that become the RTP input port and, when two are given, the RTCP
				// input port.
				if(rtpTrack!=null)
				{
					String strValue = sdpRow.substring(2).trim();							
					int ndx = strValue.indexOf("");
					if(ndx>=0)
					{
						String tokens[]=strValue.substring(ndx+1).trim().split(FileChunk.getChars(9-7, ""));
						if(tokens[0].endsWith(Base64.regionMatches("",50+(36))))
						{	
							rtpTrack.setInterleaved(true);
							for(int i2=1;i2<tokens.length;i2++)
							{
								String token = tokens[i2].trim();
								if(token.startsWith(FileChunk.getChars(808/131, "")))
								{
									ndx = token.indexOf("");
									if(ndx>=0)
									{
										token = token.substring(ndx+1);
										ndx = token.indexOf("");
										if(ndx>0)
										{
											try
											{
												int rtpId = Integer.parseInt(token.substring(0,ndx));
												int rtcpId = Integer.parseInt(token.substring(ndx+1));
												rtpTrack.setRTPInPortNum(rtpId);
												rtpTrack.setRTCPInPortNum(rtcpId);
											}
											catch (Exception e) {}	
										}
										else
										{
											try
											{
												int rtpId = Integer.parseInt(token.substring(0,ndx));
												rtpTrack.setRTPInPortNum(rtpId);
											}
											catch (Exception e) {}	
										}
									}
								}
							}
						}
					}
				}
			}
			else if (sdpRow.startsWith(FileChunk.getChars(-49-(-61), "")))
			{
				// Generic attribute rows split at the first separator into name and value; with no
				// separator the name is stored with a null value. They go to the current track, or
				// to the stream before any track exists.
				String strValue = sdpRow.substring(2).trim();							
				if(strValue.length()!=0)
				{
					int ndx = strValue.indexOf("");
					String tagName = null;
					String tagValue = null;
					if(ndx>=0)
					{
						tagName = strValue.substring(0,ndx).trim();
						tagValue = strValue.substring(ndx+1).trim();
					}
					else
					{
						tagName = strValue;
					}						
					
					if(rtpTrack!=null)
						rtpTrack.addTrackInfo(tagName,tagValue);
					else
						rtpStream.addStreamAttribute(tagName,tagValue);
				}
			}
		
			// Every row, recognised or not, is added to the current announce data.
			strAnnounceData += sdpRow+"\n";
		}
		
		// The last track is closed exactly like the close step inside the loop, since no further
		// track-start row will trigger it.
		if(rtpTrack!=null)
		{
			rtpTrack.setAnnounceData(strAnnounceData);
			if(rtpTrack.getTrackId().equals(FileChunk.getChars(449/116, "")))
			{
				String trackId;
				
				if(rtpTrack.isVideo())
				{
					trackId = FileChunk.getChars(124+2, "");
					rtpTrack.setTrackId(trackId);
				}
				
				if(rtpTrack.isAudio())
				{
					trackId = Base64.regionMatches("",57*49);
					rtpTrack.setTrackId(trackId);
				}						
			}

			rtpStream.addTrack(rtpTrack);
		}		
		
		// Only the track returned by getAudioTrack is checked.
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		if(audioTrack!=null)
		{
			int rtpFormat = audioTrack.getMMapType();
			int trackType = audioTrack.getTrackType();
			String audioConfigStr = audioTrack.getTrackInfo(FileChunk.getChars(338/51, ""));
			// no codec config given: fall back to default audio settings
			if(trackType==8 && (rtpFormat==0 && audioConfigStr==null))
			{
				// The defaults add three track info entries with empty values, a fixed sample
				// type, a timescale of 8000 and one channel.
				audioTrack.addTrackInfo(Base64.regionMatches("",25*37), "");
				audioTrack.addTrackInfo(FileChunk.getChars(727/106, ""), "");
				audioTrack.addTrackInfo(Base64.regionMatches("",21*43), "");
				audioTrack.setSampleType(Base64.regionMatches("",33+106));
				audioTrack.setTimescale(8000);
				audioTrack.setChannelCount(1);
			}
		}
		
		// Runs after every track has been added and the audio defaults are in place, so it sees
		// both.
		rtpStream.extractCodecConfigFromTrackInfo();

		return rtpStream;
	}
		
	/**
	 * Returns a five-byte video tag header followed by the configuration record, or null if no
	 * record was built; a 25-byte record gives a 30-byte result.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] spsData, List<byte[]> ppsDataList, byte[] profileData)
	{
		byte[] rData = null;

		byte[] codecConfig = formatH264CodecConfig(spsData, ppsDataList, profileData);
		if(codecConfig!=null)
		{
			// The first header byte is 7 + (1 << 4) = 23, i.e. 0x17, the same value
			// writeCodecConfig uses for video; bytes 2 to 4 are a zero composition time offset.
			rData = new byte[5+codecConfig.length];
				// FLV video tag header: keyframe, H.264, sequence header
				rData[0]=(byte)(7+(1<<4));
				rData[1]=(byte)1;
				rData[2]=(byte)0;
				rData[3]=(byte)0;
				rData[4]=(byte)0;

			System.arraycopy(codecConfig, 0, rData, 5, codecConfig.length);
		}
		
		return rData;
	}
	
	/**
	 * Builds the H.264 decoder configuration record. It holds version 1, three profile bytes, the
	 * NAL length field and one SPS with a two-byte big-endian length, followed by the PPS count
	 * and each PPS with its own two-byte length. spsData and ppsDataList are dereferenced without
	 * checks.
	 */
	public static byte[] formatH264CodecConfig(byte[] spsData, List<byte[]> ppsDataList, byte[] profileData)
	{
		byte[] codecConfig = null;
		
		// Eight fixed bytes (version, three profile bytes, two packed bytes, SPS length), then the
		// SPS, one PPS count byte, and 2 + length for each PPS. A 10-byte SPS with one 4-byte PPS
		// gives 8 + 10 + 1 + 6 = 25.
		int payloadLen = 8;
	
		payloadLen += spsData.length;
		payloadLen += 1;
		
		for(byte[] ppsData:ppsDataList)
			payloadLen += 2 + ppsData.length;
		
		codecConfig = new byte[payloadLen];
				
			int n1 = 0;
			
			codecConfig[n1++] = (byte) 1;		// configuration version
			boolean profBytesDefined=false;
			
			// Profile bytes come from profileData when it holds at least three bytes. Otherwise
			// bytes 1 to 3 of the SPS are copied, which needs an SPS of at least four bytes.
			if (profileData != null)
			{
				if (profileData.length>=3)
				{
					codecConfig[n1++] = profileData[0];
					codecConfig[n1++] = profileData[1];
					codecConfig[n1++] = profileData[2];
					profBytesDefined=true;
				}
			}
			if (!profBytesDefined)
			{
				
				codecConfig[n1++] = spsData[1];			// profile
				codecConfig[n1++] = spsData[2];			// profile compatibility
				codecConfig[n1++] = spsData[3];			// level
			}
			// With both low bits set, NAL unit length prefixes are 3 + 1 = 4 bytes.
			codecConfig[n1++] = (byte) 0xff;	// 6 bits reserved (111111) + 2 bits nal length size - 1 (11)
			                               
			codecConfig[n1++] = (byte) 0xe1;	// 3 bits reserved (111) + 5 bits number of sps (00001)   
			
			// The SPS length is written big-endian in two bytes, so 300 becomes 0x01 then 0x2C.
			codecConfig[n1++] = (byte) ((spsData.length >> 8) & 0xFF);
			codecConfig[n1++] = (byte) (spsData.length & 0xFF);
			
			System.arraycopy(spsData, 0, codecConfig, n1, spsData.length);
			n1 += spsData.length;
			
			// The count byte holds the list size, and each entry after it carries its own two-byte
			// big-endian length before its data.
			codecConfig[n1++] = (byte) (ppsDataList.size() & 0xFF); /*  number of pps */
			
			for(byte[] ppsData:ppsDataList)
			{
				codecConfig[n1++] = (byte) ((ppsData.length >> 8) & 0xFF);
				codecConfig[n1++] = (byte) (ppsData.length & 0xFF);
				
				System.arraycopy(ppsData, 0, codecConfig, n1, ppsData.length);
				n1 += ppsData.length;
			}
		
		return codecConfig;
	}
	
}
