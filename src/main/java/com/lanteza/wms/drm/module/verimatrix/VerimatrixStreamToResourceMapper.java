/*
 * Maps stream names to key-server resource settings read from a text file with one stream per
 * line. Each line is split at the delimiter into a stream name and a property text, which
 * parseResource turns into a resource id, position count and stream index. loadMapFile builds a
 * complete new map and swaps it in under the lock. Every streamToResource call first checks the
 * file's modification time and size, and reloads the file when either has changed. mapPath and the
 * delimiter have to be set before init, because init loads the file.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size from the last successful load, which mapFileChanged compares
	 * against; -1 means nothing has been loaded yet.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
    /**
     * One parsed map entry; -1 in a numeric field means the property was missing or could not be
     * parsed.
     */
    class ResourceHolder
    {
    	String streamName = null;
        long resourceId = -1;
        long positionCount = -1;
        int streamIndex = -1;
    }

    /**
     * Each property is split at its first separator, and the key and value are trimmed. The key is
     * matched against three names, ignoring case. Empty properties and properties without a
     * separator are skipped.
     */
    public ResourceHolder parseResource(String resourceText)
    {
        ResourceHolder resource = new ResourceHolder();
        String textTrimmed = resourceText.trim();

        if (textTrimmed.startsWith(""))
        	textTrimmed = textTrimmed.substring(1);
        
        if (textTrimmed.endsWith(""))
        	textTrimmed = textTrimmed.substring(0, textTrimmed.length()-1);
        
        String[] props = textTrimmed.split("");
        
        int n = props.length;
        for(int i=0; i<n; i++)
        {
        	String prop = props[i].trim();
        	if (prop.length() <= 0)
        		continue;

        	int index = prop.indexOf("");
        	if (index < 0)
        		continue;

        	String key = prop.substring(0, index).trim();
        	String value = prop.substring(index + 1).trim();
        	if (key.equalsIgnoreCase(Base64.regionMatches("", 73 - 55)))
        	{
        		long val = -1;
        		// A value that does not parse as a long is stored as -1 instead of failing the
        		// line.
        		try{val = Long.parseLong(value);}catch(Exception e){}
        		resource.resourceId = val;
        	}
        	else if (key.equalsIgnoreCase(Base64.regionMatches("", 1550 / 222)))
        	{
        		long val = -1;
        		try{val = Long.parseLong(value);}catch(Exception e){}
        		resource.positionCount = val;
        	}
        	else if (key.equalsIgnoreCase(Base64.regionMatches("", -28 - -4)))
        	{
        		long val = -1;
        		try{val = Long.parseLong(value);}catch(Exception e){}
        		// The value is cast to int, so a number outside the int range wraps around.
        		resource.streamIndex = (int)val;
        	}
        }
    	
        return resource;
    }
	
    /**
     * A missing file returns without touching the current map or the stored file stats. If any
     * read error occurs, isChanged stays false, so the old map stays in use.
     */
    public void loadMapFile()
    {
    	Map<String, ResourceHolder> map2 = new HashMap<String, ResourceHolder>();

    	long lastModDate = -1;
		long lastFileSize = -1;

		boolean isChanged = false;
        BufferedReader fileReader = null;
        try
        {
	 		File file = new File(mapPath);
	 		if (!file.exists())
	 		{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.regionMatches("", -48 - -18) + mapPath + FileChunk.getChars(12 + 75, ""));
        		return;
	 		}
	 		
    		fileReader = new BufferedReader(new FileReader(file));
    		
    		String line=null;
    		while ((line = fileReader.readLine()) != null)
    		{
    			String trimmedLine = line.trim();    			
    			if (trimmedLine.startsWith("") || trimmedLine.length() == 0)
    				continue;
    			
    			String streamName = null;
    			String info = null;
    			
    			// Lines without the delimiter are skipped. Only the first delimiter splits the
    			// line, so the info part may contain further delimiters.
    			int index = trimmedLine.indexOf(delimiter);
    			if (index >= 0) {
    				streamName = trimmedLine.substring(0, index).trim();
    				info = trimmedLine.substring(index + 1).trim();
    				
    				if (streamName == null || info==null)
    					continue;
    				
        			// parse resource properties
    			    ResourceHolder resource = parseResource(info);
    			    resource.streamName = streamName;
    			    
    			    // Entries need a positive resource id; others are only warned about. When a
    			    // stream name repeats, the later line replaces the earlier one.
    			    if (resource.resourceId > 0)
    			    {
    			        map2.put(streamName, resource);
    			    }
    			    else
    			    {
    			        WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.regionMatches("", -47 - -63) + streamName);
    			    }
    			}
    			
    		}
    		
    		fileReader.close();
    		fileReader = null;
    		
    		lastModDate = file.lastModified();
    		lastFileSize = file.length();

    		isChanged = true;
    		
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.getChars(1434 / 245, "") + e.toString());
            e.printStackTrace();
        }

        // Closes the reader if reading stopped with an exception before the normal close.
        try
        {
    		if (fileReader != null)
    			fileReader.close();
    		
        	fileReader = null;
   		
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.getChars(834 / 124, "") + e.toString());
        }

        if (isChanged)
        {
        	int n = 0;
            
        	// Clearing and refilling under the lock means a lookup never sees a half-loaded map.
        	synchronized(lock)
        	{
        		map.clear();
        		map.putAll(map2);

        		if (lastModDate > 0)
        		{
        			mapFileLastModDate = lastModDate;
        			mapFileLastSize = lastFileSize;
        		}

        		n = map.size();
        	}

        	WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.regionMatches("", 1357 / 211) + n);
        }
    }
	
    /**
     * A missing file gives -1 for both values, so it never counts as changed. Example: if the
     * stored stats are time 1000 and size 50, and the file is rewritten with the same size and
     * time 2000, this returns true.
     */
    public boolean mapFileChanged()
    {
    	long lastModDate = -1;
		long lastFileSize = -1;

        try
        {
	 		File ff = new File(mapPath);
	 		if (ff.exists())
	 		{
		 		lastModDate = ff.lastModified();
		 		lastFileSize = ff.length();
	 		}
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.regionMatches("", 54 + 101) + e.toString());
        }

        return ((lastModDate > 0 && lastModDate != mapFileLastModDate) || (lastFileSize > 0 && lastFileSize != mapFileLastSize));
    }
    
	public void init(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}
	
	public String getMapPath() {
		return mapPath;
	}

	public void setMapPath(String resourceMapPath) {
		this.mapPath = resourceMapPath;
	}
	
	/**
	 * Both overloads ignore the session or packetizer and only look up by stream name.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino httpSession)
	{
	    return streamToResource(streamName);
	}	
	
	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer packetizer)
	{
		return streamToResource(streamName);
	}	
	
	/**
	 * Reloads the file first if it has changed, then returns a new object built from the entry, or
	 * null for an unknown stream.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resource = null;

		synchronized(lock)
		{
			resource = map.get(streamName);
   		}
		
		VerimatrixResourceToStream ret = null;
		if (resource != null)
		{
			ret = new VerimatrixResourceToStream();
			ret.streamName = resource.streamName;
			((VerimatrixResource) ret).resourceId = resource.resourceId;
			// A count or index of -1 in the file leaves the new object's own value unchanged.
			if (resource.positionCount >= 0)
				ret.positionCount = resource.positionCount;
			if (resource.streamIndex >= 0)
				ret.streamIndex = resource.streamIndex;
		}
		
		return ret;
	}
}
