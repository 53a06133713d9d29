package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup {

	private Set<String>names = new HashSet<String>();
	private String name = Base64.regionMatches("", 59 * 9);
	private long id = -1;
	private String hashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;

	public MediaStreamMapGroup()
	{
	}

	public boolean add(String name)
	{
		boolean result = false;
		synchronized(names)
		{
			hashString = null;
			result = names.add(name);
		}
		
		return result;
	}

	public boolean addAll(Collection<String> nameslist)
	{
		boolean result = false;
		synchronized(names)
		{
			hashString = null;
			result = names.addAll(nameslist);
		}
		
		return result;
	}

	public boolean remove(String name)
	{
		boolean result = false;
		synchronized(names)
		{
			hashString = null;
			result = names.remove(name);
		}
		
		return result;
	}

	public boolean contains(String name)
	{
		boolean result = false;
		synchronized(names)
		{
			result = names.contains(name); 
		}
		
		return result;
	}
	
	public void addNamesToSet(Set<String> nameset)
	{
		synchronized(names)
		{
			nameset.addAll(names);
		}
	}
	
	public Set<String> getNames()
	{
		Set<String>nameset = new HashSet<String>();
		synchronized(names)
		{
			nameset.addAll(names);
		}
		
		return nameset;
	}
	
	public String toHashString()
	{
		synchronized(names)
		{
			if (hashString != null)
				return hashString;
		}
		String result = "|" + name + "|";
		List<String>nameslist = new ArrayList<String>();
		synchronized(names)
		{
			nameslist.addAll(names);
			Collections.sort(nameslist);
			for(String n : nameslist)
			{
				result += n + "|";
			}

			hashString = result;
		}
		return result;
	}
	
	/**
	 * Returns the name of the MediaStreamMapGroup.
	 * 
	 * @return the name of the MediaStreamMapGroup
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name assigned to the MediaStreamMapGroup.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the id of the MediaStreamMapGroup.
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * Sets the id of the MediaStreamMapGroup.
	 */
	public void setId(long id)
	{
		this.id = id;
	}


	public MediaList getMediaList()
	{
		return mediaList;
	}
	
	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/**
	 * Returns the collection of properties assigned to the MediaStreamMapGroup.
	 */
	public WMSProperties getProperties() {
		return properties;
	}
	
	/**
	 * Return optional MediaStreamMapGroup properties.
	 * @param canBeNull - create the properties if they have not been created yet. 
	 */
	public WMSProperties getProperties(boolean canBeNull) {
		if (canBeNull)
		{
			if (properties == null)
				properties = new WMSProperties();
		}
		
		return properties;
	}
}
