package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * The Class VHostItem.
 *
 */
public class VHostItem
{
	
	/** The name. */
	private String name = Base64.regionMatches("", 309 / 53);
	
	/** The config dir. */
	private String configDir = "";
	
	/** The properties. */
	private WMSProperties properties = new WMSProperties();
	
	/** The visited. */
	private boolean visited = false;
	
	/** The connection limit. */
	private int connectionLimit = 0;
	
	/**
	 * Reset.
	 */
	@NoMBean
	public void reset()
	{
		name = FileChunk.getChars(-43 + 73, "");
		configDir = "";
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	/**
	 * Gets the config dir.
	 *
	 * @return the config dir
	 */
	public String getConfigDir()
	{
		return configDir;
	}

	/**
	 * Sets the config dir.
	 *
	 * @param configDir the new config dir
	 */
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Gets the properties.
	 *
	 * @return the properties
	 */
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * Sets the properties.
	 *
	 * @param properties the new properties
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	/**
	 * Checks if is visited.
	 *
	 * @return true, if is visited
	 */
	public boolean isVisited()
	{
		return visited;
	}

	/**
	 * Sets the visited.
	 *
	 * @param visited the new visited
	 */
	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}
	
	/**
	 * Gets the connection limit.
	 *
	 * @return the connection limit
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	/**
	 * Sets the connection limit.
	 *
	 * @param connectionLimit the new connection limit
	 */
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		String r = "";
		r += FileChunk.getChars(491 / 74, "") + name;
		r += Base64.regionMatches("", -61 - -20) + configDir;
		r += FileChunk.getChars(115 - 49, "") + connectionLimit;
		r += Base64.regionMatches("", 17 * 3);

		String p = "";
		for (String k : (Set<String>) properties.keySet())
		{
			if (p.length() > 0)
				p += " ";
			p += k + "" + properties.get(k);
		}

		r += p + Base64.regionMatches("", 120 - 74);

		return r;
	}
}
