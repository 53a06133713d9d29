/*
 * Every method touching the entry map is synchronized on the playlist. Each put or remap renumbers
 * the entries so that every index equals its position in insertion order. Lookups work by bitrate
 * key or by that index, and the list getters return fresh copies. The audio settings are plain
 * fields kept beside the map.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// the renditions of a live (SMIL) playlist by bitrate, in playlist order, and its audio source
public class SmoothStreamingLivePlaylist
{
	/**
	 * Re-putting an existing bitrate replaces its entry but keeps the old position and index.
	 */
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateAudio = 0;

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		entries.put(bitrate, entry);
		reindex();
	}

	private final void reindex()
	{
		int index = 0;
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			entry.setIndex(index++);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		List<SmoothStreamingLivePlaylistEntry> list = new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values());
		// Builds a list on each call; a negative or out-of-range index gives null.
		return index >= 0 && index < list.size() ? list.get(index) : null;
	}

	public synchronized List<String> getBitrates()
	{
		return new ArrayList<String>(entries.keySet());
	}

	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
			streamNames.add(entry.getStreamName());
		return streamNames;
	}

	// re-keys the entries: bitrateMap maps the current key to the bitrate the manifest uses
	public synchronized void remapBitrates(Map<String, String> bitrateMap)
	{
		// Order is kept, and a key absent from bitrateMap stays as it is. If two keys map to the
		// same new key, the later entry replaces the earlier one in the earlier one's position;
		// for example, {300: A, 800: B} with 800 mapped to 300 leaves only B, at index 0.
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> item : entries.entrySet())
		{
			String newKey = bitrateMap.get(item.getKey());
			if (newKey == null)
				newKey = item.getKey();
			item.getValue().setBitrate(newKey);
			newEntries.put(newKey, item.getValue());
		}
		entries = newEntries;
		reindex();
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
	}

	public void setEntryType(int entryType)
	{
	}
}
