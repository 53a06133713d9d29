package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Class VHostList.
 *
 */
public class VHostList
{

    /** The vhost map. */
    private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();

    /** Listeners */
    private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();

    /**
     * Load config.
     */
    public void loadConfig()
    {
        String vhostxml = Bootstrap.getVHostsXMLURL();
        if (vhostxml != null)
        {
            VHostListUtils.loadConfigFile(this, vhostxml);
        }
        else
        {
            System.out.println(FileChunk.getChars(10 -(-46), ""));
        }
    }

    /**
     * Reload config.
     */
    public void reloadConfig()
    {
        // Mark all VHostItems as not visited
        clearVisitedFlags();

        // Load the vhost config
        loadConfig();

        // Remove any vhosts that were not visited during load
        removeUnvisited();
    }

    /**
     * Clear visited flags.
     */
    private final void clearVisitedFlags()
    {
        synchronized (vhostMap)
        {
            for (VHostItem vhi : vhostMap.values())
            {
                vhi.setVisited(false);
            }
        }
    }

    /**
     * Removes the unvisited vhosts.
     */
    private final void removeUnvisited()
    {
        synchronized (vhostMap)
        {
            List<String> sortedKeys = new ArrayList<String>(vhostMap.keySet());
            Iterator<String> it = sortedKeys.iterator();
            while (it.hasNext())
            {
                String key = it.next();
                VHostItem vhi = vhostMap.get(key);
                if (!vhi.isVisited())
                {
                    notifyVHostItemDestroy(vhi);
                    vhostMap.remove(key);
                }
            }
        }
    }

    /**
     * Gets the vhost map.
     *
     * @return the vhost map
     */
    public Map<String, VHostItem> getVHostMap()
    {
        return vhostMap;
    }

    /**
     * Adds the vhost item listener.
     *
     * @param listener the listener
     */
    public void addVHostItemListener(IVHostItemNotify listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.add(listener);
        }
    }

    /**
     * Removes the vhost item listener.
     *
     * @param listener the listener
     */
    public void removeVHostItemListener(IVHostItemNotify listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * Notify about VHostItem creation.
     *
     * @param entry the entry
     */
    public void notifyVHostItemCreate(VHostItem entry)
    {
        ArrayList<IVHostItemNotify> listenersTmp = null;
        synchronized (this.listeners)
        {
            listenersTmp = new ArrayList<IVHostItemNotify>(this.listeners);
        }

        for (IVHostItemNotify listener : listenersTmp)
        {
            listener.onVHostItemCreate(entry);
        }
    }

    /**
     * Notify about VHostItem update.
     *
     * @param entry the entry
     */
    public void notifyVHostItemUpdate(VHostItem entry)
    {
        ArrayList<IVHostItemNotify> listenersTmp = null;
        synchronized (this.listeners)
        {
            listenersTmp = new ArrayList<IVHostItemNotify>(this.listeners);
        }

        for (IVHostItemNotify listener : listenersTmp)
        {
            listener.onVHostItemUpdate(entry);
        }
    }

    /**
     * Notify about VHostItem destruction.
     *
     * @param entry the entry
     */
    public void notifyVHostItemDestroy(VHostItem entry)
    {
        ArrayList<IVHostItemNotify> listenersTmp = null;
        synchronized (this.listeners)
        {
            listenersTmp = new ArrayList<IVHostItemNotify>(this.listeners);
        }

        for (IVHostItemNotify listener : listenersTmp)
        {
            listener.onVHostItemDestroy(entry);
        }
    }

    /**
     * Gets the vHost names.
     *
     * @return the vHost names
     */
    public List<String> getVHostNames()
    {
        synchronized (vhostMap)
        {
            return new ArrayList<String>(vhostMap.keySet());
        }
    }

    /**
     * Gets the vHost items.
     *
     * @return the vHost items
     */
    public List<VHostItem> getVHostItems()
    {
        synchronized (vhostMap)
        {
            return new ArrayList<VHostItem>(vhostMap.values());
        }
    }

}
