/*
 * The fragment list is created empty with the object. The segment list stays null until the first
 * addSegment, and PlayReadySampleData reads that null as a sample with no sub-samples.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/**
 * One encrypted sample: its encrypted data, its IV and, for video, its clear/encrypted sub-sample segments.
 */
public class PlayReadyEncryptionResult
{
	private PacketFragmentList fragments = new PacketFragmentList();
	private byte[] iv = null;
	private List<PlayReadySubSampleInfo> segments = null;

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public byte[] getIv()
	{
		return iv;
	}

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	/**
	 * Each call appends one clear/encrypted pair in order; for example, a sample with 5 clear
	 * bytes followed by 100 encrypted bytes needs addSegment(5, 100).
	 */
	public void addSegment(int bytesClear, int bytesEncrypted)
	{
		if (segments == null)
			segments = new ArrayList<PlayReadySubSampleInfo>();
		PlayReadySubSampleInfo segment = new PlayReadySubSampleInfo();
		segment.bytesClear = bytesClear;
		segment.bytesEncrypted = bytesEncrypted;
		segments.add(segment);
	}

	public List<PlayReadySubSampleInfo> getSegments()
	{
		return segments;
	}
}
