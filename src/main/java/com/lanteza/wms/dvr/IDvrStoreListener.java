/*
 * Follows a stream store's life: creation, init and destruction, storage loaded by a manager, and
 * storage deleted from a file system, with a flag saying whether the file went too.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public abstract void dvrStreamStoreCreate(IDvrStreamStore streamStore);
	public abstract void dvrStreamStoreInit(IDvrStreamStore streamStore);
	public abstract void dvrStreamStoreDestroy(IDvrStreamStore streamStore);
	public abstract void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore streamStore);
	public abstract void dvrStreamStorageDeleted(IDvrStreamStore streamStore, IDvrFileSystem storage, boolean deleteFile);
}
