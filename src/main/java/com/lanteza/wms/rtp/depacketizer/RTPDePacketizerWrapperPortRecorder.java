/*
 * Forwards every call to a wrapped depacketizer and, when startup managed to open a record file,
 * also appends each RTP and RTCP packet to it. Each record is a marker string, the packet length
 * and the milliseconds since the first recorded packet (both written through longToByteArray),
 * then the packet bytes. Writes, opening and closing all lock writeLock, so records from different
 * threads stay whole. startup names the file from the stream name and the RTP input port; shutdown
 * closes it and sets the stream to null, which stops recording.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer dePacketizer = null;
	private File recordFile = null;
	/**
	 * While this is null, packets are only forwarded and nothing is written.
	 */
	private RandomAccessFile outputStream = null;
	private Object writeLock = new Object();
	/**
	 * Set by whichever packet is recorded first, RTP or RTCP, so both kinds share one time origin.
	 */
	private long startTimeMs = -1L;
	
	@Override
	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
	
	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddress, rtpTrack, bytes, offset, len);
		
		if (outputStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					// Example: a first packet at 10000 ms sets the origin, so a later packet at
					// 10250 ms is stored with a timecode of 250.
					long mstime = System.currentTimeMillis();
					if (startTimeMs == -1L)
						startTimeMs = mstime;
					long offsetTimecode = mstime - startTimeMs;
					
					String streamMarker = Base64.regionMatches("", 48 + 19);
					outputStream.write(streamMarker.getBytes());
					outputStream.write(BufferUtils.longToByteArray(len));
					outputStream.write(BufferUtils.longToByteArray(offsetTimecode));
					outputStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// A failed write is only logged, and the next packet tries to write again. The
					// packet was already forwarded, so depacketizing is not affected.
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 45 + 112)+recordFile+FileChunk.getChars(1424 / 225, "") + e.toString());
					
				}
			}
		}
	}

	@Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		// The packet is forwarded before it is recorded, so file errors never block depacketizing.
		dePacketizer.handleRTPPacket(socketAddress, rtpTrack, bytes, offset, len);
		
		if (outputStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					long mstime = System.currentTimeMillis();
					if (startTimeMs == -1L)
						startTimeMs = mstime;
					long offsetTimecode = mstime - startTimeMs;
					
					String streamMarker = Base64.regionMatches("", 49 + 110);
					outputStream.write(streamMarker.getBytes());
					outputStream.write(BufferUtils.longToByteArray(len));
					outputStream.write(BufferUtils.longToByteArray(offsetTimecode));
					outputStream.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 372 / 68)+recordFile+FileChunk.getChars(184 / 38, "") + e.toString());
					
				}
			}
		}
		
	}

	@Override
	public void init(RTPContext appContext, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(appContext, dePacketizerItem);
	}

	@Override
	public void setProperties(WMSProperties properties)
	{
		this.dePacketizer.setProperties(properties);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);
		
		if (outputStream != null)
		{
			synchronized(writeLock)
			{
				try
				{
					outputStream.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 285 / 93)+recordFile+FileChunk.getChars(29 - -63, "") + e.toString());
				}
				// Set to null even if close fails, so later packets skip recording.
				outputStream = null;
			}
			
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", -52 - 37)+recordFile);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);
		
		RTPStream rtpStream = rtpTrack.getStream();
		// Without a stream, no file is opened and the wrapper only forwards.
		if (rtpStream == null)
		{
			return;
		}
		
		IApplicationInstance appInstance = rtpStream.getAppInstance();
		if (appInstance != null)
		{
			IMediaStream outputMediaStream = rtpStream.getStream();
			// The port number is appended so each input port of the same stream gets its own file.
			String streamName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();
			this.recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(outputMediaStream, streamName, FileChunk.getChars(19 * 41, ""), null);
			if (this.recordFile != null)
			{
				try
				{
					// An existing file at that path is passed to FileUtils.versionFile before the
					// new file is opened.
					if (recordFile.exists())
						FileUtils.versionFile(recordFile);
					
					synchronized(writeLock)
					{
						// Opened under the lock, so packet threads see either null or a fully
						// opened file.
						outputStream = new WowzaRandomAccessFile(recordFile, Base64.regionMatches("", 968 / 208));
					}
				}
				catch (Exception e)
				{
					// On failure the stream stays null and packets are only forwarded, while the
					// log that follows still names the file.
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", 70 - 50)+recordFile+FileChunk.getChars(42 + 2, "") + e.toString());
				}
				
				WMSLoggerFactory.getLogger(null).info(Base64.regionMatches("", 619 / 186)+recordFile);
			}
		}
		
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
