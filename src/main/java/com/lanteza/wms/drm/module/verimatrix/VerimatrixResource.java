/*
 * Identity is the position id string resourceId/position/drmProfile, which both equals and
 * hashCode use. Two objects with the same three values are therefore equal, whatever their key
 * bytes, URLs or access times.
 */
package com.lanteza.wms.drm.module.verimatrix;

// a key of a Verimatrix resource at one key position for one DRM profile: its bytes, its key URL and the key URL base
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String drmProfile = null;
	public byte[] keyBytes = null;
	public String keyUrl = null;
	public String keyId = null;
	public long lastAccessTime = -1;

	public VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String drmProfile)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.drmProfile = drmProfile;
	}

	public static String getPositionId(long resourceId, long position, String drmProfile)
	{
		// Example: 12, 3 and null give "12/3/null"; a null profile is written as the text null.
		return resourceId + "/" + position + "/" + drmProfile;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, drmProfile);
	}

	public boolean equals(Object obj)
	{
		// The id is rebuilt on every call, so changing any of the three public fields after the
		// object is in a hash set changes its hash.
		return (obj instanceof VerimatrixResource) && ((VerimatrixResource)obj).getPositionId().equals(getPositionId());
	}

	public int hashCode()
	{
		return getPositionId().hashCode();
	}
}
