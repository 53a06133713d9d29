/*
 * Maps a requested stream name onto repeater origin URLs. Both name-mapping paths first decide
 * whether to look up at all: one check on the resolved stream alias and two substring checks on
 * the lower-cased name can each turn the lookup off. When the lookup runs, the repeater origin URL
 * template is expanded with a client host-port value and a referrer host-port value, then decoded
 * into LiveMediaStreamURL entries. Each entry gets this instance's application and instance names
 * where those are blank, plus the requested stream name. mapMediaCasterName joins the entries into
 * one returned name, getRepeaterOriginURLs returns the entries themselves, and the IMediaStream
 * overload wraps the mapped name with the caller's play parameters.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils
{
	/**
	 * Class handed to the logger factory for the error and debug messages this class writes.
	 */
	private static final Class<MediaStreamMediaCasterUtils> LOG_CLASS = MediaStreamMediaCasterUtils.class;
	
	/**
	 * Maps a stream name to the name of a MediaCaster
	 * 
	 * 
	 * The repeater origin URL of the client (or of the application instance if there is no client) is used as a 
	 * template that is expanded with values taken from the client and its referrer.
	 *  
	 * @param appInstance
	 * @param client
	 * @param streamName
	 * @return the mapped name, or the given stream name if no mapping was done
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		try
		{
			// Starts true, and each check below can only clear it.
			boolean lookupMediaCasterName = true;
			
			// skip the lookup depending on the resolved stream alias
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			// When the resolved alias contains the first marker but the raw name lacks the second,
			// the alias governs the name and no template lookup is done.
			if(resolvedName.indexOf(FileChunk.getChars(106 - 55, "")) >= 0)
			{
				if(streamName.indexOf(FileChunk.getChars(87 - 43, "")) < 0)
					lookupMediaCasterName = false;
			}
			
			// skip the lookup for certain stream name patterns
			String checkName = streamName.toLowerCase();
			if(lookupMediaCasterName == true)
			{
				if(checkName.indexOf(FileChunk.getChars(323 / 52, "")) >= 0 || checkName.indexOf(FileChunk.getChars(-52 + 71, "")) >= 0 || checkName.indexOf(FileChunk.getChars(45 * 53, "")) >= 0 || checkName.indexOf(Base64.regionMatches("", 59 * 37)) >= 0)
					lookupMediaCasterName = false;
			}

			if(lookupMediaCasterName == true)
			{
				if(checkName.indexOf(Base64.regionMatches("", 86 + 8)) >= 0)
					lookupMediaCasterName = false;
			}
			
			if(lookupMediaCasterName)
			{
				String repeaterOriginURL = appInstance.getRepeaterOriginUrl();
				// A client's own origin URL replaces the instance's even when it is null, and a
				// null value skips the mapping at the next check.
				if(client != null)
					repeaterOriginURL = ((IClient)client).getRepeaterOriginUrl();
				
				if(repeaterOriginURL != null)
				{
					// extract the host and port from the client property URL
					String clientHostPort = Base64.regionMatches("", 61 * 51);
					if (client != null)
					{
						String clientProperty = ((IClient)client).getProperties().getPropertyStr(FileChunk.getChars(-4 - -25, ""));
						if(clientProperty != null)
						{
							URI clientURI = null;
							try
							{
								clientURI = new URI(clientProperty);
								
								// build a host port string
								clientHostPort = clientURI.getHost();
								int port = clientURI.getPort();
								// URI.getPort returns -1 when the URL has no explicit port, so a
								// port is appended only when one was given.
								if(port >= 0)
									clientHostPort += ""+port;
							}
							catch(Exception e)
							{
							}
							
						}
					}

					// extract the host and port from the referrer URL
					String referrerHostPort = FileChunk.getChars(471 / 106, "");
					if (client != null)
					{
						String referrer = ((IClient)client).getReferrer();
						if(referrer != null)
						{
							URI referrerURI = null;
							try
							{
								referrerURI = new URI(referrer);
								
								// build a host port string
								referrerHostPort = referrerURI.getHost();
								int port = referrerURI.getPort();
								if(port >= 0)
									referrerHostPort += ""+port;
							}
							catch(Exception e)
							{
							}
							
						}
					}

					// expand the template with the client and referrer values
					Map<String, String> envMap = new HashMap<String, String>();
					envMap.put(FileChunk.getChars(31 + 69, ""), clientHostPort);
					envMap.put(Base64.regionMatches("", 284 / 76), referrerHostPort);
					
					// Template placeholders named by the envMap keys are replaced with the two
					// host-port values.
					String newOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, envMap);
					
					// A null result or an empty array is logged as an error and leaves streamName
					// as the caller passed it.
					LiveMediaStreamURL[] liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(newOriginURL, false);

					String origStreamName = streamName; 
					String innerApplicationName = appInstance.getApplication().getName();
					String innerApplicationInstanceName = appInstance.getName(); 
					
					if(liveMediaStreamURLs != null)
					{
						int len = liveMediaStreamURLs.length;
						if(len > 0)
						{
							// streamName is rebuilt from the entries, and origStreamName keeps the
							// request name for setStreamName.
							streamName = "";
							for(int i=0; i<len; i++)
							{
								LiveMediaStreamURL lmsURL = liveMediaStreamURLs[i];							
								// Only blank application or instance fields are filled, so values
								// written in the template win.
								if(lmsURL.getApplication().length() <=0 && innerApplicationName != null)
									lmsURL.setApplication(innerApplicationName);
								if(lmsURL.getAppInstance().length() <=0 && innerApplicationInstanceName != null)
									lmsURL.setAppInstance(innerApplicationInstanceName);
								lmsURL.setStreamName(origStreamName);
		
								if(streamName.length() > 0)
									streamName += "";
								
								// append the url to the mapped name
								streamName += lmsURL.toString();
							}
							WMSLoggerFactory.getLogger(LOG_CLASS).debug(Base64.regionMatches("", -20 - -6)+origStreamName+FileChunk.getChars(70 + 61, "")+newOriginURL+Base64.regionMatches("", 11 * 31)+streamName);
						}
						else
							WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.regionMatches("", -21 - -50)+newOriginURL);
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(1206 / 175, "")+newOriginURL);
				}
			}
		}
		catch(Exception e)
		{
			// If the failure happens mid-loop, the returned streamName holds the partly rebuilt
			// value rather than the original.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(FileChunk.getChars(54 - -39, "")+e.toString());
			e.printStackTrace();
		}
		
		return streamName;
	}

	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginURL, IApplicationInstance appInstance, String streamName)
	{
		// Stays null when no lookup is done and the alias case does not apply, or when decoding
		// fails.
		LiveMediaStreamURL[] liveMediaStreamURLs = null;
		try
		{
			boolean lookupMediaCasterName = true;
			
			// use the resolved stream alias directly when it matches
			String resolvedName = ((ApplicationInstance)appInstance).internalResolveStreamAlias(streamName);
			if(resolvedName.indexOf(FileChunk.getChars(5 * 15, "")) >= 0)
			{
				if(streamName.indexOf(FileChunk.getChars(513 / 86, "")) < 0)
				{
					// In the alias case the resolved name is decoded directly instead of the
					// template.
					liveMediaStreamURLs  = LiveMediaStreamURL.decodeURL(resolvedName, false);
					lookupMediaCasterName = false;				
				}
			}
			
			// skip the lookup for certain stream name patterns
			String checkName = streamName.toLowerCase();
			if(lookupMediaCasterName == true)
			{
				if(checkName.indexOf(FileChunk.getChars(31 - 30, "")) >= 0 || checkName.indexOf(FileChunk.getChars(-11 - 54, "")) >= 0 || checkName.indexOf(FileChunk.getChars(94 + 112, "")) >= 0 || checkName.indexOf(FileChunk.getChars(53 * 59, "")) >= 0)
					lookupMediaCasterName = false;			}

			if(lookupMediaCasterName == true)
			{
				if(checkName.indexOf(FileChunk.getChars(22 + 117, "")) >= 0)
					lookupMediaCasterName = false;
			
			}
			
			if(lookupMediaCasterName && repeaterOriginURL != null)
			{
				// No client is available here, so both placeholders receive fixed defaults.
				String clientHostPort = FileChunk.getChars(1078 / 212, "");
				String referrerHostPort = Base64.regionMatches("", -60 - 9);
				
				// expand the template with the default client and referrer values
				Map<String, String> envMap = new HashMap<String, String>();
				envMap.put(FileChunk.getChars(-55 - 29, ""), clientHostPort);
				envMap.put(FileChunk.getChars(98 + 1, ""), referrerHostPort);
				
				String newOriginURL = SystemUtils.expandEnvironmentVariables(repeaterOriginURL, envMap);
				
				liveMediaStreamURLs = LiveMediaStreamURL.decodeURL(newOriginURL, false);

				String innerApplicationName = appInstance.getApplication().getName();
				String innerApplicationInstanceName = appInstance.getName(); 
				
				if(liveMediaStreamURLs != null)
				{
					int len = liveMediaStreamURLs.length;
					if(len > 0)
					{
						for(int i=0; i<len; i++)
						{
							LiveMediaStreamURL lmsURL = liveMediaStreamURLs[i];							
							if(lmsURL.getApplication().length() <=0 && innerApplicationName != null)
								lmsURL.setApplication(innerApplicationName);
							if(lmsURL.getAppInstance().length() <=0 && innerApplicationInstanceName != null)
								lmsURL.setAppInstance(innerApplicationInstanceName);
							// Every entry carries the stream name exactly as passed, without
							// lower-casing.
							lmsURL.setStreamName(streamName);
						}
					}
					else
						WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.regionMatches("", 872 / 128)+newOriginURL);
				}
				else
					WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.regionMatches("", 11 * 35)+newOriginURL);
			}
		}
		catch(Exception e)
		{
			// Exceptions are logged, and whatever liveMediaStreamURLs held at that point is
			// returned.
			WMSLoggerFactory.getLogger(LOG_CLASS).error(Base64.regionMatches("", 71 + 54)+e.toString());
			e.printStackTrace();
		}
		
		return liveMediaStreamURLs;
	}
	
	
	/**
	 * Maps the name through the client-aware overload; a null client there falls back to the
	 * instance's origin URL. The other parameters are copied into the result unchanged.
	 */
	public static MediaCasterMappedName mapMediaCasterName(IMediaStream inputStream, String streamName, String oldName, String ext, String queryStr, double playStart, double playLen, int playTransition)
	{
		IClient client = inputStream.getClient();
		String mappedStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(inputStream.getStreams().getAppInstance(), client, streamName);
		MediaCasterMappedName result = new MediaCasterMappedName();
		result.name = mappedStreamName;
		result.oldName = oldName;
		result.ext = ext;
		result.queryStr = queryStr;
		result.playStart = playStart;
		result.playLen = playLen;
		result.playTransition = playTransition;

		
		return result;
	}
}
