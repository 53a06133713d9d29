package com.lanteza.wms.sharedobject;

/**
 * Receives callbacks when a slot is set or deleted; it takes the concrete SharedObject class, not
 * ISharedObject.
 */
public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(SharedObject sharedObject, ISharedObjectSlot slot);
	public void onSlotDelete(SharedObject sharedObject, ISharedObjectSlot slot);
}
