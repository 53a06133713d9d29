/*
 * Describes a video codec stream: coded size, display size, profile, level and frame rate on top
 * of the base type, codec id and config bytes. The binary form is the base layout followed by six
 * 4-byte integers and the 8-byte bit pattern of the frame rate; deserialize reads the frame rate
 * only when the stored version byte is above 1 and the bytes are present, so records without it
 * still load. equals, hashCode and deepCopy extend the base versions over all seven fields, and
 * toString and toCodecsStr render codec, profile and level as text, using H.264 names for codec id
 * 7. The getFrameWidth group returns the same fields under other names.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo {
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;

	public MediaCodecInfoVideo() {
		super();
		// Type 9 is what isVideo in the base tests for.
		type = 9;
	}
	
	public boolean equals(MediaCodecInfoVideo infoVideo) {
		// Frame rates are compared with ==, so only exactly equal double values match.
		return super.equals(infoVideo) && videoWidth == infoVideo.videoWidth 
				&& videoHeight == infoVideo.videoHeight && displayWidth == infoVideo.displayWidth
				&& displayHeight == infoVideo.displayHeight && videoProfile == infoVideo.videoProfile
				&& videoLevel == infoVideo.videoLevel && frameRate == infoVideo.frameRate;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + videoWidth;
		result = prime * result + videoHeight;
		result = prime * result + displayWidth;
		result = prime * result + displayHeight;
		result = prime * result + videoProfile;
		result = prime * result + videoLevel;
		long temp;
		// The double is hashed through its bit pattern, with the high and low 32-bit halves folded
		// in separately.
		temp = Double.doubleToLongBits(frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}	
	
	public void deepCopy(MediaCodecInfoVideo mediaCodecInfoVideo)
	{
		super.deepCopy(mediaCodecInfoVideo);
		this.videoWidth = mediaCodecInfoVideo.videoWidth;
		this.videoHeight = mediaCodecInfoVideo.videoHeight;
		this.displayWidth = mediaCodecInfoVideo.displayWidth;
		this.displayHeight = mediaCodecInfoVideo.displayHeight;
		this.videoProfile = mediaCodecInfoVideo.videoProfile;
		this.videoLevel = mediaCodecInfoVideo.videoLevel;
		this.frameRate = mediaCodecInfoVideo.frameRate;
	}

	public int getVideoWidth() {
		return videoWidth;
	}

	public void setVideoWidth(int videoWidth) {
		this.videoWidth = videoWidth;
	}

	public int getVideoHeight() {
		return videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public int getVideoProfile() {
		return videoProfile;
	}

	public void setVideoProfile(int videoProfile) {
		this.videoProfile = videoProfile;
	}

	public int getVideoLevel() {
		return videoLevel;
	}

	public void setVideoLevel(int videoLevel) {
		this.videoLevel = videoLevel;
	}

	public int getSerializeSize() {
		// Six 4-byte integers plus an 8-byte frame rate; with no config bytes that is 12 + 24 + 8
		// = 44 bytes.
		return super.getSerializeSize() + (4*6) + (8);
	}
	
	public int serialize(byte[] outBuf, int outBufOfs) {
		outBufOfs = super.serialize(outBuf, outBufOfs);
		BufferUtils.intToByteArray(videoWidth, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(videoHeight, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(displayWidth, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(displayHeight, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(videoProfile, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(videoLevel, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		// Stored as the raw bits of the double so deserialize restores the exact value with
		// longBitsToDouble.
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), outBuf, outBufOfs, 8);
		outBufOfs += 8;
		return outBufOfs;
	}
	
	public byte[] serialize() {
		byte[] outBuf = new byte[getSerializeSize()];
		serialize(outBuf, 0);
		return outBuf;
	}
	
	public int deserialize(byte[] buf, int bufOfs, int bufSize) {
		// The six integers are read without a length check; only the trailing frame rate is
		// guarded.
		bufOfs = super.deserialize(buf, bufOfs, bufSize);
		videoWidth = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		videoHeight = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		displayWidth = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		displayHeight = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		videoProfile = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		videoLevel = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		// bufSize is compared against the absolute offset, so it acts as the end position of the
		// data in buf. serialize always writes version 2, so its own output passes the version
		// test; when the test fails, frameRate keeps whatever value it held before.
		if (version > 1 && bufOfs + 8 <= bufSize) {
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, bufOfs, 8));
			bufOfs += 8;
		}
		return bufOfs;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() {
		return frameRate;
	}

	public void setFrameRate(double frameRate) {
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString() {
		// Profile and level appear as names only for codec id 7; for any other codec they are
		// shown as plain numbers.
		return String.format(FileChunk.getChars(29 * 59, ""), 
				FLVUtils.videoCodecToString(codecId),
				(codecId == 7) ? H264Utils.profileIDCToString(videoProfile) : ""+videoProfile, 
				(codecId == 7) ? H264Utils.levelIDCToString(videoLevel) : ""+videoLevel,
				videoWidth, 
				videoHeight,
				displayWidth,
				displayHeight,
				frameRate
				);
	}
	
	@Override
	public String toCodecsStr() {
		// Kept for codec ids with no case below, such as 0, 1 or the initial -1.
		String codecStr = Base64.regionMatches("", 1080 / 157);
		
		switch(this.getCodecId())
		{
		case 2:
			codecStr = FileChunk.getChars(74 - 68, "");
			break;
		case 3:
			codecStr = FileChunk.getChars(-64 - 40, "");
			break;
		case 4:
			codecStr = FileChunk.getChars(711 / 111, "");
			break;
		case 5:
			codecStr = FileChunk.getChars(1042 / 185, "");
			break;
		case 6:
			codecStr = Base64.regionMatches("", 981 / 215);
			break;
		case 7:
			int videoLevel = this.getVideoLevel();
			int videoProfile = this.getVideoProfile();
			// Both values must be positive to build the detailed string; the two numbers are
			// appended as decimal text with no separator, so profile 100 and level 31 add 10031.
			if(videoLevel > 0 && videoProfile > 0)
				codecStr = Base64.regionMatches("", 63 * 27)+videoProfile+""+videoLevel;
			else
				codecStr = Base64.regionMatches("", 1071 / 177);
			break;
		case 8:
			codecStr = Base64.regionMatches("", 39 * 15);
			break;
		case 9:
			codecStr = Base64.regionMatches("", 13 * 61);
			break;
		case 10:
			codecStr = FileChunk.getChars(51 * 37, "");
			break;
		case 11:
			codecStr = FileChunk.getChars(96 - 37, "");
			break;
		}
		
		return codecStr;
	}

	/**
	 * Returns the coded width, the same value as getVideoWidth; the three getters below likewise
	 * mirror the height, profile and level fields.
	 */
	public int getFrameWidth() {
		return videoWidth;
	}

	public int getFrameHeight() {
		return videoHeight;
	}

	public int getProfile() {
		return videoProfile;
	}

	public int getLevel() {
		return videoLevel;
	}

	/**
	 * Same value as getCodecId.
	 */
	public int getCodec() {
		return codecId;
	}
}
