/*
 * Records a live stream while also feeding it to a LiveReceiver. Each add*Data call first lets the
 * record base class handle the payload, then passes the same bytes to the receiver with a locked
 * snapshot of that track's timecode and size. The receiver is created with the object and
 * configured in init, where it also becomes the metadata provider. Query, codec-config, flush and
 * packet-start calls go straight to it. A boolean property can keep data packets out of the
 * recording while they still reach the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * Created with the object, so it is non-null by the time init runs.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * When false, addDataData skips recording but still forwards to the receiver. Defaults to true
	 * and can be overridden in init.
	 */
	protected boolean recordDataPackets = true;
	
	public void init(MediaStreamMap streamMap, int streamMapIndex, WMSProperties properties)
	{
		super.init(streamMap, streamMapIndex, properties);

		liveReceiver.init(this);
		
		// These are the same two receiver limits as the abstract live stream, with defaults of
		// 8000 and 200 when the properties are unset.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.getChars(77 - 66, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		int maximumPacketsPerSecond = getProperties().getPropertyInt(FileChunk.getChars(21 * 41, ""), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);		
		
		liveReceiver.setSrc(streamMapIndex);		
		// The receiver also serves as the metadata provider of the record base class.
		setMetaDataProvider(liveReceiver);
		
		// The current field value is the default, so with no property set, data packets stay
		// recorded.
		recordDataPackets = getProperties().getPropertyBoolean(Base64.regionMatches("", 106 + 88), recordDataPackets);
		
		return;
	}

	/**
	 * The base class records the payload before the receiver sees it. Timecode and size are read
	 * after that call, under the lock, as one pair.
	 */
	public void addVideoData(byte[] buffer, int offset, int size)
	{
		super.addVideoData(buffer, offset, size);
		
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
		// Recording of data packets depends on recordDataPackets, but the receiver gets every one.
		if (recordDataPackets)
			super.addDataData(buffer, offset, size);
		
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
		super.addAudioData(buffer, offset, size);
		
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

	public void shutdown()
	{
		liveReceiver.shutdown();
		super.shutdown();
	}

	/**
	 * Close runs in the opposite order to shutdown: the base record closes first, then the
	 * receiver.
	 */
	public void close()
	{
		super.close();
		liveReceiver.close();
	}

	/**
	 * Both the record base and the receiver are trimmed, base first.
	 */
	public void trim()
	{
		super.trim();
		liveReceiver.trim();
	}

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
	
	/**
	 * Resetting timecodes also resets the record state in the base class before the receiver's
	 * timecodes are reset.
	 */
	public void resetTimecodes()
	{
		super.resetRecord();
		liveReceiver.resetTimecodes();		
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
	 * Only the receiver is flushed; the base class flush is not called.
	 */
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
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}

	/**
	 * The publish codec ids live in the receiver, not in the record base.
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
	 * Readiness is the receiver's answer for the requested tracks.
	 */
	public boolean isPublishStreamReady(boolean checkVideo, boolean chekAudio)
	{
		return liveReceiver.isPublishStreamReady(checkVideo, chekAudio);
	}
}
