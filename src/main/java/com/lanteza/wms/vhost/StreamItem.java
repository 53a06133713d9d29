package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

/**
 * The Class StreamItem.
 *
 */
public class StreamItem
{

    /** The name. */
    private String name = null;

    /** The description. */
    private String description = "";
    /** The base class. */
    private String baseClass = null;

    /** The play class. */
    private String playClass = null;

    /** The properties. */
    private WMSProperties properties = new WMSProperties();

    /**
     * Instantiates a new stream item.
     *
     * @param _name the _name
     * @param _baseClass the _base class
     * @param _playClass the _play class
     */
    public StreamItem(String _name, String _baseClass, String _playClass)
    {
        name = _name;
        baseClass = _baseClass;
        playClass = _playClass;
    }

    /**
     * Gets the base class.
     *
     * @return the base class
     */
    public String getBaseClass()
    {
        return baseClass;
    }

    /**
     * Sets the base class.
     *
     * @param baseClass the new base class
     */
    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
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
     * Gets the play class.
     *
     * @return the play class
     */
    public String getPlayClass()
    {
        return playClass;
    }

    /**
     * Sets the play class.
     *
     * @param playClass the new play class
     */
    public void setPlayClass(String playClass)
    {
        this.playClass = playClass;
    }

    /**
     * Sets the property.
     *
     * @param key the key
     * @param value the value
     */
    public void setProperty(String key, String value)
    {
        properties.setProperty(key, value);
    }

    /**
     * Clear property.
     *
     * @param key the key
     */
    public void clearProperty(String key)
    {
        properties.remove(key);
    }

    /**
     * Gets the property.
     *
     * @param key the key
     * @return the property
     */
    public String getProperty(String key)
    {
        return properties.getPropertyStr(key);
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
     * Gets the description.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Sets the description.
     *
     * @param description the new description
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    @Override
    public String toString()
    {
        String r = "";
        r += Base64.regionMatches("", 21*9) + name;
        r += FileChunk.getChars(1735/253, "") + description;
        r += Base64.regionMatches("", 63*25) + baseClass;
        r += FileChunk.getChars(-1 - 46, "") + playClass;
        r += FileChunk.getChars(37 - 43, "");

        String p = "";
        for (String k : (Set<String>) properties.keySet())
        {
            if (p.length() > 0)
                p += " ";
            p += k + "" + properties.get(k);
        }

        r += p + Base64.regionMatches("", 72 - 2);

        return r;
    }
}
