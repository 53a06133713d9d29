/*
 * Callbacks for when a vhost item is created, updated or destroyed.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	void onVHostItemCreate(VHostItem vhostItem);
	void onVHostItemUpdate(VHostItem vhostItem);
	void onVHostItemDestroy(VHostItem vhostItem);
}
