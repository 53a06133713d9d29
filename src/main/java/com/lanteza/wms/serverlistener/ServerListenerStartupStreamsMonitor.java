/*
 * Watches each configured application instance's stream storage directory, starting a media-caster
 * stream for every newly found file whose name ends with one of the extension filters and stopping
 * the stream once that file is gone. onServerInit reads server properties, resolves each listed
 * application instance, wraps it in a StartupStreamsAppInstance keyed by vhost name plus context,
 * and starts a daemon StartupStreamsMonitorThread if any were registered. That thread calls every
 * wrapper's run() at the configured frequency. Each run() clears touched flags, rescans the
 * directory, starts new files and then stops untouched ones. onServerShutdownStart tells the
 * thread to leave its loop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ServerListenerStartupStreamsMonitor implements IServerNotify2
{
	/**
	 * Tracks one file whose stream has been started; the touched flag records whether the most
	 * recent directory scan still found it.
	 */
	class StartupStreamsFile
	{
		/**
		 * Cleared by resetTouched before each scan and set by scanDirectory when the file is seen
		 * again, so after a scan false means the file disappeared.
		 */
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}

		public boolean isTouched()
		{
			return touched;
		}

		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}

		public String getFileName()
		{
			return fileName;
		}
	}
	
	/**
	 * Per-instance monitor state: the settings used to start streams plus the map of files already
	 * handed to the media caster.
	 */
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Keyed by the name passed to startMediaCasterStream, which includes any subdirectory
		 * prefix; an entry is present from the start attempt until stopStreams removes it.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		/**
		 * These field defaults are replaced first by the setters called from onServerInit and then
		 * by init, which prefers app-instance properties.
		 */
		String streamPrefix = FileChunk.getChars(126 + 124, "");
		String mediaCasterType = Base64.regionMatches("", 508 / 130);
		String[] extensionFilters = new String[0];
		String extensionFilterText = FileChunk.getChars(31 + 43, "");

		/**
		 * Only stores the name and instance; callers must apply the setters and call init before
		 * run is used.
		 */
		public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
		{
			this.name = name;
			this.appInstance = appInstance;
		}

		/**
		 * Each property lookup falls back to the current field value, so an app-instance property
		 * overrides the server-level value set earlier and an absent one keeps it.
		 */
		public void init()
		{
			WMSProperties appInstanceProps = appInstance.getProperties();
			streamPrefix = appInstanceProps.getPropertyStr(Base64.regionMatches("", 61 * 19), streamPrefix);
			mediaCasterType = appInstanceProps.getPropertyStr(Base64.regionMatches("", 849 / 213), mediaCasterType);
			extensionFilterText = appInstanceProps.getPropertyStr(FileChunk.getChars(51 - 12, ""), extensionFilterText);
			
			// Must follow the property reads so the array is built from the final filter text.
			loadExtensionFilters();
			
			String streamStoragePath = appInstance.getStreamStoragePath();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(47 * 33, "")+name+Base64.regionMatches("", 103 - 84)+streamStoragePath);
		}

		/**
		 * Splits the filter text, trims each piece and drops blanks, e.g. pieces "mp4 ", " ",
		 * "flv" become {"mp4","flv"}. An empty result makes scanDirectory skip every file, so no
		 * streams start.
		 */
		private final void loadExtensionFilters()
		{
			String[] extensionFiltersExp = extensionFilterText.split(Base64.regionMatches("", 40 - -21));

			List<String> tempFilter = new ArrayList<String>(); 
			
			for(int i=0;i<extensionFiltersExp.length;i++)
			{
				String extensionFilter = extensionFiltersExp[i].trim();
				if(extensionFilter.length()>0)
					tempFilter.add(extensionFilter);
			}
			
			if(tempFilter.size()>0)
			{
				extensionFilters = new String[tempFilter.size()];
				
				int i=0;
				for(String item : tempFilter)
				{
					extensionFilters[i++]=item;
				}
			}
			else
			{
				extensionFilters = new String[0];
			}
		}

		/**
		 * Runs before every scan so only files found by that scan end up touched.
		 */
		private final void resetTouched()
		{
			Collection<StartupStreamsFile> files = this.files.values();
			for(StartupStreamsFile file: files)
			{
				file.setTouched(false);
			}
		}

		/**
		 * Returns the names of tracked files that the latest scan did not touch; these are the
		 * ones to stop.
		 */
		private final List<String> collectUntouched()
		{
			List<String> untouchedFiles = new ArrayList<String>();
			Collection<StartupStreamsFile> files = this.files.values();
			for(StartupStreamsFile file: files)
			{
				if(!file.isTouched())
				{
					untouchedFiles.add(file.getFileName());
				}
			}
			return untouchedFiles;
		}

		/**
		 * Recursively walks dir, marking tracked files as touched and appending untracked files
		 * that match a filter to newFiles; prefix carries the path of subdirectories already
		 * descended.
		 */
		private final void scanDirectory(File dir, String prefix, List<String> newFiles)
		{
			try
			{
				File[] contentsNames = null;
				try
				{
					// listFiles returns null when dir is not a readable directory, in which case
					// nothing is scanned.
					contentsNames = dir.listFiles();
				}
				catch(Exception e)
				{
				}
				
				if(contentsNames == null)
					return;

				for (int i=0; i<contentsNames.length;i++)
				{
					File fileTest = contentsNames[i];
					String fileName = fileTest.getName();
				
					if(fileName.equals("") || fileName.equals(Base64.regionMatches("", 1503 / 236)))
						continue;
						
					// Subdirectories are scanned with the prefix extended by their name, so nested
					// files are tracked under a name that includes their directory.
					if (fileTest.isDirectory())
					{
						String newPrefix = prefix;
						if(newPrefix.length()>0)
							newPrefix += "";

						newPrefix += fileName;

						scanDirectory(fileTest,newPrefix,newFiles);
					}
					else if (fileTest.isFile())
					{
						int j = 0;
						// Case-insensitive suffix match that stops at the first matching filter;
						// with filters {".mp4"}, "Clip.MP4" breaks at j=0, while "a.txt" runs j up
						// to 1, equal to the length, and is skipped.
						for(j=0; j<extensionFilters.length;j++)
						{
							if(fileName.toLowerCase().endsWith(extensionFilters[j].toLowerCase()))
								break;
						}
	
						if(j==extensionFilters.length)
							continue;

						if(prefix.length()>0)
						{
							fileName = prefix+""+fileName;
						}

						// Files already tracked are only marked as still present; only unknown
						// files become new streams.
						StartupStreamsFile existingFile = files.get(fileName);
						if(existingFile != null)
						{
							existingFile.setTouched(true);
						}
						else
						{
							newFiles.add(fileName);
						}
					}
				}
			}
			catch(Exception e)
			{
			}
		}
		
		/**
		 * Each file is put in the map before the start call, so a file whose start throws stays
		 * tracked and is not attempted again on later scans.
		 */
		private final void startStreams(List<String> files)
		{
			for(String fileName: files)
			{
				StartupStreamsFile file = new StartupStreamsFile(fileName);
				this.files.put(fileName, file);

				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", 848 / 221)+name+FileChunk.getChars(1578 / 243, "")+fileName);
				try
				{
					appInstance.startMediaCasterStream(fileName, streamPrefix, mediaCasterType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches("", 120 + 28)+name+""+fileName+FileChunk.getChars(66 - 37, "")+e.toString());
				}
			}
		}

		/**
		 * The entry is removed before stopping, so a stop that throws is logged and not retried.
		 */
		private final void stopStreams(List<String> files)
		{
			for(String fileName: files)
			{
				this.files.remove(fileName);
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", 25 * 51)+name+FileChunk.getChars(48 - -36, "")+fileName);
				try
				{
					appInstance.stopMediaCasterStream(fileName);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(964 / 166, "")+name+""+fileName+FileChunk.getChars(116 - 13, "")+e.toString());
				}
			}
		}
		
		/**
		 * If the storage path is null or missing, run returns before resetTouched, so tracked
		 * streams are left running rather than treated as removed.
		 */
		public void run()
		{
			try
			{
				String streamStoragePath = appInstance.getStreamStoragePath();
				if(streamStoragePath == null)
					return;

				File streamStorageDir = new File(streamStoragePath);
				if(!streamStorageDir.exists())
					return;

				resetTouched();

				List<String> newFiles = new ArrayList<String>();
				scanDirectory(streamStorageDir, "", newFiles);
				
				// Must be collected before startStreams, since entries it adds start untouched and
				// would otherwise be stopped in the same pass.
				List<String> removedFiles = collectUntouched();

				// Start any new files first
				startStreams(newFiles);
				
				// Stop anything that is no longer in the directory
				stopStreams(removedFiles);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(61 - 14, "")+name+Base64.regionMatches("", 43 * 11)+e.toString());
			}
		}

		public String getStreamPrefix()
		{
			return streamPrefix;
		}

		public void setStreamPrefix(String streamPrefix)
		{
			this.streamPrefix = streamPrefix;
		}

		public String getMediaCasterType()
		{
			return mediaCasterType;
		}

		public void setMediaCasterType(String mediaCasterType)
		{
			this.mediaCasterType = mediaCasterType;
		}

		public String[] getExtensionFilter()
		{
			return extensionFilters;
		}

		public void setExtensionFilter(String[] extensionFilter)
		{
			this.extensionFilters = extensionFilter;
		}
		
		public void setExtensionFilter(String extensionFilter)
		{
			extensionFilterText = extensionFilter;
		}
		
		
	}
	
	/**
	 * Polling loop that runs every registered instance's scan in turn until stopRunning is called.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		/**
		 * monitorFrequency is the minimum gap in ms between scan passes, measured from the end of
		 * the previous pass; sleepInterval sets how often that is checked, e.g. with 1000 and 250
		 * the next pass starts on the first 250 ms tick at least 1000 ms after the last pass
		 * ended.
		 */
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * Negative until the first pass, so the first loop iteration scans at once.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * The running flag is read under the same monitor in run, so the loop exits at its next
		 * check, at most one scan pass plus one sleep later.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int monitorFrequency)
		{
			this.monitorFrequency = monitorFrequency;
		}

		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", 41 * 37));
			
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}
				
				long currTime = System.currentTimeMillis();
				if(lastRunTime < 0 || (currTime-lastRunTime) >= monitorFrequency)
				{
					Iterator<StartupStreamsAppInstance> appInstances_it = appInstances.values().iterator();

					while(appInstances_it.hasNext())
					{
						StartupStreamsAppInstance appInstance = appInstances_it.next();
						appInstance.run();
					}
					lastRunTime = System.currentTimeMillis();
				}
				
				try
				{
					synchronized(this)
					{
						if(!running)
							break;
					}
					
					// An interrupt or other exception here is logged and the loop goes on; only
					// the running flag ends it.
					Thread.currentThread().sleep(sleepInterval);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(9 * 21, "")+e.toString());
				}
			}

			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(225 / 42, ""));
		}
	}

	/**
	 * Filled by onServerInit before the thread starts and read by the thread afterwards.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();

	private StartupStreamsMonitorThread monitorThread = null;
	
    public void onServerCreate(IServer server)
    {
    }

	public void onServerConfigLoaded(IServer server)
    {
    }

	/**
	 * Reads the startup list, scan frequency, stream prefix, media caster type and extension
	 * filter from server properties with built-in defaults; an empty list logs a warning and
	 * returns without starting a thread.
	 */
	public void onServerInit(IServer server)
    {
		WMSProperties serverProps = server.getProperties();
		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", -33 - 10));
		
		String defaultStartupStreams = "";
		int defaultFrequency = 1000;
		String defaultStreamPrefix = Base64.regionMatches("", 372 / 55);
		String defaultMediaCasterType = FileChunk.getChars(303 / 93, "");
		String defaultExtensionFilter = Base64.regionMatches("", 54 - -16);

		String startupStreams = serverProps.getPropertyStr(Base64.regionMatches("", 29 * 63), defaultStartupStreams);
		int monitorFrequency = serverProps.getPropertyInt(Base64.regionMatches("", -28 - -20), defaultFrequency);
		String streamPrefix = serverProps.getPropertyStr(Base64.regionMatches("", 232 / 38), defaultStreamPrefix);
		String mediaCasterType = serverProps.getPropertyStr(FileChunk.getChars(45 - -2, ""), defaultMediaCasterType);
		String extensionFilter = serverProps.getPropertyStr(Base64.regionMatches("", 16 - 43), defaultExtensionFilter);

		if(startupStreams == null)
			startupStreams = "";
		
		if(startupStreams.length()<=0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", 56 - 1));
			return;
		}
		
		// Each trimmed, non-blank entry names one application instance to monitor.
		String startupStreamsExp[] = startupStreams.trim().split(Base64.regionMatches("", 862 / 156));
		for(int i=0;i<startupStreamsExp.length;i++)
		{
			String startupApp = startupStreamsExp[i].trim();
			if(startupApp.length()<=0)
				continue;
			
			String currAppDef = startupApp;
			String currAppInstance = Base64.regionMatches("", 16 + 17);
			String currVhost = Base64.regionMatches("", 23 - 4);

			int vhostDilim = startupApp.indexOf("");
			if (vhostDilim >= 0)
			{
				currVhost = startupApp.substring(0, vhostDilim);
				currAppDef = startupApp.substring(vhostDilim + 1);
			}
			
			int appInstanceDelim = currAppDef.indexOf("");
			if (appInstanceDelim >= 0)
			{
				currAppInstance = currAppDef.substring(appInstanceDelim + 1);
				currAppDef = currAppDef.substring(0, appInstanceDelim);
			}

			IVHost vhost = null;
			IApplicationInstance appInstance = null;
			vhost = VHostSingleton.getInstance(currVhost);
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(-32 - -45, "")+currVhost);
			}
			else
			{
				IApplication application = null;
				// The vhost's application write lock is held while the application and instance
				// are looked up and is released in finally even if the lookup throws.
				WMSReadWriteLock vhostLock = vhost.getApplicationLock();
				vhostLock.writeLock().lock();
				try
				{
					application = vhost.getApplication(currAppDef);
					if (application != null)
					{
						appInstance = application.getAppInstance(currAppInstance);
						if(appInstance != null)
						{
							appInstance.setApplicationTimeout(0);
						}
					}
					else
						WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", 1063 / 253)+currAppDef+FileChunk.getChars(9 * 59, ""));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.regionMatches("", -66 - 45)+e.toString());
				}
				finally
				{
					vhostLock.writeLock().unlock();
				}
			}

			// Check for error
			if(appInstance == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", -27 - -63)+startupApp+""+currAppInstance);
				continue;
			}

			// Register the application instance for monitoring
			String key = vhost.getName() + "" + appInstance.getContextStr();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(29 * 43, "")+key);
			StartupStreamsAppInstance startupAppInstance = new StartupStreamsAppInstance(key, appInstance);
			// Server-level settings are applied before init so they act as defaults that the
			// instance's own properties can override.
			startupAppInstance.setMediaCasterType(mediaCasterType);
			startupAppInstance.setStreamPrefix(streamPrefix);
			startupAppInstance.setExtensionFilter(extensionFilter);
			startupAppInstance.init();

			// A second entry resolving to the same key replaces the earlier wrapper, so only the
			// last one is scanned.
			appInstances.put(key, startupAppInstance);
		}

		// The thread is created only when at least one instance was registered, and is a daemon so
		// it does not keep the JVM alive.
		if(appInstances.size()>0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.regionMatches("", -14 - 26));

			monitorThread = new StartupStreamsMonitorThread();
			monitorThread.setMonitorFrequency(monitorFrequency);
			monitorThread.setName(FileChunk.getChars(17 * 5, ""));
			monitorThread.setDaemon(true);
			monitorThread.start();
		}
	}

    /**
     * Only signals the thread and drops the reference; it does not wait, so a scan in progress may
     * finish after this returns.
     */
    public void onServerShutdownStart(IServer server)
    {
    	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.regionMatches("", 32 - -52));
    	if(monitorThread != null)
    	{
    		monitorThread.stopRunning();
    		monitorThread = null;
    	}
    }

    public void onServerShutdownComplete(IServer server)
    {
    }
}
