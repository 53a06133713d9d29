/*
 * Results wait in a pending list until flush turns each one into its serialized sample entry. Each
 * entry is appended as a fragment, and the running count and total byte size grow with it. flush
 * can be called many times, and each call adds to the output already built.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The sample encryption entries of one fragment: for each sample its IV and sub-sample map,
 * collected with add and written out (as PlayReadySampleInfo bytes) by flush.
 */
public class PlayReadySampleData
{
	private List<PlayReadyEncryptionResult> pending = new ArrayList<PlayReadyEncryptionResult>();
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private byte[] keyId = null;
	private int algorithmId = 1;
	private int ivLen = 8;
	private boolean subSamples = false;
	private int count = 0;
	private int size = 0;

	public void add(PlayReadyEncryptionResult result)
	{
		pending.add(result);
		// Once any result carries segments, the flag stays set for the whole object, so every
		// later flush writes sub-sample maps for all samples.
		if (result.getSegments() != null)
			subSamples = true;
	}

	public void flush()
	{
		for (PlayReadyEncryptionResult result : pending)
		{
			PlayReadySampleInfo info = new PlayReadySampleInfo();
			info.iv = result.getIv();
			// The flag is read at flush time. Example: add A without segments, add B with
			// segments, then flush: A is also written with a sub-sample map.
			if (subSamples)
			{
				List<PlayReadySubSampleInfo> segments = result.getSegments();
				// A sample without segments gets an empty sub-sample array, so every entry has the
				// same layout.
				info.subSample = (segments == null) ? new PlayReadySubSampleInfo[0] : segments.toArray(new PlayReadySubSampleInfo[segments.size()]);
			}
			byte[] bytes = info.getBytes();
			fragments.add(new PacketFragment(bytes, 0, bytes.length));
			size += bytes.length;
			count++;
		}
		// Cleared so that a later flush does not write the same results twice.
		pending.clear();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int getCount()
	{
		return count;
	}

	public int getSize()
	{
		return size;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}
}
