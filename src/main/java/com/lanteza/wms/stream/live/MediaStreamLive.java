/*
 * A live published stream that hands packet reception, buffering and timecode tracking to one
 * LiveReceiver. init sets up the receiver from stream properties and installs it as metadata
 * provider. Each add*Data method reads the current size and timecode for its media type under the
 * inherited lock and passes them along with the bytes, while most other methods forward straight
 * to the receiver. shutdown and close stop the receiver before the base stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{
    /**
     * One receiver per stream, created with the object; init(this) later binds it to this stream.
     */
    protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streamMap, int src, WMSProperties props)
	{
		// super.init runs first so getProperties returns this stream's properties before they are
		// read below.
		super.init(streamMap, src, props);
		
		liveReceiver.init(this);

		
		// Defaults apply when a property is absent: 8000 for the maximum latency and 200 for
		// packets per second.
		int maxLiveLatency = getProperties().getPropertyInt(FileChunk.getChars(1575, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maxLiveLatency);
		int maxLiveLatencyPackets = getProperties().getPropertyInt(com.lanteza.util.Base64.regionMatches("",351), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxLiveLatencyPackets);
		liveReceiver.setSrc(src);

        setMetaDataProvider(liveReceiver);
	}
	
	/**
	 * startPublishing, stopPublishing and publish do nothing in this class.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{		
	}

	/**
	 * Reads videoSize under lock so it matches what writers last set, then asks the receiver
	 * outside the lock.
	 */
	public int getVideoMissing()
	{
		int v = 0;
		
		synchronized(lock)
		{
			v = videoSize;
		}
		return liveReceiver.getVideoMissing(v);
	}

	public int getDataMissing()
	{
		int v = 0;
		
		synchronized(lock)
		{
			v = dataSize;
		}
		return liveReceiver.getDataMissing(v);
	}

	public int getAudioMissing()
	{
		int v = 0;
		
		synchronized(lock)
		{
			v = audioSize;
		}
		return liveReceiver.getAudioMissing(v);
	}

	/**
	 * Timecode and size are read in one lock block so they belong to the same packet header; the
	 * receiver call runs outside the lock to keep it short.
	 */
	public void addVideoData(byte[] data, int offset, int length)
	{
		long tc = 0;
		int v = 0;
		synchronized(lock)
		{
			tc = videoTC;
			v = videoSize;
		}
		liveReceiver.addVideoData(data,offset,length,v,tc);
	}

	public void addDataData(byte[] data, int offset, int length)
	{
		long tc = 0;
		int v = 0;
		synchronized(lock)
		{
			tc = dataTC;
			v = dataSize;
		}
		liveReceiver.addDataData(data,offset,length,v,tc);
	}

	public void addAudioData(byte[] data, int offset, int length)
	{
		long tc = 0;
		int v = 0;
		synchronized(lock)
		{
			tc = audioTC;
			v = audioSize;
		}
		liveReceiver.addAudioData(data,offset,length,v,tc);
	}

	public long getMaxTimecode()
	{
		return liveReceiver.getMaxTimecode();
	}
	
	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}
	
	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}
	
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
		
	}

	@Override
	public void shutdown()
	{
		// Receiver first, so it stops before the base stream shuts down.
		liveReceiver.shutdown();
		super.shutdown();
	}
	
	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
        liveReceiver.resetTimecodes();
    }

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		// Receiver logging values are refreshed only for a publishing stream, not for playback.
		if (!isPlay()) {
			liveReceiver.updateLoggingValues();
		}

		// An RTP-fed stream also refreshes its session's values when both the stream and the
		// session exist.
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
	}
	
	public long getTimecodeOffset()
	{
		return liveReceiver.getTimecodeOffset();
	}
	
	public long getLastReceivedAudioTC()
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC()
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC()
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC()
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC()
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC()
	{
		return liveReceiver.getLastSentDataTC();
	}

	public long getLastFlushAudioTC()
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC()
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC()
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode()
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode()
	{
		return liveReceiver.getLastFlushRTTimecode();
	}

	public long getLastFlushTime()
	{
		return liveReceiver.getLastFlushTime();
	}
	
	public long getLastPacketTC()
	{
		return liveReceiver.getLastPacketTC();
	}
	
	public long getFirstPacketTC()
	{
		return liveReceiver.getFirstPacketTC();
	}

	/**
	 * Looks up the stored config packet for an absolute timecode; LiveStreamTranscoderRunner calls
	 * this ahead of the first AAC packet after a reset and sends nothing when it returns null.
	 */
	public AMFPacket getAudioCodecConfigPacket(long absTC)
	{
		return liveReceiver.getAudioCodecConfigPacket(absTC);
	}

	/**
	 * The H.264 counterpart of the lookup above, used the same way by LiveStreamTranscoderRunner.
	 */
	public AMFPacket getVideoCodecConfigPacket(long absTC)
	{
		return liveReceiver.getVideoCodecConfigPacket(absTC);
	}

	public void addAudioCodecConfigPacket(long AbsTC, AMFPacket audioConfigPacket)
	{
		liveReceiver.addAudioCodecConfigPacket(AbsTC,audioConfigPacket);
	}
	
	public void addVideoCodecConfigPacket(long AbsTC, AMFPacket videoConfigPacket)
	{
		liveReceiver.addVideoCodecConfigPacket(AbsTC,videoConfigPacket);		
	}
	
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}	
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String id)
	{
		return liveReceiver.getLiveStreamPacketizer(id);
	}
	
    /**
     * Codec ids recorded for the publisher live in the receiver; these getters and setters only
     * forward to it.
     */
    public int getPublishVideoCodecId()
    {
    	return liveReceiver.getVideoCodecId();
    }
    
    public int getPublishAudioCodecId()
    {
    	return liveReceiver.getAudioCodecId();
    }

    public void setPublishVideoCodecId(int videoCodecId)
    {
    	liveReceiver.setVideoCodecId(videoCodecId);
    }

    public void setPublishAudioCodecId(int audioCodecId)
    {
    	liveReceiver.setAudioCodecId(audioCodecId);
    }

    /**
     * The receiver decides readiness from which of audio and video the caller expects.
     */
    public boolean isPublishStreamReady(boolean hasAudio, boolean hasVideo)
    {
    	return liveReceiver.isPublishStreamReady(hasAudio,hasVideo);
    }
    
}
