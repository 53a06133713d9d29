/*
 * Holds the source side of a transcoder stream: an audio part, a video part and a data part, a
 * properties bag and a log-stop flag. init passes the parent stream to all three parts; the video
 * part's init reads these properties through parent.getSource(), so the parent must return this
 * source by then.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
	private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
	private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
	private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
	private WMSProperties properties = new WMSProperties();
	private boolean logStop = false;

	public TranscoderStreamSource()
	{
	}

	public void init(TranscoderStream parent)
	{
		audio.init(parent);
		video.init(parent);
		data.init(parent);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public String toString()
	{
		return Base64.regionMatches("", 788 / 253);
	}

	public TranscoderStreamSourceAudio getAudio()
	{
		return audio;
	}

	public TranscoderStreamSourceVideo getVideo()
	{
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

}
