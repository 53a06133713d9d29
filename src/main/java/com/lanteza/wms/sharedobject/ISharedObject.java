/*
 * Describes a named shared object that clients join and leave, with AMF properties to read and
 * set, slots to delete, and error replies to one client; whether it persists and a flush call are
 * part of the contract too.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;
import java.util.List;

public interface ISharedObject
{
	/**
	 * Each entry is a SharedObjectClient, which pairs a client with the version it holds.
	 */
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public boolean isPersistent();
	public void deleteSlot(IClient client, String key);
	public AMFData getProperty(String key);
	public void setProperty(String key, AMFData data);
	public void writeSetValueError(IClient client, String name, boolean allowsPut, String error, String slotId);
	/**
	 * The argument order differs from writeSetValueError: here slotId comes before error.
	 */
	public void writeDeleteError(IClient client, String name, boolean allowsPut, String slotId, String error);
	public void disconnect(IClient client);
	public String getName();
	public void flush();
}
