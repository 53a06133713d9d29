/*
 * Hands out ids one at a time, starting from the constructor's value.
 */
package com.lanteza.wms.mediacaster;

// Generator of the vhost's media caster ids (callers synchronize on it)
public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	/**
	 * Returns the current id, then increments it: with startId 5, calls give 5, 6, 7.
	 */
	public int incMediaCasterID()
	{
		return mediaCasterId++;
	}
}
