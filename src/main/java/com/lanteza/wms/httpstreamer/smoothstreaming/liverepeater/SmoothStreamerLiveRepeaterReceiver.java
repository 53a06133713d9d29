/*
 * Rebuilds a Smooth Streaming packetizer on a repeater edge from serialized repeater holders that
 * arrive as video data. addVideoData gathers bytes until bufferSz is reached, deserializes one
 * holder and applies it to the packetizer. A matching repeater message recreates the packetizer,
 * type 6 sets PlayReady key info, and types 1 to 5 start, extend, set the header for, end or clear
 * audio or video fragments. resetPending is set at construction, by resetTimecodes and by close,
 * and makes the next video data replace the packetizer with a fresh repeater-edge one. Audio and
 * data bytes only move their levels and are never stored.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	private IMediaStream mediaStream = null;
	/**
	 * Holds the bytes of one serialized holder until bufferSz bytes have arrived. It is set back
	 * to null after each complete message and on reset.
	 */
	private byte[] videoBuffer = null;
    private String streamName = null;
    private String packetizerName = null;
    private IApplicationInstance appInstance = null;
    private int fragmentOffset = 0;
    /**
     * When true, the next addVideoData call recreates the packetizer before buffering.
     */
    private boolean resetPending = true;

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		this.mediaStream = stream;
		appInstance = stream.getStreams().getAppInstance();        
		streamName = mediaStream.getName();
		String srcStreamName = MediaCasterItem.parseIdString(streamName).getName();
		// A source name containing the marker is decoded from URL form. If decoding returns null,
		// streamName keeps the full media stream name rather than the parsed source name.
		if (srcStreamName.indexOf(Base64.regionMatches("", -2 - 25)) >= 0)
		{
			String sn = LiveMediaStreamURL.decodeURLToStreamName(srcStreamName);
			if (sn != null)
				streamName = sn;
		}
		else
			streamName = srcStreamName;
		
		packetizerName = mediaStream.getLiveStreamPacketizer();
	}

    /**
     * Joins the application name, instance name and stream name with empty separators for use in
     * log lines.
     */
    public String getContextStr()
    {
        return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
    }

    /**
     * Drops any partly gathered message and flags the packetizer for recreation on the next video
     * data.
     */
    protected void internalResetStream()
    {
		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 35 * 23) + getContextStr() + "" + packetizerName);
    	
		videoBuffer = null;
    	fragmentOffset = 0;
        resetPending = true;
    }


	/**
	 * Removes the packetizer registered for this stream, then resets. A later addVideoData would
	 * therefore register a new packetizer.
	 */
	@Override
	public void close()
	{
    	super.close();
		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches("", 9 * 59) + getContextStr() + "" + streamName + "" + packetizerName);
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
    	internalResetStream();
	}

	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Removing and recreating the packetizer happen under the map's packetizer lock, so other code
	 * holding that lock sees them as one step. The new packetizer is created by the lookup with
	 * true as its last argument.
	 */
	private final void resetPacketizer()
	{
		MediaStreamMap streams = mediaStream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.getChars(55 * 31, "") + getContextStr() + "" + streamName + "" + packetizerName);

		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName, packetizerName);

			streams.getLiveStreamPacketizer(streamName, packetizerName, true).setRepeaterEdge(true);		// mark this packetizer as a repeater edge
		}		
	}

	/**
	 * Bytes still needed to complete the current message. Example: bufferSz 500 and audioLevel 120
	 * give 380.
	 */
	public int getAudioMissing(int bufferSz)
	{
        return bufferSz - audioLevel;
	}

	public int getDataMissing(int bufferSz)
	{
        return bufferSz - dataLevel;
	}

	public int getVideoMissing(int bufferSz)
	{
        return bufferSz - videoLevel;
	}

	/**
	 * Counts the audio bytes without keeping them. The level drops back to 0 once a whole message
	 * has been counted.
	 */
	public void addAudioData(byte[] data, int index, int size, int bufferSz, long timecode)
	{
		audioLevel += size;
        if (audioLevel >= bufferSz)
        {
            audioLevel = 0;
        }
	}

	public void addDataData(byte[] data, int index, int size, int bufferSz, long timecode)
	{
		dataLevel += size;
        if (dataLevel >= bufferSz)
        {
        	dataLevel = 0;
        }
	}

	/**
	 * Allocates only when no buffer exists, and restarts videoLevel with it, so bytes keep
	 * building into the same buffer until it is dropped.
	 */
	private final void ensureVideoBuffer(int bufferSz)
	{
        if (videoBuffer == null)
        {
            videoBuffer = new byte[bufferSz];
            videoLevel = 0;
        }		
	}

	/**
	 * Appends size bytes to the current message and processes it once videoLevel reaches bufferSz.
	 * One holder is handled per full buffer, after which the buffer is dropped.
	 */
	public void addVideoData(byte[] data, int index, int size, int bufferSz, long timecode)
	{
		// recreate the packetizer after a reset
		if (resetPending)
		{
			resetPacketizer();
	        resetPending = false;
		}
		
		ensureVideoBuffer(bufferSz);
		
        try
        {
        	// A copy that throws is logged, but videoLevel still advances by size.
        	System.arraycopy(data, index, videoBuffer, videoLevel, size);
        }
        catch (Exception e)
        {
    		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 41 * 13) + getContextStr() + "" + this.packetizerName + FileChunk.getChars(-2 - 30, "") + e.toString());
        }
        
        videoLevel += size;

		int repeaterItemType = -1;

        try
        {
            if (videoLevel >= bufferSz && videoBuffer != null)
            {
            	MediaStreamMap streams = mediaStream.getStreams();
            	// Looked up with true as the last argument, the same call that resetPacketizer
            	// uses to create the packetizer.
            	ILiveStreamPacketizer livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
            	
            	if (livePacketizer != null && livePacketizer instanceof LiveStreamPacketizerSmoothStreaming)
            	{
            		LiveStreamPacketizerSmoothStreaming ismPacketizer = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
            			            		
					ismPacketizer.touch(System.currentTimeMillis());
					
					// The whole buffer is deserialized as one holder, and a null result is
					// ignored.
					SmoothStreamingRepeaterHolder repeaterHolder = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
            		
	            	if (repeaterHolder != null)
	            	{
	            		repeaterItemType = repeaterHolder.getRepeaterType();
	            		
	            		switch (repeaterItemType)
	                    {
	            			case 100: // repeater message
	            				String msg = repeaterHolder.getRepeaterMessage();
	            				// Only this one message text causes recreation; any other message
	            				// leaves the packetizer unchanged.
	            				if (msg.equals(FileChunk.getChars(31 * 17, "")))
	            				{
	
	            					// remove existing packetizer and create a fresh one for the new stream
	            					synchronized(streams.getLiveStreamPacketizerLock())
	            					{
	            						streams.removeLiveStreamPacketizer(streamName, packetizerName);
	
	            						livePacketizer = streams.getLiveStreamPacketizer(streamName, packetizerName, true);
	            						livePacketizer.setRepeaterEdge(true);		// mark this packetizer as a repeater edge
	            						ismPacketizer = (LiveStreamPacketizerSmoothStreaming)livePacketizer;
	            					}
	            				}
	            				break;
	            			case 6: // PlayReady key info
	                            ismPacketizer.setPlayReadKeyInfo(repeaterHolder.getPlayReadyKeyInfo());
	            				break;
	            			default:
				            	// Fragment types 1 to 5 apply only to holders of type 9 (video) or
				            	// 8 (audio). Holders of any other type are ignored without
				            	// logging.
				            	if (repeaterHolder.getType() == 9) // video
				            	{
			                        switch (repeaterItemType)
			                        {
			                            case 1:
			                            	ismPacketizer.startFragmentVideo(repeaterHolder.getStartTime());
			                                break;
			                            case 2:
			                            	ismPacketizer.addFragmentVideoMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
			                                break;
			                            case 3:
			                            	ismPacketizer.setFragmentVideoHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoVideo());
			                                break;
			                            case 4:
			                            	ismPacketizer.endFragmentVideo(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
			                                break;
			                            case 5:
			                            	ismPacketizer.clearFragmentVideo();
			                                break;
			                            default:
    			            				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(61 - 48, "") + repeaterItemType + "" + getContextStr() + "" + this.packetizerName + "");
    			            				break;
			                        }
				            	}
				            	else if (repeaterHolder.getType() == 8) // audio
				            	{
			                        switch (repeaterItemType)
			                        {
			                            case 1:
			                            	ismPacketizer.startFragmentAudio(repeaterHolder.getStartTime());
			                                break;
			                            case 2:
			                            	ismPacketizer.addFragmentAudioMediaPacket(repeaterHolder.getStartTime(), repeaterHolder.getMediaPacket());
			                                break;
			                            case 3:
			                            	ismPacketizer.setFragmentAudioHeader(repeaterHolder.getStartTime(), repeaterHolder.getFragmentHeader(), repeaterHolder.getMediaInfoAudio());
			                                break;
			                            case 4:
			                            	ismPacketizer.endFragmentAudio(repeaterHolder.getStartTime(), repeaterHolder.getEndTime());
			                                break;
			                            case 5:
			                            	ismPacketizer.clearFragmentAudio();
			                                break;
			                            default:
    			            				WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(29 * 9, "") + repeaterItemType + "" + getContextStr() + "" + this.packetizerName + "");
    			            				break;
			                        }
				            	}
	            		}
	            	}
            	}
            }
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches("", 15 * 39) + repeaterItemType + "" + getContextStr() + "" + this.packetizerName + FileChunk.getChars(22 - 50, "") + e.toString());
        }

        // After a full message, whether it was processed or failed, the level and buffer are reset
        // so the next call starts a new message.
        if (videoLevel >= bufferSz)
        {
            videoLevel = 0;
            videoBuffer = null;
        }
	}
}
