/*
 * Loads archived recordings for the stream manager given to init.
 */
package com.lanteza.wms.dvr;

public interface IDvrRecordingsLoader
{
	public abstract void loadArchivedRecordings();
	public abstract void init(IDvrStreamManager dvrMgr);
}
