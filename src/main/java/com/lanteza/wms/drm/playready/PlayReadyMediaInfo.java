/*
 * Stores the system id and header bytes by reference, and can render the id as text.
 */
package com.lanteza.wms.drm.playready;

/**
 * The PlayReady protection of a media file: the DRM system id and its header data.
 */
public class PlayReadyMediaInfo
{
	private byte[] systemId = null;
	private byte[] extraData = null;

	public void setSystemId(byte[] systemId)
	{
		this.systemId = systemId;
	}

	// the system id as a GUID string (8-4-4-4-12 hex digits)
	public String getSystemIdAsString()
	{
		if (systemId == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < systemId.length; i++)
		{
			// Dashes go before bytes 4, 6, 8 and 10, which gives the 8-4-4-4-12 layout for a
			// 16-byte id; ids of other lengths get dashes at the same positions.
			if (i == 4 || i == 6 || i == 8 || i == 10)
				sb.append('-');
			sb.append(String.format("%02X", systemId[i] & 0xff));
		}
		return sb.toString();
	}

	public byte[] getExtraData()
	{
		return extraData;
	}

	public void setExtraData(byte[] extraData)
	{
		this.extraData = extraData;
	}
}
