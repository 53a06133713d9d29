/*
 * Holds the per-track settings and running state that the fragment writers read: timescales,
 * sample flags, brands, box versions and track codec data. Every field is public and mutable.
 * MP4TextTrackFragmentWriter.getFragmentSize reads readAheadDurations from it.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 0xC0;
	public int firstSampleFlags = 0x40;
	public long lastTimecode = 0;
	public boolean writeUUID = true;
	public long timescaleAdjust = 10000;
	public long timescale = 90000;
	public long startTimecode = 0;
	public long duration = 0;
	public int trunFlags = 0xB00;
	public long tfhdDefaultSampleFlags = -1;
	
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = FileChunk.getChars(33+53, "");
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[] { Base64.regionMatches("", 47*63), FileChunk.getChars(606/110, ""), FileChunk.getChars(675/119, "")};
	public String componentName = FileChunk.getChars(37*17, "");
	public long createTime = 0;
	public int mediaSize = 0;
	
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0;
	public long trackTimescale = 90000;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	
	/**
	 * These start as empty arrays rather than null, so their length can be read directly. With no
	 * entries, getFragmentSize adds only the fixed 29 bytes for this part.
	 */
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	/**
	 * Sets createTime to the current time in whole seconds counted from the MP4 epoch. For
	 * example, 1,700,000,000,000 ms becomes 1,700,000,000 s, and adding 2,082,844,800 gives
	 * 3,782,844,800.
	 */
	public MP4FragmentWriterMedia()
	{
		createTime = new Date().getTime();
		createTime = (int)(createTime/1000);				// convert to seconds
		createTime = createTime + 0x7C25B080;				// add seconds from 1904-01-01 to the Unix epoch
	}
}
