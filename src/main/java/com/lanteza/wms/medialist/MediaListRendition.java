/*
 * Describes one rendition of a segment: a name, a numeric type, total, audio and video bitrates,
 * codec ids, an audio-only flag, a frame size, a play window and optional WMSProperties. toString
 * dumps every field in a fixed labelled order. toSMILString builds one element whose opening and
 * closing share a tag, writes attributes only for fields that hold usable values, and nests
 * entries for the audio and video bitrates, codecs and the audio-only flag. Most accessors
 * synchronize on lock, which MediaListSegment.addRendition replaces with the segment's own lock
 * when it also sets the back-reference.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaListRendition {

	protected Object lock = new Object();
	protected MediaListSegment mediaListSegment = null;
	protected WMSProperties properties = null;

	/**
	 * The default name is a label from FileChunk.getChars, so toSMILString leaves out the name
	 * attribute only after setName(null).
	 */
	protected String name = FileChunk.getChars(757 / 112, "");
	/**
	 * The default type is 9. getTypeAsString gives distinct labels to 8, 9 and 18, and
	 * toSMILString switches its tag only for 8.
	 */
	protected int type = 9;
	/**
	 * A value of -1 marks a bitrate as unset; getBitrateTotal and toSMILString treat any value of
	 * 0 or less as absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;

	protected int width = 0;
	protected int height = 0;
	
	protected long playStart = 0;
	/**
	 * The defaults, playStart 0 and playDuration -1, are both left out of toSMILString, which
	 * writes only values above 0.
	 */
	protected long playDuration = -1;

	public MediaListRendition() {
	}

	public String toString() {
		
		StringBuffer output = new StringBuffer();

		output.append(Base64.regionMatches("", 1318 / 225));
		
		output.append(Base64.regionMatches("", 98 + 103) + name + FileChunk.getChars(35 + 89, ""));

		// The type is printed as its label from getTypeAsString, not as a number. The bitrates
		// that follow are the raw fields, so an unset one shows -1 rather than the value derived
		// by getBitrateTotal.
		output.append(FileChunk.getChars(47 * 57, "") + getTypeAsString() + FileChunk.getChars(99 + 112, ""));
		output.append(Base64.regionMatches("", 121 - 10) + bitrateTotal + "");
		output.append(FileChunk.getChars(7 * 37, "") + bitrateAudio + "");
		output.append(FileChunk.getChars(19 - -5, "") + bitrateVideo + "");
		output.append(FileChunk.getChars(7 * 35, "") + videoCodecId + "");
		output.append(FileChunk.getChars(92 - 73, "") + audioCodecId + "");
		output.append(FileChunk.getChars(11 * 39, "") + this.wowzaAudioOnly + "");
		output.append(FileChunk.getChars(59 * 43, "") + this.width + "");
		output.append(Base64.regionMatches("", 126 - 84) + this.height + "");
		output.append(Base64.regionMatches("", 13 * 29) + this.playStart + "");
		output.append(Base64.regionMatches("", 381 / 86) + this.playDuration + "");

		if (this.properties != null) {
			output.append(Base64.regionMatches("", 163 / 36));
			for (String key : (Set<String>) this.properties.keySet()) {
				Object val = this.properties.get(key); 
				output.append(key + FileChunk.getChars(103 - 61, "") + (val == null ? Base64.regionMatches("", 6 - -44) : ("" + val.toString() + "")) + "");
			}
			output.append(Base64.regionMatches("", 553 / 92));			
		}
		output.append("");
		
		return output.toString();
	}

	public String toSMILString() {
		StringBuffer output = new StringBuffer();
		
		// This is the default tag; only type 8 switches to a second tag. The same variable closes
		// the element at the end, so the opening and closing tags always match.
		String mediaTag = FileChunk.getChars(1302 / 245, "");
		if (type == 8)
		{
			mediaTag = Base64.regionMatches("", 25 + 97);
		}
		
		String nameTag = "";
		if (name != null)
		{
			nameTag = FileChunk.getChars(469 / 134, "") + name + "";
		}
		
		String startTag = "";
		if (playStart > 0)
		{
			// The value is divided by 1000.0, so a playStart of 1500 is written as 1.5 and 90000
			// as 90.0.
			startTag = FileChunk.getChars(-2 - -31, "") + (playStart/1000.0) + "";
		}
		
		String durationTag = "";
		if (playDuration > 0)
		{
			durationTag = Base64.regionMatches("", 55 * 13) + (playDuration/1000.0) + "";
		}
		
		String bitrateTag = "";
		// Uses the derived total, so a rendition with only bitrateAudio 128 and bitrateVideo 800
		// set still writes 928.
		if (getBitrateTotal() > 0)
		{
			bitrateTag = FileChunk.getChars(15 - 39, "") + getBitrateTotal() + "";
		}
		
		String sizeTag = "";
		// Both dimensions must be positive: width 640 with height 0 writes no size attribute.
		if (width > 0 && height > 0)
		{
			sizeTag = FileChunk.getChars(39 * 23, "") + width + FileChunk.getChars(7 * 63, "") + height + "";
		}

		output.append(FileChunk.getChars(27 * 35, "") + mediaTag + nameTag + startTag + durationTag + bitrateTag + sizeTag + Base64.regionMatches("", 855 / 184));
		
		// Nested entries use the raw fields, and each is written only when it is positive or
		// non-null, in this fixed order.
		if (getBitrateAudio() > 0)
			output.append(Base64.regionMatches("", 33 * 19) + getBitrateAudio() + FileChunk.getChars(33 * 11, ""));

		if (getBitrateVideo() > 0)
			output.append(FileChunk.getChars(17 * 45, "") + getBitrateVideo() + Base64.regionMatches("", 21 - 58));

		if (videoCodecId != null)
			output.append(FileChunk.getChars(-11 - 36, "") + videoCodecId + Base64.regionMatches("", 25 * 17));

		if (audioCodecId != null)
			output.append(Base64.regionMatches("", 57 * 63) + audioCodecId + FileChunk.getChars(89 - 87, ""));

		if (wowzaAudioOnly)
			output.append(Base64.regionMatches("", 35 * 29));

		output.append(Base64.regionMatches("", -66 - -59) + mediaTag + Base64.regionMatches("", 1309 / 248));
		
		return output.toString();
	}

    public String getTypeAsString()
    {
    	// This fallback label is kept for any type other than 8, 9 or 18.
    	String typeString = FileChunk.getChars(37 + 9, "");
		switch (type) {
		case 8:
			typeString = FileChunk.getChars(3 * 55, "");
			break;
		case 9:
			typeString = Base64.regionMatches("", -15 - 17);
			break;
		case 18:
			typeString = Base64.regionMatches("", 31 - 3);
			break;
		}
        return typeString;		
    }

	public Object getLock() {
		return lock;
	}

	/**
	 * MediaListSegment.addRendition calls this to put the rendition under the segment's lock;
	 * synchronized accessors called afterwards use the new object.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment() {
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment) {
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}

	public WMSProperties getProperties(boolean create) {
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * In audio-only mode a positive audio bitrate wins, then a positive total, else 0: audio 64
	 * with total 500 gives 64. Otherwise a positive total wins, then audio plus video when both
	 * are positive (128 + 800 = 928), then whichever single one is positive, else 0.
	 */
	public int getBitrateTotal() {
		synchronized(lock)
		{
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
					return bitrateAudio;
				if (bitrateTotal > 0)
					return bitrateTotal;
				return 0;
			}
			
			if (bitrateTotal > 0)
				return bitrateTotal;
			
			if (bitrateAudio > 0 && bitrateVideo> 0)
				return bitrateAudio+bitrateVideo;
			
			if (bitrateAudio > 0)
				return bitrateAudio;

			if (bitrateVideo > 0)
				return bitrateVideo;
			
			return 0;
			
		}
	}

	public void setBitrateTotal(int bitrateTotal) {
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio() {
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio) {
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo() {
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo) {
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId() {
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId) {
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * When both ids are set, returns the video id followed directly by the audio id. When only one
	 * is set, returns that one, and null when neither is set.
	 */
	public String getCodecId() {
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId + "" + audioCodecId; 
			}
			
			if (audioCodecId != null)
				return audioCodecId;

			if (videoCodecId != null)
				return videoCodecId;

			return null;
		}
	}

	public String getAudioCodecId() {
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId) {
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly() {
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean wowzaAudioOnly) {
		synchronized(lock)
		{
			this.wowzaAudioOnly = wowzaAudioOnly;
		}
	}

	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}


	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}

	public int getType() {
		synchronized(lock)
		{
			return type;
		}
	}


	public void setType(int type) {
		synchronized(lock)
		{
			this.type = type;
		}
	}


	public int getWidth() {
		synchronized(lock)
		{
			return width;
		}
	}


	public void setWidth(int width) {
		synchronized(lock)
		{
			this.width = width;
		}
	}


	public int getHeight() {
		synchronized(lock)
		{
			return height;
		}
	}


	public void setHeight(int height) {
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Both values are set under one lock, so getSize never pairs a width from one call with a
	 * height from another.
	 */
	public void setSize(int width, int height) {
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}
	}

	/**
	 * Returns a new two-element array, width then height, read in one locked step.
	 */
	public int[] getSize() {
		int[] ret = new int[2];
		synchronized(lock)
		{
			ret[0] = width;
			ret[1] = height;
		}
		return ret;
	}
	

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}
	
}
