/*
 * Forms the edge side of a repeater link and replays the incoming feed into a local live stream
 * packetizer. Video data arrives in pieces that are gathered into one buffer of bufferSize bytes.
 * Once the buffer is full, it is deserialized into a holder whose repeater type selects the
 * packetizer call: chunk start, chunk end, packet, reset, codec info, metadata or a repeater
 * message. Audio and data pieces are only counted and never stored. The first video piece after
 * construction or a reset recreates the packetizer as a repeater edge, and close removes it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SanJoseStreamerLiveRepeaterReceiver extends NullLiveReceiver  
{
	private static final Class<SanJoseStreamerLiveRepeaterReceiver> loggerClass = SanJoseStreamerLiveRepeaterReceiver.class;
	
	private IMediaStream stream = null;
	private byte[] videoBuffer = null;
	/**
	 * The packetizer key, derived in init from the media caster id rather than taken directly from
	 * the stream.
	 */
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	/**
	 * Counts packets and metadata since the last chunk end.
	 */
	private int chunkCount = 0;
	/**
	 * True until the first video piece after construction or a reset recreates the packetizer.
	 */
	private boolean needsRepeaterSetup = true;
	
	public SanJoseStreamerLiveRepeaterReceiver()
	{
		super();
	}
	
	public void init(IMediaStream inStream)
	{
    	super.init(inStream);
		this.stream = inStream;
		
		appInstance = this.stream.getStreams().getAppInstance();
		streamName = this.stream.getName();
		
		com.lanteza.wms.mediacaster.MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(streamName);
        String streamMd5 = mediaCasterItem.getName();
        // A name containing the marker is decoded as a stream URL; if decoding returns null,
        // streamName keeps the full unparsed stream name rather than the parsed one.
        if (streamMd5.indexOf(Base64.regionMatches("", 17 * 45)) >= 0)
        {
            String debugStreamName = LiveMediaStreamURL.decodeURLToStreamName(streamMd5);
            if (debugStreamName != null)
            	streamName = debugStreamName;
        }
        else
        	streamName = streamMd5;
		
		packetizerName = this.stream.getLiveStreamPacketizer();
	}
	
	
	public String getContextStr()
	{
		// Joins the application, instance and stream names with no separator, for use as the
		// context in log lines.
		String contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return contextStr;
	}
	
	/**
	 * Drops any partly gathered video message and arms packetizer recreation for the next video
	 * piece; both close and resetTimecodes use it.
	 */
	protected void internalResetStream()
	{
    	WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(-23 + 113, "")+getContextStr()+""+packetizerName);
		
		videoBuffer = null;
		chunkCount = 0;
		needsRepeaterSetup = true;
	}
	
	public void close()
	{
    	super.close();
    	WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", 49 * 63)+getContextStr()+""+streamName+""+packetizerName);
		
    	// Removes this stream's local packetizer before the state is cleared.
    	stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		
		internalResetStream();
	}
	
    public void resetTimecodes()
    {
    	super.resetTimecodes();
		internalResetStream();
    }
	
	/**
	 * Replaces any existing packetizer with a new one marked as a repeater edge, doing the remove
	 * and the create under the map's packetizer lock.
	 */
	private final void recreatePacketizer()
	{
	    MediaStreamMap streams = stream.getStreams();
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches("", -7 - -54)+getContextStr()+""+streamName+""+packetizerName);
        synchronized(streams.getLiveStreamPacketizerLock())
        {
            streams.removeLiveStreamPacketizer(streamName, packetizerName);
            ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
            liveStreamPacketizer.setRepeaterEdge(true);
        }
	}
	
	/**
	 * Bytes still needed to complete a message of len bytes; with len 1000 and 400 gathered, 600
	 * remain.
	 */
	public int getAudioMissing(int len)
	{
		return len - audioLevel;		
	}
	
	public int getDataMissing(int len)
	{
		return len - dataLevel;
	}
	
	public int getVideoMissing(int len)
	{
		return len - videoLevel;
	}

	/**
	 * Audio is not stored: only the level advances, and it returns to 0 once bufferSize bytes of a
	 * message have arrived.
	 */
	public void addAudioData(byte[] bufferToCopy, int offset, int length, int bufferSize, long timecode)
	{
		audioLevel += length;
		
		if (audioLevel >= bufferSize)
		{
			audioLevel = 0;
		}
	}

	public void addDataData(byte[] bufferToCopy, int offset, int length, int bufferSize, long timecode)
	{
		dataLevel += length;
		
		if (dataLevel >= bufferSize)
		{
			dataLevel = 0;
		}
	}
	
	/**
	 * Allocates only when no buffer is held, so all pieces of one message share the array until it
	 * is handled and dropped.
	 */
	private final void allocateVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] bufferToCopy, int offset, int length, int bufferSize, long timecode)
	{
		if (needsRepeaterSetup)
		{
			recreatePacketizer();
			needsRepeaterSetup = false;
		}
		
		allocateVideoBuffer(bufferSize);
		try
		{
			System.arraycopy(bufferToCopy, offset, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 754 / 164)+getContextStr()+""+packetizerName+FileChunk.getChars(-49 - 6, "")+e.toString());
		}
		videoLevel += length;
		
		int repeaterType = -1;
		try
		{
			// A holder is decoded only once the gathered bytes reach bufferSize; with bufferSize
			// 1000, pieces of 400, 400 and 200 dispatch on the third.
			if (videoLevel >= bufferSize && videoBuffer != null)
			{
			    MediaStreamMap streams = stream.getStreams();
				// Passing true creates the packetizer if it is missing.
				ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
				if (liveStreamPacketizer != null)
				{						
					if (liveStreamPacketizer instanceof LiveStreamPacketizerSanJose)
					{
						LiveStreamPacketizerSanJose liveStreamPacketizerSanJose = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
						liveStreamPacketizerSanJose.touch(System.currentTimeMillis());
						
						SanJoseRepeaterHolder holder = SanJoseRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
						if (holder != null)
						{
							repeaterType = holder.getRepeaterType();
							switch(repeaterType)
							{
							case 1: // chunk start
								liveStreamPacketizerSanJose.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
								break;
							case 2: // chunk end
								chunkCount = 0;
								liveStreamPacketizerSanJose.endChunkTS(holder.getTimecode());
								break;
							case 3: // packet
								chunkCount++;
								liveStreamPacketizerSanJose.addToChunkTS(holder.getHolder());
								break;
							case 4: // reset
								liveStreamPacketizerSanJose.resetStream();
								break;
							case 5: // video codec info
								liveStreamPacketizerSanJose.setCodecInfoVideo(holder.getCodecInfoVideo());
								break;
							case 6: // audio codec info
								liveStreamPacketizerSanJose.setCodecInfoAudio(holder.getCodecInfoAudio());
								break;
							case 7: // metadata
								chunkCount++;
								liveStreamPacketizerSanJose.setMetaData(holder.getHolder());
								break;
							case 100: // repeater message
								String repeaterMessage = holder.getRepeaterMessage();
								// One particular message text makes the edge drop and recreate its
								// packetizer the same way recreatePacketizer does; other texts
								// change nothing.
								if (repeaterMessage.equals(FileChunk.getChars(10 - -53, "")))
								{
								    synchronized(streams.getLiveStreamPacketizerLock())
								    {
								    	streams.removeLiveStreamPacketizer(streamName, packetizerName);
										liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
										liveStreamPacketizer.setRepeaterEdge(true);
										
										LiveStreamPacketizerSanJose liveStreamPacketizerSanJose2 = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
								    }
								}
								break;
							default:
								WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 149 / 44)+repeaterType+""+getContextStr()+""+packetizerName+"");
								break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches("", 1365 / 252)+repeaterType+""+getContextStr()+""+packetizerName+Base64.regionMatches("", 33 - 11)+e.toString());
		}
		
		// After a full message has been handled or has failed, the level and buffer are cleared so
		// the next piece starts a new message.
		if (videoLevel >= bufferSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}
}
