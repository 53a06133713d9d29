/*
 * Holds the audio parameters of a codec description (sample rate, channel count, samples per frame
 * and an object type) on top of the base type, codec id and config bytes, and writes them to and
 * reads them from a flat byte buffer. serialize and deserialize each call the base first and then
 * handle four 4-byte integers in the same fixed order, so one reads back what the other wrote only
 * while that order stays matched. equals, hashCode and deepCopy extend the base versions field by
 * field, and toString and toCodecsStr turn the codec id and object type into text.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase {
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;

	public MediaCodecInfoAudio() {
		super();
		// Type 8 is what isAudio in the base tests for, so each new instance reports itself as
		// audio until setType or deserialize changes it.
		type = 8;
	}
	
	/**
	 * Compares the base's type, codec id and config bytes first, then the four audio fields; the
	 * base check returns false for null, which short-circuits the rest.
	 */
	public boolean equals(MediaCodecInfoAudio infoAudio) {
		return super.equals(infoAudio) && audioSampleFrequency == infoAudio.audioSampleFrequency 
				&& audioChannels == infoAudio.audioChannels && audioSamplesPerFrame == infoAudio.audioSamplesPerFrame 
				&& audioObjectType == infoAudio.audioObjectType;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from the base hash so two objects equal by the method above also hash alike; each
		// audio field is then folded in with the multiply-by-31 step.
		int result = super.hashCode();
		result = prime * result + audioSampleFrequency;
		result = prime * result + audioChannels;
		result = prime * result + audioSamplesPerFrame;
		result = prime * result + audioObjectType;
		return result;
	}	
	
	public void deepCopy(MediaCodecInfoAudio mediaCodecInfoAudio)
	{
		// The base copies type and codec id and gives this object its own copy of the config
		// array, so later changes to the source's array do not reach this one.
		super.deepCopy(mediaCodecInfoAudio);
		this.audioSampleFrequency = mediaCodecInfoAudio.audioSampleFrequency;
		this.audioChannels = mediaCodecInfoAudio.audioChannels;
		this.audioSamplesPerFrame = mediaCodecInfoAudio.audioSamplesPerFrame;
		this.audioObjectType = mediaCodecInfoAudio.audioObjectType;
	}

	public int getAudioSampleFrequency() {
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency) {
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels() {
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels) {
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame() {
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame) {
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType() {
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType) {
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize() {
		// Four 4-byte integers follow the base layout; with no config bytes that is 12 + 16 = 28
		// bytes.
		return super.getSerializeSize() + (4*4);
	}
	
	public int serialize(byte[] outBuf, int outBufOfs) {
		// The base part is written first and returns the offset just past it; the audio integers
		// then go in the order deserialize reads them. The caller must supply at least
		// getSerializeSize bytes from outBufOfs.
		outBufOfs = super.serialize(outBuf, outBufOfs);
		BufferUtils.intToByteArray(audioSampleFrequency, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(audioChannels, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		BufferUtils.intToByteArray(audioObjectType, outBuf, outBufOfs, 4);
		outBufOfs += 4;
		return outBufOfs;
	}
	
	public byte[] serialize() {
		// Sized exactly, so the returned array holds one whole record starting at index 0.
		byte[] outBuf = new byte[getSerializeSize()];
		serialize(outBuf, 0);
		return outBuf;
	}
	
	public int deserialize(byte[] buf, int bufOfs, int bufSize) {
		// bufSize is passed to the base, but the four integers after it are read without a length
		// check, so buf must hold the whole record.
		bufOfs = super.deserialize(buf, bufOfs, bufSize);
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		audioChannels = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buf, bufOfs, 4);
		bufOfs += 4;
		return bufOfs;
	}
	
	@Override
	public String toString() {
		// The object type is shown as a profile name for codec ids 10 and 2 and as a plain number
		// for any other codec.
		return String.format(Base64.regionMatches("", 3 * 53), 
				FLVUtils.audioCodecToString(codecId),
				audioChannels,
				audioSampleFrequency,
				audioSamplesPerFrame,
				(codecId == 10 || codecId == 2) ? AACUtils.profileObjectTypeToString(audioObjectType) : ""+audioObjectType
				);
	}
	
	@Override
	public String toCodecsStr() {
		// This default is kept for codec ids with no case below, such as 12 to 14 or the initial
		// -1.
		String codecStr = FileChunk.getChars(-12 - -34, "");
		switch (this.getCodecId())
		{
		case 0:
			codecStr = Base64.regionMatches("", 47 * 33);
			break;
		case 1:
			codecStr = Base64.regionMatches("", 136 / 42);
			break;
		case 2:
			// Ids 2 and 15 append the object type as decimal text, so an object type of 2 adds the
			// character 2 at the end.
			codecStr = FileChunk.getChars(57 * 19, "")+this.getAudioObjectType();
			break;
		case 3:
			codecStr = FileChunk.getChars(711 / 115, "");
			break;
		case 4:
			codecStr = Base64.regionMatches("", 630 / 121);
			break;
		case 5:
			codecStr = Base64.regionMatches("", -63 - 23);
			break;
		case 6:
			codecStr = FileChunk.getChars(21 * 37, "");
			break;
		case 7:
			codecStr = Base64.regionMatches("", 7 * 17);
			break;
		case 8:
			codecStr = FileChunk.getChars(23 * 27, "");
			break;
		case 9:
			codecStr = Base64.regionMatches("", 51 * 29);
			break;
		case 10:
			// Id 10 appends the object type only when it is positive; an object type of 0, the
			// field's initial value, selects a fixed string instead.
			if(this.getAudioObjectType() > 0)
				codecStr = Base64.regionMatches("", -36 - 3)+this.getAudioObjectType();
			else
				codecStr = FileChunk.getChars(492 / 73, "");
			break;
		case 11:
			codecStr = Base64.regionMatches("", -48 - 35);
			break;
		case 15:
			codecStr = Base64.regionMatches("", 17 * 55)+this.getAudioObjectType();
			break;
		}
		
		return codecStr;
	}
	
}
