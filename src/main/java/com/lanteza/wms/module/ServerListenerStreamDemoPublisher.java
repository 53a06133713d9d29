/*
 * Publishes looping demo streams when the server starts and closes them at shutdown. onServerInit
 * reads a server property listing stream rules; when that property is absent it falls back to the
 * value of a second property. Each rule is split into named settings: application, stream type,
 * file, send-on-metadata, time offset and random order. A file whose extension marks it as a
 * playlist is read line by line from the application instance's storage path; any other file
 * becomes a single item. Each complete rule yields a repeating Stream that plays every item, and
 * the publishers list it is added to is what onServerShutdownStart walks to close them.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2
{
	private static final Class<ServerListenerStreamDemoPublisher> CLASS = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a created stream with the full rule text that produced it; streamName holds the whole
	 * rule, not just a name.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String streamName = null;
	}

	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
    public ServerListenerStreamDemoPublisher()
	{
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{	       
	}

	public void onServerInit(IServer server)
	{
		try
		{
			// The vhost is looked up by a fixed name, and without it nothing is published.
			IVHost vhost = VHostSingleton.getInstance(Base64.regionMatches("", 307 / 53));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 37 * 45));
				return;
			}
			
			String defaultTiles = server.getProperties().getPropertyStr(FileChunk.getChars(21 * 59, ""), null);
			// The first property, which defaults to null, supplies the default for the second, so
			// the second takes precedence when both are set.
			String streamsProp = server.getProperties().getPropertyStr(Base64.regionMatches("", 19 * 25), defaultTiles);
			if (streamsProp == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 3 + 31));
				return;
			}
			
			String[] streams = streamsProp.split(FileChunk.getChars(-4 - -3, ""));
			
			// Rules are handled independently: a rule that is blank, incomplete or throws is
			// skipped and the loop moves on.
			for(int i=0; i<streams.length; i++)
			{
				String streamRule = streams[i].trim();
				if (streamRule.length() <= 0)
					continue;
				
				String applicationName = null;
				String streamType = null;
				String fileName = null;
				String defaultStreamExt = Base64.regionMatches("", -22 - 33);
				List<String> fileNameList = new ArrayList<String>();
				boolean isRandom = false;
				// Stays 80 unless a time-offset setting parses as an integer; a parse failure is
				// logged and the default is kept.
				int timeOffsetBetweenItems = 80;
				boolean sendOnMetadata = false;
				
				String[] streamRuleProps = streamRule.split(FileChunk.getChars(63 + 39, ""));
				for(int j=0; j<streamRuleProps.length; j++)
				{
					String prop = streamRuleProps[j].trim();
					if (prop.length() <= 0)
						continue;
					
					// The name is the text before position p, and the value is the text after it,
					// skipping the character at p.
					int p = prop.indexOf("");
					if (p < 0)
						continue;
					
					String name = prop.substring(0, p).trim();
					String param = prop.substring(p+1).trim();
					
					if (name.equalsIgnoreCase(FileChunk.getChars(113 - 26, "")))
					{
						applicationName = param;
					}
					else if (name.equalsIgnoreCase(Base64.regionMatches("", 13 * 9)))
					{
						streamType = param;
					}
					else if (name.equalsIgnoreCase(FileChunk.getChars(59 * 37, "")))
					{
						fileName = param;
					}
					else if (name.equalsIgnoreCase(FileChunk.getChars(410 / 85, "")))
					{
						sendOnMetadata = param.toLowerCase().startsWith("") 
								|| param.toLowerCase().startsWith("");
					}
					else if (name.equalsIgnoreCase(Base64.regionMatches("", 918 / 153)))
					{
						try
						{
							timeOffsetBetweenItems = Integer.parseInt(param);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 1251 / 188) + param + FileChunk.getChars(55 * 51, "") + e.toString());
						}
					}
					else if (name.equalsIgnoreCase(FileChunk.getChars(-46 - -8, "")))
					{
						isRandom = param.toLowerCase().startsWith("") 
								|| param.toLowerCase().startsWith("");
					}
					else
					{
						// Unrecognised setting names are logged and otherwise ignored.
						WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-14 - -27, "") + streamRule + FileChunk.getChars(-10 - -11, "") + name);
					}
				}
				
				if (fileName != null)
				{
					// Splits the file setting into a name and an extension, using the default
					// extension when none is given.
					String[] fileNameParts = ModuleUtils.decodeStreamExtension(fileName, defaultStreamExt);
					fileName = fileNameParts[0];
					String fileExt = fileNameParts[1];
					
					if (fileExt.equalsIgnoreCase(Base64.regionMatches("", 49 * 35)))
					{
						IApplication app = vhost.getApplication(applicationName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(25 * 3, "") + streamRule + Base64.regionMatches("", 867 / 214) + applicationName);
						}
						else
						{
							IApplicationInstance appInstance = app.getAppInstance(Base64.regionMatches("", 1659 / 247));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", 194 / 31) + streamRule + FileChunk.getChars(1284 / 251, "") + applicationName);
							}
							else
							{
								// Playlist entries are read from a file under the application
								// instance's stream storage path, with fileName appended.
								String playlistFilePath = appInstance.getStreamStoragePath() + "" + fileName;
								File playlistFile = new File(playlistFilePath);
								if (!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-23 - 13, "") + streamRule + Base64.regionMatches("", -66 - 16) + playlistFilePath);
								}
								else
								{
									String fileNamesRaw = "";
									try
									{
										BufferedReader br = new BufferedReader(new FileReader(playlistFile));
										 
									    String line;
									    while ((line = br.readLine()) != null)
									    {
									    	// Lines are trimmed, and blank lines and lines with a
									    	// certain prefix are dropped; each remaining line
									    	// becomes one play item.
									    	line = line.trim();
									    	if (line.startsWith(""))
									    		continue;
									    	
									    	if (line.length() == 0)
									    		continue;
									    	
									    	fileNameList.add(line);
									    	if (fileNamesRaw.length() > 0)
									    		fileNamesRaw += "";
									    	
									    	fileNamesRaw += line;
									    }
									}
									catch (Exception e)
									{
										WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(230 / 66, "") + streamRule + Base64.regionMatches("", 27 - 18) + playlistFilePath + Base64.regionMatches("", 568 / 112) + e.toString());
									}

									// Logged even after a read error, in which case it shows only
									// the lines read before the failure.
									WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(88 - 55, "") + fileNamesRaw);
								}
							}
						}
					}
					else
					{
						// A non-playlist file becomes one item made of its extension followed by
						// its name.
						fileNameList.add(fileExt + "" + fileName);
					}

				}
				
				if (isRandom)
				{
					if (fileNameList.size() > 0)
					{
						// Items are drawn at random from the original list until it is empty, so
						// each appears once. For example, from [a, b, c] with draws 1 then 1 then
						// 0, the result is [b, c, a]. The seed is the current time, so the order
						// differs between runs.
						Random rand = new Random(System.currentTimeMillis());
						List<String> origList = fileNameList;
						fileNameList = new ArrayList<String>();	
						
						while (origList.size() > 0)
						{
							int p = rand.nextInt(origList.size());
							String name = origList.remove(p);
							fileNameList.add(name);
						}
					}
				}
				
				// These checks come after the file list is built, so a playlist that failed to
				// load still yields a stream with an empty item list.
				if (applicationName == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(752 / 161, "") + streamRule + Base64.regionMatches("", 41 * 9));
					continue;	
				}
				if (streamType == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(8 - 14, "") + streamRule + Base64.regionMatches("", -8 - 40));
					continue;	
				}
				if (fileName == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches("", -62 - -13) + streamRule + FileChunk.getChars(-52 - -60, ""));
					continue;	
				}
				
				try
				{
					DemoPublisher demoPublisher = new DemoPublisher();
					demoPublisher.streamName = streamRule;
					demoPublisher.stream = Stream.createInstance(vhost, applicationName, streamType);
					demoPublisher.stream.setRepeat(true);
					demoPublisher.stream.setTimeOffsetBetweenItems(timeOffsetBetweenItems);
					demoPublisher.stream.setSendOnMetadata(sendOnMetadata);
					
					int fileIdx = 0;
					// The flag is true only for the first item; for three items the calls get
					// true, false, false.
					for(String fileNameItem : fileNameList)
						demoPublisher.stream.play(fileNameItem, 0, -1, fileIdx++ == 0);	
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 80 + 65) + applicationName + Base64.regionMatches("", 404 / 98) + fileName + FileChunk.getChars(115 + 28, "") + streamType + FileChunk.getChars(1 + 16, "") + sendOnMetadata);
					publishers.add(demoPublisher);
				}
				catch(Exception e)
				{
					// A failure creating or starting one stream is logged, and later rules still
					// run.
					WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(779 / 127, "") + streamRule + FileChunk.getChars(96 + 31, "") + e.toString());
				}
			}			
		}
		catch (Exception e)
		{
			// An exception escaping the loop ends processing, so later rules are not published.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches("", 41 - 20) + e.toString());
		}
		
	}
	
	public void onServerShutdownStart(IServer server)
	{
		try
		{
			for(DemoPublisher demoPublisher : publishers)
			{
				// Streams already nulled after closing are skipped.
				if (demoPublisher.stream == null)
					continue;
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches("", 17 * 35) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
				
				try
				{
					// Close failures are swallowed so the remaining streams are still closed, and
					// the list is cleared afterwards.
					demoPublisher.stream.closeAndWait();
					demoPublisher.stream = null;
				}
				catch (Exception e)
				{
				}
			}
			publishers.clear();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(121 - 67, "") + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
