package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;

/**
 * Describes one slot of a shared object: its AMF value, set from raw bytes (with or without a
 * deserialise context) or as AMFData, plus its version and the last operation and client id
 * recorded on it.
 */
public interface ISharedObjectSlot
{
	public AMFData getData();
	public void setData(byte[] value);
	public void setData(byte[] value, AMFDataContextDeserialize context);
	public void setData(AMFData value);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int soVersion);
	public int getLastOperation();
	public void setLastOperation(int lastOperation);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
}
