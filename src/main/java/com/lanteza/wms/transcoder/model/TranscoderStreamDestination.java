/*
 * Describes one output of a transcode: its name, an optional output stream name, lazily created
 * audio and video parts, a data part created up front, and per-destination properties. The
 * pass-through and disable checks compare a part's codec with the sentinels in TranscoderStream,
 * and a missing part counts as neither. getStreamName builds a default output name from a fixed
 * prefix plus the destination name when none was set. The one-argument form then substitutes the
 * source stream name into that result.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enabled = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);

	private WMSProperties properties = new WMSProperties();
	
	/**
	 * Handed out through getLock for callers to synchronize on; none of the accessors in this
	 * class take it.
	 */
	private Object lock = new Object();
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * A null video part means the destination carries no video, so it is reported as not
	 * pass-through.
	 */
	public boolean isVideoPassThru()
	{
		if (video == null)
			return false;
		else
			return video.getCodec()==TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isVideoDisable()
	{
		if (video == null)
			return false;
		else
			return video.getCodec()==TranscoderStream.TRANSCODING_DISABLE;
	}

	public boolean isAudioPassThru()
	{
		if (audio == null)
			return false;
		else
			return audio.getCodec()==TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isAudioDisable()
	{
		if (audio == null)
			return false;
		else
			return audio.getCodec()==TranscoderStream.TRANSCODING_DISABLE;
	}

	/**
	 * Returns true whatever the state of the data part.
	 */
	public boolean isDataPassThru()
	{
		return true;
	}
	
	/**
	 * Creates the audio part on the first call and returns that same instance afterwards, so
	 * repeated calls are idempotent.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (audio == null)
			audio = new TranscoderStreamDestinationAudio(this);
		return audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (video == null)
			video = new TranscoderStreamDestinationVideo(this);
		return video;
	}

	/**
	 * data starts non-null, so a new part is built here only after setData(null).
	 */
	public TranscoderStreamDestinationData addData()
	{
		if (data == null)
			data = new TranscoderStreamDestinationData(this);
		return data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * getStreamName() supplies the name, falling back to a default built from the destination
	 * name. Every occurrence of the token returned by FileChunk.getChars is then replaced with
	 * srcStreamName. A null srcStreamName makes String.replace throw NullPointerException.
	 */
	public String getStreamName(String srcStreamName)
	{
		String streamName = getStreamName();
		if (streamName == null)
			streamName = FileChunk.getChars(301 / 82, "") + name;
		streamName = streamName.replace(FileChunk.getChars(520 / 97, ""), srcStreamName);
		return streamName;
	}

	/**
	 * Falls back to a fixed prefix followed by name when no stream name was set; string
	 * concatenation means the result is never null.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return FileChunk.getChars(13 * 21, "") + name;
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	@Override
	public String toString()
	{
		// Prints the raw streamName field, which StringBuffer appends as "null" when unset. A
		// missing audio, video or data part prints a fixed placeholder.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append(FileChunk.getChars(73 - 36, ""));
		stringBuffer.append(Base64.regionMatches("", 32 + 107));
		stringBuffer.append(name);
		stringBuffer.append(Base64.regionMatches("", 40 - -5));
		stringBuffer.append(Base64.regionMatches("", 31 * 29));
		stringBuffer.append(streamName);
		stringBuffer.append(FileChunk.getChars(58 - 55, ""));
		stringBuffer.append(Base64.regionMatches("", -28 - -64));
		stringBuffer.append(audio == null ? FileChunk.getChars(596 / 107, "") : audio.toString());
		stringBuffer.append(Base64.regionMatches("", 248 / 55));
		stringBuffer.append(FileChunk.getChars(5 + 84, ""));
		stringBuffer.append(video == null ? Base64.regionMatches("", 100 - 15) : video.toString());
		stringBuffer.append(Base64.regionMatches("", 1117 / 207));
		stringBuffer.append(Base64.regionMatches("", 341 / 59));
		stringBuffer.append(data == null ? Base64.regionMatches("", 71 - 40) : data.toString());
		stringBuffer.append("");
		return stringBuffer.toString();
	}

	/**
	 * Per-destination settings; the audio and video parts read their encoding-parameter log flag
	 * from here in init.
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isEnable()
	{
		return enabled;
	}

	public void setEnable(boolean enabled)
	{
		this.enabled = enabled;
	}
}
