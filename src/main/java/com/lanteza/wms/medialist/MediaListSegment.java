/*
 * Groups an ordered list of MediaListRendition objects for one MediaList entry, with optional
 * WMSProperties, and renders them as debug or SMIL-style text by calling each rendition's matching
 * method in order. addRendition gives each rendition this segment's current lock and a
 * back-reference to the segment. MediaList.addSegment later swaps this segment's lock but leaves
 * already-added renditions on the old object. The segment must therefore join its list before
 * renditions are added for all of them to share the list's monitor.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaListSegment {

	protected Object lock = new Object();
	protected MediaList mediaList = null;
	/**
	 * Guarded by lock. Readers get a copy or a single element, never this list itself.
	 */
	protected List<MediaListRendition> renditions = new ArrayList<MediaListRendition>();
	protected WMSProperties properties = null;

	public MediaListSegment() {
	}

	public String toString() {
		
		StringBuffer output = new StringBuffer();

		output.append(Base64.regionMatches("", -31 - -39));

		if (this.properties != null) {
			output.append(FileChunk.getChars(-66 - 63, ""));
			for (String key : (Set<String>) this.properties.keySet()) {
				Object val = this.properties.get(key); 
				output.append(key + FileChunk.getChars(-16 - -58, "") + (val == null ? FileChunk.getChars(41 * 3, "") : ("" + val.toString() + "")) + "");
			}
			output.append(Base64.regionMatches("", 23 * 21));			
		}

		output.append(FileChunk.getChars(-7 - 19, ""));
		
		for (MediaListRendition rendition : renditions)
		{
			output.append(rendition.toString() + "");
		}
		
		output.append("");


		output.append("");
		
		return output.toString();
	}

	public String toSMILString() {
		StringBuffer output = new StringBuffer();
		output.append(Base64.regionMatches("", 7 - 26));

		for (MediaListRendition rendition : renditions)
		{
			output.append(rendition.toSMILString());
		}
		
		output.append(FileChunk.getChars(987 / 175, ""));
		return output.toString();
	}

	/**
	 * The list is copied under the lock, so later changes to the segment don't show up in the
	 * returned list; the rendition objects are shared.
	 */
	public List<MediaListRendition> getRenditions() {
		List<MediaListRendition> renditionArray = new ArrayList<MediaListRendition>();
		synchronized(lock)
		{
			renditionArray.addAll(renditions);
		}
		return renditionArray;
	}

	public void addRendition(MediaListRendition rendition) {
		synchronized(lock)
		{
			renditions.add(rendition);
			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
		
	}

	/**
	 * An index at or past the end appends, for example index 9 with 3 renditions lands at position
	 * 3. A negative index makes ArrayList throw IndexOutOfBoundsException.
	 */
	public void addRendition(int index,MediaListRendition rendition) {
		synchronized(lock)
		{
			if (index < renditions.size())
				renditions.add(index, rendition);
			else
				renditions.add(rendition);

			rendition.setLock(lock);
			rendition.setMediaListSegment(this);
		}
		
	}

	public void removeRendition(MediaListRendition segment) {
		synchronized(lock)
		{
			renditions.remove(segment);
		}
		
	}

	/**
	 * Returns null when the index is at or past the size; a negative index still throws from
	 * ArrayList.
	 */
	public MediaListRendition removeRendition(int index) {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size()>index)
			{
				rendition = renditions.remove(index);
			}
		}
		return rendition;
	}

	/**
	 * Empties the rendition list. Removed renditions keep this segment's lock and their
	 * back-reference to it.
	 */
	public void clearSegments() {
		synchronized(lock)
		{
			renditions.clear();
		}
		
	}

	public MediaListRendition getFirstRendition() {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > 0)
				rendition = renditions.get(0);
		}
		return rendition;
	}

	public MediaListRendition getRendition(int index) {
		MediaListRendition rendition = null;
		synchronized(lock)
		{
			if (renditions.size() > index)
				rendition = renditions.get(index);
		}
		return rendition;
	}


	public Object getLock() {
		return lock;
	}


	/**
	 * Set by MediaList.addSegment. Renditions added before that call still hold the previous lock
	 * object, because the new lock is not passed on to them.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}


	public MediaList getMediaList() {
		synchronized(lock)
		{
			return mediaList;
		}
	}


	public void setMediaList(MediaList mediaList) {
		synchronized(lock)
		{
			this.mediaList = mediaList;
		}
	}


	public WMSProperties getProperties() {
		synchronized(lock)
		{
			return properties;
		}
	}


	/**
	 * Creates the properties lazily on request, after which toString starts printing the
	 * properties block.
	 */
	public WMSProperties getProperties(boolean create) {
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

}
