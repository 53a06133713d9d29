/*
 * Adapts a live stream onto a pluggable ILiveReceiver. init reads two limits from the stream
 * properties and configures the receiver. The add*Data methods pass each payload on together with
 * a snapshot of that track's current timecode and size, and nearly every other method forwards
 * straight to the receiver. The receiver field starts null, so a concrete subclass must assign it
 * before init runs. Every method except startPublishing, stopPublishing and publish dereferences
 * it.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	/**
	 * Gets every payload and timecode query from this stream. It stays null until a subclass
	 * assigns it, and init throws a NullPointerException if it is still null.
	 */
	protected ILiveReceiver liveReceiver = null;

	/**
	 * The base init runs first with the given properties, and the limits below are then read back
	 * through getProperties().
	 */
	public void init(MediaStreamMap streamMap, int streamMapIndex, WMSProperties properties)
	{
		super.init(streamMap, streamMapIndex, properties);

		liveReceiver.init(this);
		
		// Maximum live latency comes from the stream properties under the key built here, and
		// falls back to 8000 when it is unset.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.getChars(27 - 15, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// The packets-per-second cap defaults to 200 when the property is absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(Base64.regionMatches("", 31 * 35), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);		
		
		// The receiver is tagged with this stream's index in the stream map.
		liveReceiver.setSrc(streamMapIndex);		
		return;
	}

	/**
	 * Publishing lifecycle hooks are no-ops here: startPublishing, stopPublishing and publish
	 * change no state.
	 */
	public void startPublishing()
	{	
		return;
	}

	public void stopPublishing()
	{	
		return;
	}

	/**
	 * Copies the current video size under the lock, then asks the receiver outside the lock how
	 * much is missing relative to it. The data and audio variants work the same way.
	 */
	public int getVideoMissing()
	{
		int videoSize = 0;
		synchronized(lock)
		{
			videoSize = this.videoSize;
		}
		
		return liveReceiver.getVideoMissing(videoSize);
	}

	public int getDataMissing()
	{
		int dataSize = 0;
		synchronized(lock)
		{
			dataSize = this.dataSize;
		}
		
		return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		int audioSize = 0;
		synchronized(lock)
		{
			audioSize = this.audioSize;
		}
		return liveReceiver.getAudioMissing(audioSize);
	}	
	

	/**
	 * Timecode and size are read together inside one lock, so the receiver gets a matching pair
	 * even while other threads update them. The receiver call itself runs unlocked. The data and
	 * audio variants below follow the same pattern.
	 */
	public void addVideoData(byte[] buffer, int offset, int size)
	{
		long videoTC = 0;
		int videoSize = 0;
		synchronized(lock)
		{
			videoTC = this.videoTC;
			videoSize = this.videoSize;
		}
		liveReceiver.addVideoData(buffer, offset, size, videoSize, videoTC);
	}

	public void addDataData(byte[] buffer, int offset, int size)
	{
		long dataTC = 0;
		int dataSize = 0;
		synchronized(lock)
		{
			dataTC = this.dataTC;
			dataSize = this.dataSize;
		}
		liveReceiver.addDataData(buffer, offset, size, dataSize, dataTC);
	}

	public void addAudioData(byte[] buffer, int offset, int size)
	{
		long audioTC = 0;
		int audioSize = 0;
		synchronized(lock)
		{
			audioTC = this.audioTC;
			audioSize = this.audioSize;
		}
		liveReceiver.addAudioData(buffer, offset, size, audioSize, audioTC);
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
		return;
	}
	
	/**
	 * The receiver is shut down first and the base stream second; close below uses the same order.
	 */
	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	public void close()
	{
		liveReceiver.close();
		super.close();
	}

	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();		
	}
	
	/**
	 * Receiver logging values are refreshed only when isPlay() is false, on top of the base
	 * values.
	 */
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		if (!isPlay())
			liveReceiver.updateLoggingValues();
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
	
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

	/**
	 * Flushing is handled wholly by the receiver.
	 */
	public void flush()
	{	
		liveReceiver.flush();		
		return;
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
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * The publish codec ids are stored in and read from the receiver, not the stream.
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
	 * The receiver decides readiness; the two flags choose whether video and audio are checked.
	 */
	public boolean isPublishStreamReady(boolean checkVideo, boolean chekAudio)
	{
		return liveReceiver.isPublishStreamReady(checkVideo, chekAudio);
	}
			
}
