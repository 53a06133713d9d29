/*
 * Mutable holder for one edit list entry: track duration, media time and media rate, as public
 * fields with matching accessors; toString joins the three values between fixed labels.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry {

	/**
	 * Public, so code can write these fields directly or through the setters; both change the same
	 * value.
	 */
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;
	
	public long getTrackDuration() {
		return trackDuration;
	}
	public void setTrackDuration(long trackDuration) {
		this.trackDuration = trackDuration;
	}
	
	public String toString() {
		String str = "";
		str += Base64.regionMatches("", 51 * 35)+trackDuration
				+FileChunk.getChars(-45 - 25, "")+mediaTime 
				+FileChunk.getChars(21 + 62, "")+mediaRate;
		return str;
	}
	
	public int getMediaTime() {
		return mediaTime;
	}
	public void setMediaTime(int mediaTime) {
		this.mediaTime = mediaTime;
	}
	public double getMediaRate() {
		return mediaRate;
	}
	public void setMediaRate(double mediaRate) {
		this.mediaRate = mediaRate;
	}
}
