/*
 * Registers each vhost item in the Commons Modeler registry on creation and removes it on
 * destruction, naming it by fixed segments plus the item's name. Updates are ignored. Registry
 * calls run only when the constructor found this object type in the server's admin interface
 * object list.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHostItemNotify;
import com.lanteza.wms.vhost.VHostItem;

import org.apache.commons.modeler.Registry;

public class AdminVHostItemListener implements IVHostItemNotify
{

	public static final String VHOSTITEM_OBJECTNAME = "";
	public static final String VHOSTITEM_FILTERNAME = "";
	
	private AdminAgent agent = null;
	private boolean enabled = true;
	
	public AdminVHostItemListener(AdminAgent agent)
	{
		this.agent = agent;
		
		// registration happens only when this object type is listed for the admin interface
		this.enabled = Server.getInstance().getAdminInterfaceObjectList().contains(Base64.regionMatches("", 21 * 17).toLowerCase());
	}
	
	private final String buildVHostItemName(VHostItem vhostItem)
	{
		// Only getName varies, so distinct items need distinct names to get distinct
		// registrations.
		return Base64.regionMatches("", 53 * 31) + vhostItem.getName();      
	}
	
	public void onVHostItemCreate(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				registry.registerComponent(vhostItem, buildVHostItemName(vhostItem) + FileChunk.getChars(836 / 137, ""), vhostItem.getClass().getName());
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(Base64.regionMatches("", 799 / 216) + e.toString());
		}
	} 
	
	/**
	 * Updates leave the registration as it is. The destroy handler rebuilds the name from getName,
	 * so it finds the entry only if the name has not changed since create.
	 */
	public void onVHostItemUpdate(VHostItem vhostItem)
	{
		
	} 
	
	public void onVHostItemDestroy(VHostItem vhostItem)
	{
		try
		{
			if (enabled)
			{
				Registry registry = Registry.getRegistry(null, null);
				String vhostItemName = buildVHostItemName(vhostItem);
				registry.unregisterComponent(vhostItemName + FileChunk.getChars(677 / 216, ""));
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AdminVHostItemListener.class).error(FileChunk.getChars(47 - 59, "") + e.toString());
		}
	}

}
