/*
 * Collects what a media track writer needs to describe one track's codec: raw H.264 and AAC
 * configuration bytes, the video size and audio channel count and sample rate decoded from them or
 * from an MP3 frame header, a list of data types, and optionally a block of ready-made atom bytes.
 * The decoding setters also overwrite the plain dimension and audio fields, so whichever setter or
 * decode call runs last wins. itemCount is shared by addDataType and setBytes and holds whatever
 * the most recent of those two computed.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterContextTrackCodecConfig
{
	private byte[] h264CodecConfig = null;
	private byte[] aacCodecConfig = null;
	private H264CodecConfigInfo h264CodecConfigInfo = null;
	private AACFrame aacFrame = null;
	private byte[] preFormattedBytes = null;
	private List<String> dataTypes = new ArrayList<String>();
	private int videoHeight = -1;
	private int videoWidth = -1;
	
	private int audioSampleRate = 0;
	/**
	 * Defaults to two channels and a zero sample rate until an AAC config or MP3 header supplies
	 * values.
	 */
	private int audioChannelCount = 2;
	private int itemCount = 1;
	
	/**
	 * Recomputes itemCount from the list size, replacing any count set earlier by setBytes;
	 * duplicate types are kept and counted.
	 */
	public void addDataType(String dataType){
		dataTypes.add(dataType);
		itemCount = dataTypes.size();
	}
	
	public List<String> getDataTypes()
	{
		// Returns a copy so callers cannot change the internal list behind itemCount.
		List<String> dataTypesTmp = new ArrayList<String>();
		dataTypesTmp.addAll(dataTypes);
		return dataTypesTmp;
	}

	public boolean isPreFormatted()
	{
		return preFormattedBytes != null;
	}

	public byte[] getBytes()
	{
		return preFormattedBytes;
	}
	
	/**
	 * Walks consecutive size-prefixed atoms by reading a 4-byte size at each offset and jumping
	 * ahead by it. For atoms of 16 and 24 bytes in a 40-byte array, the offsets go 0, 16, 40,
	 * giving 2. An array shorter than 4 bytes gives 0.
	 */
	private final int countAtoms(byte[] b)
	{
		int offs = 0;
		int count = 0;
		
		while (offs+4 <= b.length)
		{
			int size = (int)BufferUtils.byteArrayToLong(b,offs,4);
			offs += size;
			count++;
			if (offs >= b.length)
				break;

		}
		
		return count;
	}
	
	public void setBytes(byte[] b)
	{
		this.preFormattedBytes = b;
		if(b != null) {
			itemCount = countAtoms(b);
		}
	}
	
	public H264CodecConfigInfo getH264CodecConfigInfo() {
		return h264CodecConfigInfo;
	}

	public void setH264CodecConfig(byte[] h264CodecConfig) {
		this.h264CodecConfig = h264CodecConfig;
		// A null config clears the decoded info but leaves the previous width and height in place.
		if(h264CodecConfig != null) {
			h264CodecConfigInfo = H264Utils.decodeAVCC(h264CodecConfig);
		}
		else
			h264CodecConfigInfo = null;
		
		if(h264CodecConfigInfo != null) {
			videoWidth = h264CodecConfigInfo.width;
			videoHeight = h264CodecConfigInfo.height;
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(712 / 138, "")+h264CodecConfigInfo.toString());
		}
	}
	
	public void setAACCodecConfig(byte[] aacCodecConfig) {
		this.aacCodecConfig = aacCodecConfig;
		if(aacCodecConfig != null) {
			aacFrame = AACUtils.decodeAACCodecConfig(aacCodecConfig, 0);
		}
		else
			aacFrame = null;
		
		if(aacFrame != null) {
			audioChannelCount = aacFrame.getChannels();
			audioSampleRate = aacFrame.getSampleRate();
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(55 * 31, "")+aacFrame.toString());
		}
	}
	
	public void extractAudioDataFromMP3Frame(byte[] mp3FrameData)
	{
		try
		{
			MP3HeaderData mp3Hd = new MP3HeaderData();
			int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3FrameData, mp3Hd);
	
			// A zero from syncHeader means no header was found, and the audio fields are left
			// unchanged.
			if (mp3Header != 0)
			{
				MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3Hd);
				// MP3 channel mode 3 is single channel, so it counts as mono; every other mode
				// counts as two channels.
				audioChannelCount = mp3Hd.h_mode == 3 ? 1 : 2;
				audioSampleRate = MP3BufferedDecoder.frequency(mp3Hd); 
				WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).debug(FileChunk.getChars(45 + 57, "")+audioChannelCount+Base64.regionMatches("", 811 / 117)+audioSampleRate);
			}
		}
		catch(Exception e)
		{
			// Decoding failures are logged and swallowed, so callers see no exception.
			WMSLoggerFactory.getLogger(QTWriterContextTrackCodecConfig.class).error(Base64.regionMatches("", -44 - -26)+e.toString());
			e.printStackTrace();
		}
	}

	public byte[] getH264CodecConfig()
	{
		return h264CodecConfig;
	}

	public byte[] getAACCodecConfig()
	{
		return aacCodecConfig;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}

	public int getVideoWidth()
	{
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
}
