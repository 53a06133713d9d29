/*
 * Serves a browser page for managing media caster streams across the applications of a virtual
 * host, plus the static resources that page loads from the classpath. A request that carries an
 * action is handled first. The action starts, stops or resets streams, or removes a stream group,
 * in the application instance it names. Its result text is stored in pendingMessages under a new
 * counter key, and the browser is sent a 302 redirect that carries that key. The next page load
 * takes the matching messages out of the map and renders them into a cached HTML template. After
 * them comes a listing of each loaded instance with its streams and groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * HTTP provider whose only state is the cached page template and the message queue shared between
 * action requests and the page loads that follow them.
 */
public class HTTPStreamManager extends HTTProvider2Base
{

    /**
     * Paired with htmlEntities by index: a character found at position j here is written out as
     * htmlEntities[j], so htmlEntities must have at least as many entries as this array.
     */
    private static final char[] htmlChars =    {};
    private static final String[] htmlEntities=    {Base64.regionMatches("",801 / 235),Base64.regionMatches("",7 * 53),FileChunk.getChars(21 + 16,""),FileChunk.getChars(99 / 31,"")};

    /**
     * Copies source one character at a time, replacing each character found in htmlChars with the
     * entity at the same index; the first match wins. A null source throws on source.length(), and
     * an empty source returns an empty string.
     */
    public static String HTMLEncode(String source)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < source.length(); i++)
        {
            // Stays true when no entry in htmlChars matched, so the character is copied unchanged.
            boolean fRes = true;
            char currentChar = source.charAt(i);
            for (int j = 0; j < htmlChars.length; j++)
            {
                if (htmlChars[j] == currentChar)
                {
                    result.append(htmlEntities[j]);
                    fRes = false;
                    break;
                }
            }
            if (fRes)
                result.append(currentChar);
        }
        return result.toString();
    }
    
    /**
     * Collects the error and info text produced by one action request until a later page load
     * takes it from pendingMessages. A null field means nothing of that kind was reported.
     */
    class NextLoadMessages
    {
    	String errorMessage = null;
    	String infoMessage = null;
    	
    	/**
    	 * Encodes the message before storing it, so the page can insert it directly. The first
    	 * message is stored as is, and each later one is appended after a fixed separator string.
    	 */
    	final void appendError(String errorMessage)
    	{
    		String encodedMessage = HTMLEncode(errorMessage);
    		if (this.errorMessage == null)
    			this.errorMessage = encodedMessage;
    		else
    			this.errorMessage+=FileChunk.getChars(46 + 53,"")+encodedMessage;
    	}

    	/**
    	 * Works like appendError but builds the info text, with its own separator string.
    	 */
    	final void appendInfo(String infoMessage)
    	{
    		String encodedMessage = HTMLEncode(infoMessage);
    		if (this.infoMessage == null)
    			this.infoMessage = encodedMessage;
    		else
    			this.infoMessage+=FileChunk.getChars(37 - -14,"")+encodedMessage;
    	}

    };
    
    /**
     * Looks up the application and then its instance while holding the virtual host's application
     * write lock. When the application or the instance is missing, an error is appended to
     * nextLoadMessages and null is returned. A found instance is touched before it is returned.
     * Exceptions are logged and not rethrown.
     */
    private final IApplicationInstance resolveAppInstance(NextLoadMessages nextLoadMessages, IVHost virtualHost, String appName, String appInstanceName)
    {
		IApplicationInstance appInstance = null;

		// use the application name to get the application from the virtual host
		IApplication application;

		WMSReadWriteLock appLock = virtualHost.getApplicationLock();
		// The lock is taken before the try so that the finally block unlocks only a lock that was
		// actually acquired.
		appLock.writeLock().lock();

		try
		{
			application = virtualHost.getApplication(appName);
			if (application != null)
			{
				// use the application instance name to get the application instance from the application
				appInstance = application.getAppInstance(appInstanceName);
				if (appInstance != null)
				{
					// update the current time on the application instance
					appInstance.touch();
				}
				else
					nextLoadMessages.appendError(FileChunk.getChars(36 + 19,"")+appName+""+appInstanceName);
			}
			else
				nextLoadMessages.appendError(FileChunk.getChars(-30 - 52,"")+appName);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("",39 * 15)+e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;
    }
    
    /**
     * Holds the page template, which is read from the resource stream on the first page render and
     * reused after that.
     */
    private String template = null;
    /**
     * Source of the keys in pendingMessages; it is only incremented inside
     * synchronized(pendingMessages), so each stored key is new.
     */
    private int messageCounter = 0;
    /**
     * Maps a counter value, as a decimal string, to the messages of one action. An entry is
     * removed only when a page load supplies its key.
     */
    private Map<String, NextLoadMessages> pendingMessages = new HashMap<String,NextLoadMessages>();
    
    /**
     * Runs in this order: authentication, a redirect for an empty path, query splitting, action
     * handling that ends in a redirect, and finally serving either the rendered page or a static
     * resource.
     */
    public void onHTTPRequest(IVHost virtualHost, IHTTPRequest req, IHTTPResponse resp) 
    {
    	if(!doHTTPAuthentication(virtualHost, req, resp))
    		return;
    	
		// The two paths are compared below: requestedPath is expected to be a trailing part of
		// acceptableRoot.
		String acceptableRoot = getPath(req,false);
		String requestedPath = getPath(req,true);
		
		// An empty path gets a 302 redirect to the root plus a fixed suffix, with no body.
		if(requestedPath.length() <= 0 || requestedPath.equals(""))
		{
			resp.setResponseCode(302);
			String root = "";
			
			if(requestedPath.length() <= 0)
				root+=(acceptableRoot+"");
			
			root+=(Base64.regionMatches("",35 - 1));
			resp.setHeader(Base64.regionMatches("",1521 / 251), root);
			return;
		}
		
		// Cuts requestedPath off the end of acceptableRoot, giving the base for later redirects.
		// For example, a root of length 14 and a path of length 9 leave the first 5 characters. A
		// path longer than the root makes substring throw.
		String acceptableServicePath = acceptableRoot.substring(0,acceptableRoot.length()-requestedPath.length());
		
		String queryStr="";
		// Text after the separator becomes queryStr, which is used later to find the message key;
		// the part before it stays as the path.
		int queryPos = requestedPath.indexOf((""));
		if(queryPos >= 0)
		{
			queryStr = requestedPath.substring(queryPos+1);
			requestedPath = requestedPath.substring(0,queryPos);
		}
		
		if(!requestedPath.startsWith(""))
		{
			requestedPath=""+requestedPath;
		}
		
		String action = "";
		// Action requests read the action from the parsed body parameters, and their path is
		// replaced with a fixed value.
		if (requestedPath.startsWith(FileChunk.getChars(36 - 29,""))) {
			
			req.parseBodyForParams(true);
			action = req.getParameter(FileChunk.getChars(-11 - 15,""));
			requestedPath = FileChunk.getChars(53 - -61,"");
		}
		// A missing action becomes empty so that the request falls through to page or resource
		// serving.
		if (action == null)
			action = "";
		
		NextLoadMessages nextLoadMessages = null;
		
		// Each action branch creates nextLoadMessages only after its required parameters are
		// present. Any non-empty action ends in a redirect, with or without a message key.
		if(action.length() > 0)
		{
			// Starts one or more streams through the media caster named by the request.
			if(action.equals(FileChunk.getChars(54 - -37,""))) 
			{
				String appName = req.getParameter(FileChunk.getChars(41 * 37,""));
				String appInstanceName = Base64.regionMatches("",125 - 24);

		        String mediaCasterId = req.getParameter(Base64.regionMatches("",107 + 58));
		        String streamName = req.getParameter(Base64.regionMatches("",1440 / 230));

		        boolean isStart = true;
		        String defaultStreamExtension = FileChunk.getChars(969 / 221,"");
		        
		        // When any of the three parameters is missing, no messages are created and the
		        // redirect carries no key.
		        if (appName != null && mediaCasterId != null && streamName != null )
				{
					// The application parameter can include an instance name after a separator.
					// The text after it becomes appInstanceName, and the text before it becomes
					// appName.
					int sep = appName.indexOf((""));
					if (sep >= 0)
					{
						appInstanceName = appName.substring(sep + 1);
						appName = appName.substring(0, sep);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, virtualHost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
						MediaStreamMap ms = appInstance.getStreams();

						// The play alias may map the name to null. That case records an error and
						// turns isStart off further down.
						if (streamName != null)
						{
							String streamRemapped = streamName;
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (streamName == null)
				            	nextLoadMessages.appendError(FileChunk.getChars(28 + 1,"")+streamRemapped+"");
						}

						List<String> startStreamList = new ArrayList<String>();

						if (streamName != null)
						{
							// Splits the stream name into a prefix and an extension, using
							// defaultStreamExtension when none is given.
							String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, defaultStreamExtension);
							String streamPrefix = streamParts[0];
							String streamExtension = streamParts[1];

							boolean hasInstanceSep = streamPrefix.indexOf(Base64.regionMatches("",358 / 83)) >= 0;
							int instanceSep = streamPrefix.indexOf("");
							// The part after the instance separator is cut off the prefix, but
							// only when the other marker checked above is absent.
							if (!hasInstanceSep && instanceSep >= 0)
							{
								String streamInstanceName = streamPrefix.substring(instanceSep + 1);
								streamPrefix = streamPrefix.substring(0, instanceSep);
							}

							// The content type for the extension decides whether the name is
							// expanded as a media list or started as a single stream.
							int mediaStreamType = appInstance.getMediaReaderContentType(streamExtension);
							// content type 2 is a media list (e.g. SMIL)
							if (mediaStreamType == 2)
							{
								try
								{
									// A list that is null, has no first segment or has no
									// renditions is logged as a warning, and nothing is started
									// from it.
									MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamPrefix, streamExtension, null);
									if (mediaList == null)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("",51 - -62) + appInstance.getContextStr() + FileChunk.getChars(113 + 118,""));
									}
									else
									{
										MediaListSegment firstSegment = mediaList.getFirstSegment();
										if (firstSegment == null)
										{
											WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(15 * 7,"") + appInstance.getContextStr() + Base64.regionMatches("",21 * 29));
										}
										else
										{
											List<MediaListRendition> renditions = firstSegment.getRenditions();
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("",45 - 22) + appInstance.getContextStr() + FileChunk.getChars(13 + 10,""));
											}
											else
											{
												// The group is named after the prefix and registered
												// on the stream map. That lets the page list it and
												// lets the group-removal action delete it by id.
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup.setName(streamPrefix);
												nameGroup.setMediaList(mediaList);
												
												Iterator<MediaListRendition> itMLR = renditions.iterator();
												while(itMLR.hasNext())
												{
													MediaListRendition mediaListRendition = itMLR.next();
													// Renditions whose type is not 9, and audio-only
													// ones, are skipped.
													if (mediaListRendition.getType() != 9)
														continue;
													if (mediaListRendition.isWowzaAudioOnly())
														continue;
													String renditionName = mediaListRendition.getName();
													// Duplicate names are skipped so each rendition
													// starts once. For example, renditions a, b, a give
													// the start list [a, b].
													if (startStreamList.contains(renditionName))
														continue;
													startStreamList.add(renditionName);
													nameGroup.add(renditionName);
												}
												
												ms.addNameGroup(nameGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(1322 / 201,"")+appInstance.getContextStr()+FileChunk.getChars(289 / 69,"")+e.toString());
								}
							}
							else
							{
								// Without a list, a single entry is started: the extension, a
								// separator, then the prefix.
								startStreamList.add(streamExtension+""+streamPrefix);
							}
						}
						else
						{
							isStart = false;
						}

						// isStart is false only when the alias could not be resolved.
						if (isStart)
						{
							// The media caster id must name a definition in the virtual host's
							// media caster list. Otherwise one error is recorded and no stream is
							// started.
							if (virtualHost.getMediaCasterList().getMediaCasterDef(mediaCasterId) == null)
							{
				            	nextLoadMessages.appendError(Base64.regionMatches("",59 + 113)+appInstance.getContextStr()+Base64.regionMatches("",103 - 100)+mediaCasterId);
							}
							else
							{
								try
								{
									Iterator<String>itStartStream = startStreamList.iterator();
									while(itStartStream.hasNext())
									{
										String ss = itStartStream.next();

										// Each stream's result goes to info or error separately.
										// An exception stops the loop, so later streams are not
										// started.
										boolean startResult = msm.startStream(ss, mediaCasterId);
										if (startResult)
											nextLoadMessages.appendInfo(FileChunk.getChars(594 / 103,"")+appInstance.getContextStr()+Base64.regionMatches("",118 + 2)+ss);
										else
											nextLoadMessages.appendError(FileChunk.getChars(63 * 27,"")+appInstance.getContextStr()+Base64.regionMatches("",59 * 39)+ss);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.regionMatches("",603 / 140)+appInstance.getContextStr()+Base64.regionMatches("",-60 - 31)+e.toString());
								}
							}
						}
					}
				}
			}
		
			else if(action.equals(FileChunk.getChars(59 * 57,""))) 
			{
				String mediaCasterId = req.getParameter(Base64.regionMatches("",11 * 57));
				String appName = req.getParameter(Base64.regionMatches("",39 * 45));
				String appInstanceName = FileChunk.getChars(113 + 119,"");
	            String streamName = req.getParameter(FileChunk.getChars(39 * 55,""));

				// Stops the stream whose prefix is derived from the stream parameter, after the
				// same application and instance resolution as above.
				if (appName != null && streamName != null )
				{
					int sep = appName.indexOf((""));
					if (sep >= 0)
					{
						appInstanceName = appName.substring(sep + 1);
						appName = appName.substring(0, sep);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, virtualHost, appName, appInstanceName);
					if (appInstance != null)
					{
						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName, Base64.regionMatches("",41 - 17));
						String streamPrefix = streamParts[0];
						String streamExtension = streamParts[1];

						boolean hasInstanceSep = streamPrefix.indexOf(Base64.regionMatches("",9 * 5)) >= 0;
						int instanceSep = streamPrefix.indexOf("");
						if (!hasInstanceSep && instanceSep >= 0)
						{
							String streamInstanceName = streamPrefix.substring(instanceSep + 1);
							streamPrefix = streamPrefix.substring(0, instanceSep);
						}

						MediaCasterStreamManager msm = appInstance.getMediaCasterStreams().getStreamManager();
						// The boolean result of stopStream picks whether an info or an error
						// message is recorded.
						boolean stopResult = msm.stopStream(streamPrefix);
						if (stopResult)
							nextLoadMessages.appendInfo(FileChunk.getChars(9 * 41,"")+appInstance.getContextStr()+Base64.regionMatches("",31 * 9)+streamPrefix);
						else
							nextLoadMessages.appendError(Base64.regionMatches("",27 - -14)+appInstance.getContextStr()+Base64.regionMatches("",105 + 6)+streamPrefix);
					}
				}
			}
		
			else if(action.equals(Base64.regionMatches("",85 + 4))) 
			{
				String mediaCasterId = req.getParameter(FileChunk.getChars(11 - -54,""));
				String appName = req.getParameter(FileChunk.getChars(-39 - 37,""));
				String appInstanceName = FileChunk.getChars(54 + 118,"");
	            String streamName = req.getParameter(FileChunk.getChars(61 * 29,""));

				// Resets the media caster that serves the named stream; only the application and
				// stream parameters are required.
				if (appName != null && streamName != null )
				{
					int sep = appName.indexOf((""));
					if (sep >= 0)
					{
						appInstanceName = appName.substring(sep + 1);
						appName = appName.substring(0, sep);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, virtualHost, appName, appInstanceName);
					if (appInstance != null)
					{

						String[] streamParts = ModuleUtils.decodeStreamExtension(streamName,Base64.regionMatches("",75 - 59));
						String streamPrefix = streamParts[0];
						String streamExtension = streamParts[1];

						// The stream prefix is used to look up the caster item. When none exists,
						// an error is recorded and nothing is reset.
						MediaCasterStreamItem msi = appInstance.getMediaCasterStreams().getMediaCaster(streamPrefix);
						if (msi != null) {
							msi.getMediaCaster().forceReset();
							nextLoadMessages.appendInfo(Base64.regionMatches("",1312 / 202)+appInstance.getContextStr()+FileChunk.getChars(45 * 43,"")+streamPrefix);
						} else {
							nextLoadMessages.appendError(FileChunk.getChars(61 * 61,"")+appInstance.getContextStr()+FileChunk.getChars(-38 - -4,"")+streamPrefix);
						}
					}
				}
			}
		
			else if(action.equals(Base64.regionMatches("",48 - -8))) 
			{
				String mediaCasterId = req.getParameter(Base64.regionMatches("",-51 - -33));
				
				String appName = req.getParameter(Base64.regionMatches("",59 - 11));
				String appInstanceName = Base64.regionMatches("",41 * 23);
	            String groupName = req.getParameter(FileChunk.getChars(486 / 156,""));

				// Removes a stream group by its numeric id, which is taken from the prefix of the
				// group parameter.
				if (appName != null && groupName != null )
				{
					String[] groupParts = ModuleUtils.decodeStreamExtension(groupName, FileChunk.getChars(47 * 57,""));
					String groupID = groupParts[0];
					String groupExtension = groupParts[1];
					
					// A prefix that is not a number leaves the index at -1, and that value is
					// still passed to removeNameGroup. For example, a prefix of 3 gives index 3.
					int groupIdx = -1;
					try{
						groupIdx = Integer.parseInt(groupID);
					}catch(Exception e){}
					
					int sep = appName.indexOf((""));
					if (sep >= 0)
					{
						appInstanceName = appName.substring(sep + 1);
						appName = appName.substring(0, sep);
					}

					nextLoadMessages = new NextLoadMessages();
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, virtualHost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap ms = appInstance.getStreams();
						
						MediaStreamMapGroup nameGroup = ms.removeNameGroup(groupIdx);
						// When no group was removed, nothing is appended, and the queued messages
						// render no text.
						if (nameGroup!=null)
						{
							nextLoadMessages.appendInfo(Base64.regionMatches("",1078 / 227)+appInstance.getContextStr()+Base64.regionMatches("",31 - 52)+nameGroup.getName());
						}
					}
				}
			}

			// The key is generated and stored inside one lock, so concurrent actions cannot get
			// the same counter value.
			String param = "";
			if (nextLoadMessages != null)
			{
				synchronized(pendingMessages)
				{
					messageCounter++;
					pendingMessages.put(messageCounter+"", nextLoadMessages);
					param = ""+FileChunk.getChars(-30 - -45,"")+messageCounter;
				}
			}
			
			// Redirects the browser to the page under the service base, with the message key as a
			// parameter when one was queued.
			resp.setResponseCode(302);
			resp.setHeader(Base64.regionMatches("",-61 - -43), acceptableServicePath+FileChunk.getChars(7 * 11,"")+param);
			return;
		}
		
		try
		{
			// Paths that have no matching resource under the fixed folder fall back to a default
			// resource.
			String actualPathStr = requestedPath;
			if(getClass().getResource(FileChunk.getChars(55 + 110,"")+actualPathStr) == null)
				actualPathStr = FileChunk.getChars(29 - -14,"");
			
			InputStream is = getClass().getResourceAsStream(FileChunk.getChars(118 - 8,"")+actualPathStr);
			BufferedInputStream bis = new BufferedInputStream(is);
			OutputStream os = resp.getOutputStream();
			
			// Only the page resource is rendered dynamically. Every other resource is copied byte
			// for byte in the else branch.
			if(actualPathStr.equals(FileChunk.getChars(8 + 97,"")))
			{
				String currentPage = null;
				Map<String,String> queryHeaders = HTTPUtils.splitQueryStr(queryStr);
				String loadParam = queryHeaders.get(Base64.regionMatches("",126 + 112));
				
				NextLoadMessages nextLoadRequest = null;

				// remove rather than get, so each batch of messages is shown on exactly one page
				// load; a reload then finds nothing.
				synchronized (pendingMessages) {
					nextLoadRequest = pendingMessages.remove(loadParam);
				}
				
				// The stream is read only when there is no cached template yet. Later renders
				// ignore its contents.
				if(template == null)
				{
					byte[] buf=new byte[4096];
					int size;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					while ((size=bis.read(buf)) >= 0)
						dos.write(buf,0,size);
					// Decodes the collected bytes using the charset named by the string argument.
					template = new String(baos.toByteArray(),FileChunk.getChars(32 + 41,""));
				}
				
				StringBuffer sb = new StringBuffer();
				
				// Messages are logged and also placed at the top of the generated markup, before
				// the application listing.
				if (nextLoadRequest != null)
				{
					if (nextLoadRequest.errorMessage!=null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches("",842 / 130)+nextLoadRequest.errorMessage);
						sb.append(FileChunk.getChars(120 + 109,"")+nextLoadRequest.errorMessage+Base64.regionMatches("",79 + 119));
					}
					if (nextLoadRequest.infoMessage!=null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(Base64.regionMatches("",47 - 3)+nextLoadRequest.infoMessage);
						sb.append(Base64.regionMatches("",5 + 70)+nextLoadRequest.infoMessage+Base64.regionMatches("",717 / 214));
					}
				}

				String hostName = virtualHost.getName();
				String encodedVhostName = HTMLEncode(hostName);

				sb.append(Base64.regionMatches("",603 / 196));
				
				List<String> appNames = virtualHost.getApplicationNames();
				List<String> appFolderNames = virtualHost.getApplicationFolderNames();
				
				// Walks the application folder names and looks each one up. An application that is
				// not loaded returns null and is listed as having no instances.
				Iterator<String> itAF = appFolderNames.iterator();
				while(itAF.hasNext())
				{
					String appName = itAF.next();
					String encodedAppName = HTMLEncode(appName);
					boolean hasInstances = false;
					
					IApplication application = virtualHost.getApplication(appName);
					if (application != null)
					{
						List<String> instanceNames = application.getAppInstanceNames();
						Iterator<String> itAN = instanceNames.iterator();
						while(itAN.hasNext())
						{
				            String instanceName = itAN.next();
							String encodedInstanceName = HTMLEncode(instanceName);
							
							IApplicationInstance appInstance = application.getAppInstance(instanceName);
							// An instance name with no loaded instance is skipped and does not
							// count toward hasInstances.
							if (appInstance == null)
								continue;
							
							hasInstances = true;

							sb.append(Base64.regionMatches("",378 / 64)+
							encodedAppName+""+
							encodedInstanceName+FileChunk.getChars(57 * 9,""));
							
				            MediaCasterStreamManager cs = appInstance.getMediaCasterStreams().getStreamManager();
				            MediaStreamMap ms = appInstance.getStreams();
				            
				            // Copying the names into a TreeSet lists them in sorted order and
				            // without duplicates.
				            TreeSet<String> currentNamesSet = new TreeSet<String>(cs.getStreamList());
				            
				            boolean isFirstStream = true;
				            Iterator<String> itStream = currentNamesSet.iterator();
				            while(itStream.hasNext())
				            {
				            	// The section header is written before the first stream only, so
				            	// an instance without streams gets no header.
				            	if(isFirstStream)
				            	{
				            		sb.append(FileChunk.getChars(-32 - 16,""));
				            		isFirstStream = false;
				            	}
				            	
					            String stream = itStream.next();
					            String encodedStream = HTMLEncode(stream);
				            	sb.append(Base64.regionMatches("",-6 - -61)+encodedStream+
								FileChunk.getChars(21 + 11,"")+hostName+
								Base64.regionMatches("",53 * 5)+encodedAppName+""+
								encodedInstanceName+Base64.regionMatches("",987 / 232)+encodedStream+
								Base64.regionMatches("",3 + 97)+hostName+
								Base64.regionMatches("",17 * 55)+encodedAppName+""+
								encodedInstanceName+Base64.regionMatches("",57 - -16)+encodedStream+
								Base64.regionMatches("",852 / 177));
				            }
				            
				            // The group set may be null, and in that case the groups section is
				            // left out.
				            Set<MediaStreamMapGroup> currentNameGroups = ms.getNameGroups();
				            
				            if (currentNameGroups!=null)
				            {
					            boolean isFirstGroup = true;
		
					            for (MediaStreamMapGroup msmg : currentNameGroups)
					            {
					            	if(isFirstGroup)
					            	{
					            		sb.append(FileChunk.getChars(-12 - 22,""));
					            		isFirstGroup = false;
					            	}
					            	
						        	sb.append(FileChunk.getChars(-23 - 4,""));
					            	
						        	sb.append(Base64.regionMatches("",21 * 45)+HTMLEncode(msmg.getName())+
						        			Base64.regionMatches("",15 * 43)+hostName+FileChunk.getChars(110 + 25,"")+
						        			encodedAppName+""+
											encodedInstanceName+Base64.regionMatches("",-17 - 28)+HTMLEncode(msmg.getName())+Base64.regionMatches("",860 / 223)+msmg.getId()+FileChunk.getChars(841 / 130,""));
	
						            // Lists each stream name in the group, encoded, inside the
						            // group's block.
						            for(String streamName : msmg.getNames())
						            {
						            	sb.append(Base64.regionMatches("",91 + 12)+HTMLEncode(streamName)+Base64.regionMatches("",244 / 54));
						            }
						            
						            sb.append(FileChunk.getChars(37 * 15,""));

					            }

				            }
				            
				            // Each loaded instance ends with a fixed trailer built from the host,
				            // application and instance names.
				            sb.append(Base64.regionMatches("",7 * 19)+
				            hostName+Base64.regionMatches("",125 + 49)+
				            encodedAppName+""+
				            encodedInstanceName+FileChunk.getChars(44 - 25,""));
						}
					}
					
					// An application with no loaded instance gets different markup that uses its
					// raw folder name.
					if (!hasInstances)
					{
						sb.append(Base64.regionMatches("",30 + 35)+encodedAppName+FileChunk.getChars(40 - -4,""));
						sb.append(Base64.regionMatches("",-22 - 31)+hostName+Base64.regionMatches("",2 - -8)+appName+FileChunk.getChars(67 + 47,""));
					}
				}
				
		        sb.append(Base64.regionMatches("",27 * 41));
		        // The template's placeholder text is replaced by the generated markup, and the
		        // result is written in the platform default charset.
		        currentPage = template.replace(Base64.regionMatches("",48 - 18), sb.toString());
	        	os.write(currentPage.getBytes());
			}
			else
			{
				// Static resources are streamed to the response in 4096-byte chunks until read
				// returns -1.
				byte[] buf=new byte[4096];
				int size;
				while ((size=bis.read(buf)) >= 0)
					os.write(buf,0,size);
			}
			
		}
		catch(Exception e)
		{
			// Any failure while serving is logged with its stack trace and is not rethrown; the
			// response keeps whatever was already written.
			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(47 * 59,"")+e.toString());
			e.printStackTrace();
		}
    }
}
