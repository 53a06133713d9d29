/*
 * Holds a named, ordered list of MediaListSegment objects with optional WMSProperties. It renders
 * them as labelled debug text or as SMIL-style text by calling each segment's matching method in
 * list order. Every accessor and mutator synchronizes on one lock object, and addSegment hands
 * that same object to each segment it adds, so list, segments and their later renditions can share
 * one monitor. Readers receive copies of the list or single elements, never the live list.
 */
package com.lanteza.wms.medialist;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MediaList {

	
	protected String name = null;
	protected List<MediaListSegment> segments = new ArrayList<MediaListSegment>();
	protected WMSProperties properties = null;
	
	/**
	 * addSegment passes this object to each added segment. getLock returns it, so a caller can
	 * hold it across several calls that must not interleave with other changes.
	 */
	protected Object lock = new Object();
	
	public MediaList() {
	}
	
	public String toString() {
		StringBuffer output = new StringBuffer();

		// A header label comes first, then the name between two more labels. A null name is
		// appended as the text "null" by string concatenation.
		output.append(FileChunk.getChars(-33 - 37, ""));
		output.append(Base64.regionMatches("", 19 * 29) + name + Base64.regionMatches("", -48 - -19));
		
		// The properties block appears only once properties exist, for example after
		// getProperties(true). Each entry is printed as key, separator label and value, and a null
		// value is replaced by a fixed label.
		if (this.properties != null) {
			output.append(FileChunk.getChars(27 - -2, ""));
			for (String key : (Set<String>) this.properties.keySet()) {
				Object val = this.properties.get(key); 
				output.append(key + Base64.regionMatches("", 46 - -60) + (val == null ? Base64.regionMatches("", -57 - -40) : ("" + val.toString() + "")) + "");
			}
			output.append(FileChunk.getChars(53 * 17, ""));			
		}

		output.append(FileChunk.getChars(27 * 27, ""));
		for (MediaListSegment segment : segments)
		{
			output.append(segment.toString() + "");
		}
		output.append("");


		output.append("");

		return output.toString();
	}
	
	public String toSMILString() {
		StringBuffer output = new StringBuffer();
		output.append(Base64.regionMatches("", 83 + 102));
		
		for (MediaListSegment segment : segments)
		{
			output.append(segment.toSMILString());
		}
		
		output.append(Base64.regionMatches("", 17 - 3));

		return output.toString();
	}
	
	/**
	 * Drops every segment and the properties but keeps the name. Segments removed here still hold
	 * this list's lock and their back-reference to it.
	 */
	public void reset() {
		synchronized(lock)
		{
			segments.clear();
			this.properties = null;
		}
		
	}
	
	/**
	 * The list is copied under the lock, so later adds or removes on this list don't change the
	 * returned list; the segment objects themselves are shared.
	 */
	public List<MediaListSegment> getSegment() {
		List<MediaListSegment> renditionArray = new ArrayList<MediaListSegment>();
		synchronized(lock)
		{
			renditionArray.addAll(segments);
		}
		return renditionArray;
	}
	
	public void addSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			segments.add(segment);
			segment.setLock(lock);
			segment.setMediaList(this);
		}
		
	}
	
	/**
	 * An index at or past the end appends, so index 5 with 2 segments puts the segment at position
	 * 2. A negative index makes ArrayList throw IndexOutOfBoundsException.
	 */
	public void addSegment(int index,MediaListSegment segment) {
		synchronized(lock)
		{
			if (index < segments.size())
				segments.add(index, segment);
			else
				segments.add(segment);
			
			segment.setLock(lock);
			segment.setMediaList(this);
		}
		
	}

	public void removeSegment(MediaListSegment segment) {
		synchronized(lock)
		{
			segments.remove(segment);
		}
		
	}

	/**
	 * Returns null instead of throwing when the index is at or past the size; a negative index
	 * still throws from ArrayList.
	 */
	public MediaListSegment removeSegment(int index) {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > index)
			{
				segment = segments.remove(index);
			}
		}
		
		return segment;
	}

	public void clearSegments() {
		synchronized(lock)
		{
			segments.clear();
		}
		
	}

	public MediaListSegment getFirstSegment() {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size() > 0)
				segment = segments.get(0);
		}
		return segment;
	}

	public MediaListSegment getSegment(int index) {
		MediaListSegment segment = null;
		synchronized(lock)
		{
			if (segments.size()>index)
				segment = segments.get(index);
		}
		return segment;
	}


	public Object getLock() {
		return lock;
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
}
