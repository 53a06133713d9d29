/*
 * A Runnable that deletes one DVR store's file system and reports the outcome back to the stream
 * manager. The constructor captures the manager, store and file system, and run uses all three to
 * delete, log and notify.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable
	implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;
	
	protected IDvrFileSystem fileSystem;
	protected IDvrStreamStore store;

	private IDvrStreamManager streamManager;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	/*
	 * Deletes the store's file system and notifies the stream manager of the outcome
	 */
	public void run()
	{
		// An exception counts as failure: it is logged with the base path and its stack trace is
		// printed, and then the warn branch below also runs.
		boolean success = false;
        try
        {
        	success = fileSystem.deleteFileSystem();
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(5 * 29,""),Base64.regionMatches("",1245 / 202), streamManager.getContextStr(), fileSystem.getBasePath(), ex.getMessage()), ex);
        	ex.printStackTrace();
        }
        
        if (success)
        {
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("",53*7),Base64.regionMatches("",3 - -10), streamManager.getContextStr(), fileSystem.getBasePath()));
        }
        else
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(108 + 63, ""), Base64.regionMatches("", 57 - -18), streamManager.getContextStr(), fileSystem.getBasePath()));
        
        // The manager is notified after both success and failure, with the store, file system and
        // outcome flag.
        streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}
}
