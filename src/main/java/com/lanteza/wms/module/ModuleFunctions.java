/*
 * Keeps a registry of named handlers and passes requests and server events to them. Ordinary
 * handlers sit in a list per name, so several can share a name. get and invoke use the most
 * recently added handler, and invokePrevious steps back one entry from a given target so a handler
 * can chain to the one added before it. Event handlers live in a second map whose keys are fixed
 * at construction from SPECIALFUNCTIONS, and each on... method runs every handler under its key.
 * Component handlers are looked up by a three-part name and run against an instance of the
 * component's class that is created when first needed.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleFunctions
{	
	
	/**
	 * Keys of the event map. The constructor creates one empty list per entry, and addSpecial only
	 * accepts names listed here. If two entries produce the same string they share one list,
	 * because the later put replaces the earlier one.
	 */
	public static final String SPECIALFUNCTIONS[] = {
		FileChunk.getChars(143, ""),
		Base64.regionMatches("", -41),
		Base64.regionMatches("", 86),
		Base64.regionMatches("", 3),
		FileChunk.getChars(799, ""),
		Base64.regionMatches("", 39),
		Base64.regionMatches("", 1815),
		FileChunk.getChars(4, ""),
		FileChunk.getChars(4, ""),
		FileChunk.getChars(5, ""),
		FileChunk.getChars(741, ""),
		FileChunk.getChars(3, ""),
		Base64.regionMatches("", 3),
		FileChunk.getChars(36, ""),
		Base64.regionMatches("", 3),
		Base64.regionMatches("", 165),
		Base64.regionMatches("", 100),
		FileChunk.getChars(3, ""),
		FileChunk.getChars(1127, ""),
		FileChunk.getChars(16, ""),
		FileChunk.getChars(3021, ""),
		Base64.regionMatches("", 6),
		Base64.regionMatches("", 4),
		Base64.regionMatches("", 75),
		FileChunk.getChars(4, ""),
		Base64.regionMatches("", 575),
		Base64.regionMatches("", 5),
		FileChunk.getChars(399, ""),
		Base64.regionMatches("", 3),
		Base64.regionMatches("", 149)
	};
	   
	/**
	 * Handler lists per name in the order they were added. The last element of each list is the
	 * one that get(name) and invoke use.
	 */
	private Map<String, List<ModuleFunction> > functions = new HashMap<String, List<ModuleFunction> >();
	/**
	 * Event handler lists. Every listed key exists from construction onward, so a list may be
	 * empty but the key is never missing.
	 */
	private Map<String, List<ModuleFunction> > specialFunctions = new HashMap<String, List<ModuleFunction> >();
	/**
	 * Maps a component name to its ComponentItem. Entries are added only by addComponentClass.
	 */
	private Map components = new HashMap();
	

	/**
	 * Creating every list up front lets the invokeSpecial overloads and isOnCall read a list for a
	 * listed name without first checking whether it exists.
	 */
	public ModuleFunctions()
	{
		for(int i=0;i<SPECIALFUNCTIONS.length;i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces. A second handler under an existing name hides the first from
	 * get but stays reachable by index and through invokePrevious.
	 */
	public void add(String name, ModuleFunction function)
	{
		List<ModuleFunction> functionList = functions.get(name);
		if (functionList == null)
		{
			functionList = new ArrayList<ModuleFunction>();
			functions.put(name, functionList);
		}
		functionList.add(function);
	}

	/**
	 * A name not in SPECIALFUNCTIONS is dropped with no error, because it has no list and none is
	 * created here.
	 */
	public void addSpecial(String name, ModuleFunction function)
	{
		List<ModuleFunction> functionList = specialFunctions.get(name);
		if (functionList != null)
			functionList.add(function);
	}

	/**
	 * Counts distinct names, not handlers: two handlers under one name count as one.
	 */
	public int size()
	{
		return functions.size();
	}

	/**
	 * Returns the newest handler for the name, or null if the name was never added. add only
	 * creates a list together with its first element, so size()-1 is never negative here.
	 */
	public ModuleFunction get(String name)
	{
		List<ModuleFunction> functionList = functions.get(name);
		if (functionList != null)
			return (ModuleFunction)functionList.get(functionList.size()-1);
		return null;
	}

	/**
	 * Index 0 is the first handler added. An index outside the list makes ArrayList.get throw
	 * IndexOutOfBoundsException.
	 */
	public ModuleFunction get(String name, int index)
	{
		List<ModuleFunction> functionList = functions.get(name);
		if (functionList != null)
			return (ModuleFunction)functionList.get(index);
		return null;
	}

	/**
	 * Returns the position of the handler whose target is the same object (compared with ==, not
	 * equals). Returns -1 when the name is unknown or no handler has that target.
	 */
	public int getIndex(String name, Object target)
	{
		List<ModuleFunction> functionList = functions.get(name);
		if (functionList != null)
		{
			int index = 0;
			for(ModuleFunction function : functionList)
			{
				if (function.target == target)
					return index;
				index++;
			}
		}
		return -1;
	}

	public boolean exists(String name)
	{
		return functions.containsKey(name);
	}

	/**
	 * Runs the handler added just before the one owned by target. Example: handlers A, B, C are
	 * under one name and target owns C, so index is 2 and B at index 1 runs, returning true. If
	 * target owns A (index 0) or is not found (-1), nothing runs and the method returns false.
	 */
	public boolean invokePrevious(String name, Object target, IClient client, RequestFunction function, AMFDataList parameters)
	{
		boolean result = false;
		int index = getIndex(name, target);
		if(index > 0)
		{
			index--;
			ModuleFunction moduleFunction = get(name, index);
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, parameters);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Calls only the newest handler for the name. Older handlers run only if it chains to them
	 * through invokePrevious.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		ModuleFunction moduleFunction = get(name);
		if(moduleFunction != null)
		{
			moduleFunction.invoke(client, function, parameters);
			return true;
		}
		return false;
	}

	/**
	 * The name must split into exactly three tokens: component name, instance name and function
	 * name. Any other token count returns false.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		String tokens[] = name.split(FileChunk.getChars(8, ""));
		
		if(tokens.length == 3)
		{
			String componentName = tokens[0];
			String instanceName = tokens[1];
			String functionName = tokens[2];
			
			ComponentItem componentItem = (ComponentItem)components.get(componentName);
			
			if(componentItem != null)
			{
				// Instances are cached by instance name, so repeated calls with the same instance
				// name reuse one object.
				ComponentInstance componentInstance = (ComponentInstance)componentItem.instances.get(instanceName);
				
				if(componentInstance == null)
				{
					try
					{
						// Creates the instance by reflection through the no-argument constructor.
						// On failure the error is logged with the class name, and no instance is
						// cached.
						Class componentClass = Class.forName(componentItem.classStr);
						if(componentClass != null)
						{
							Object componentInstanceObj = componentClass.newInstance();
							componentInstance = new ComponentInstance(instanceName, componentInstanceObj);
							componentItem.instances.put(instanceName, componentInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("", 2091) + componentItem.classStr + FileChunk.getChars(52, "") + e.toString());
					}
				}
				
				// Functions belong to the component, not to an instance. One ModuleFunction serves
				// every instance and receives the instance object as its last argument.
				ModuleFunction moduleFunction = (ModuleFunction)componentItem.functions.get(functionName);
				if(moduleFunction != null)
				{
					moduleFunction.invoke(client, function, parameters, componentInstance.instance);
					// After this one function name has run, the cached instance is removed. The
					// next call with the same instance name therefore builds a new object.
					if(functionName.equals(FileChunk.getChars(427, "")))
						componentItem.instances.remove(instanceName);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Every invokeSpecial overload runs each non-null handler under the event name in the order
	 * added. It passes its own set of arguments to the matching ModuleFunction.invoke overload and
	 * returns true if at least one handler ran. This overload adds a path string before the client
	 * arguments.
	 */
	private final boolean invokeSpecial(String name, String path, IClient client, RequestFunction function, AMFDataList parameters)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(path, client, function, parameters);
				result = true;
			}
		}
		return result;
	}

	private final boolean invokeSpecial(String name, IClient client, RequestFunction function, AMFDataList parameters)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(client, function, parameters);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Cupertino session overloads. They differ only in what they forward: request and response,
	 * key bytes, or index, encryption info, media sequence and PTS offset.
	 */
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, req, resp);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] ccEncryptionKey)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, req, resp, ccEncryptionKey);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSanJSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSanJSession, req, resp);
				result = true;
			}
		}
		return result;
	}

	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpCupertinoSession, byte ccEncryptionKey[])
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, ccEncryptionKey);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex currentIndx, CupertinoEncInfo encInfo, long curMediaSeq, int ptsOffset)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpCupertinoSession, currentIndx, encInfo, curMediaSeq, ptsOffset);
				result = true;
			}
		}
		return result;
	}
	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSanJose httpSanJSession, byte[] ccEncryptionKey)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSanJSession, ccEncryptionKey);
				result = true;
			}
		}
		return result;
	}

	/**
	 * Live-key overloads are keyed by application instance or packetizer and a DRM key name, with
	 * either raw key bytes or PlayReady key info.
	 */
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String drmKeyName, byte encryptionKey[])
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, drmKeyName, encryptionKey);
				result = true;
			}
		}
		return result;
	}

	
	private final boolean invokeSpecial(String name, ILiveStreamPacketizer liveStreamPacketizer, String drmKeyName, CupertinoEncInfo encInfo, long startSegmentIndex, int numSegments)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(liveStreamPacketizer, drmKeyName, encInfo, startSegmentIndex, numSegments);
				result = true;
			}
		}
		return result;
	}

	
	private final boolean invokeSpecial(String name, HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(httpSmoothStreamingSession, keyInfo);
				result = true;
			}
		}
		return result;
	}
	
	
	private final boolean invokeSpecial(String name, IApplicationInstance appInstance, String drmKeyName, PlayReadyKeyInfo keyInfo)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, drmKeyName, keyInfo);
				result = true;
			}
		}
		return result;
	}
	
	
	/**
	 * Single-argument form used by the lifecycle events: application, client connect/disconnect,
	 * stream, HTTP, RTP and streaming session create/destroy.
	 */
	private final boolean invokeSpecial(String name, Object object)
	{
		boolean result = false;
		List<ModuleFunction> functionList = specialFunctions.get(name);
		for(ModuleFunction moduleFunction : functionList)
		{
			if(moduleFunction != null)
			{
				moduleFunction.invoke(object);
				result = true;
			}
		}
		return result;
	}

	/**
	 * The lifecycle hooks below each pass one object to the handlers under their event key. They
	 * discard the result of invokeSpecial, so callers cannot tell whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecial(FileChunk.getChars(-79, ""), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecial(Base64.regionMatches("", 58), appInstance);
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecial(Base64.regionMatches("", -4), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecial(FileChunk.getChars(101, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecial(FileChunk.getChars(6, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecial(FileChunk.getChars(96, ""), client);
	}
	
	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecial(Base64.regionMatches("", 3), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecial(FileChunk.getChars(3, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.regionMatches("", 3), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecial(Base64.regionMatches("", 75), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino	httpCupertinoSession)
	{
		invokeSpecial(Base64.regionMatches("", 6), httpCupertinoSession);
	}

	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose	httpSanJoseSession)
	{
		invokeSpecial(FileChunk.getChars(6, ""), httpSanJoseSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpCupertinoSession)
	{
		invokeSpecial(FileChunk.getChars(4, ""), httpCupertinoSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSanJoseSession)
	{
		invokeSpecial(FileChunk.getChars(5, ""), httpSanJoseSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession)
	{
		invokeSpecial(Base64.regionMatches("", 4), httpSmoothStreamingSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession)
	{
		invokeSpecial(FileChunk.getChars(170, ""), httpSmoothStreamingSession);
	}

	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecial(Base64.regionMatches("", 6), rtpSession);
	}

	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecial(FileChunk.getChars(121, ""), rtpSession);
	}
	
	/**
	 * The encryption-key hooks forward their session, request and response, key bytes or chunk
	 * details unchanged to the handlers under their key.
	 */
	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(Base64.regionMatches("", 149), httpCupertinoSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPRequest req, IHTTPResponse resp, byte[] ccEncryptionKey)
	{
		invokeSpecial(Base64.regionMatches("", 5), httpCupertinoSession, req, resp, ccEncryptionKey);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSanJosetreamingSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecial(FileChunk.getChars(188, ""), httpSanJosetreamingSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpCupertinoSession, byte ccEncryptionKey[])
	{
		invokeSpecial(FileChunk.getChars(32, ""), httpCupertinoSession, ccEncryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpCupertinoSession, IHTTPStreamerCupertinoIndex currentIndx, CupertinoEncInfo encInfo, long curMediaSeq, int ptsOffset)
	{
		invokeSpecial(FileChunk.getChars(6, ""), httpCupertinoSession, currentIndx, encInfo, curMediaSeq, ptsOffset);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSanJSession, byte[] ccEncryptionKey)
	{
		invokeSpecial(FileChunk.getChars(210, ""), httpSanJSession, ccEncryptionKey);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String drmKeyName, byte[] encryptionKey)
	{
		invokeSpecial(FileChunk.getChars(1, ""), appInstance, drmKeyName, encryptionKey);
	}

	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer liveStreamPacketizer, String drmKeyName, CupertinoEncInfo encInfo, long startSegmentIndex, int numSegments)
	{
		invokeSpecial(FileChunk.getChars(3, ""), liveStreamPacketizer, drmKeyName, encInfo, startSegmentIndex, numSegments);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String drmKeyName, byte[] encryptionKey)
	{
		invokeSpecial(FileChunk.getChars(3025, ""), appInstance, drmKeyName, encryptionKey);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSmoothStreamingSession, PlayReadyKeyInfo pkeyinfo)
	{
		invokeSpecial(FileChunk.getChars(3, ""), httpSmoothStreamingSession, pkeyinfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String drmKeyName, PlayReadyKeyInfo pkeyinfo)
	{
		invokeSpecial(Base64.regionMatches("", 555), appInstance, drmKeyName, pkeyinfo);
	}
	
	/**
	 * Passes the called function's name through as the path argument, so onCall handlers can see
	 * which function was invoked.
	 */
	public void onCall(String function, IClient client, RequestFunction request, AMFDataList parameters)
	{
		invokeSpecial(FileChunk.getChars(41, ""), function, client, request, parameters);
	}

	/**
	 * True when at least one handler is registered under this key.
	 */
	public boolean isOnCall()
	{
		return specialFunctions.get(FileChunk.getChars(255, "")).size() > 0;
	}

	/**
	 * True for any name from SPECIALFUNCTIONS, even if no handler has been added under it yet.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}
		
	/**
	 * Ignored unless addComponentClass has already created the component. A second function with
	 * the same name replaces the first.
	 */
	public void addComponentFunction(String componentName, String functionName, ModuleFunction moduleFunction)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if(item != null)
		{
	    	item.functions.put(functionName, moduleFunction);
		}
	}
	
	/**
	 * Only the first class registered for a component name is kept. Later calls with the same name
	 * change nothing.
	 */
	public void addComponentClass(String componentName, String componentBaseClass)
	{
		ComponentItem item = (ComponentItem)components.get(componentName);
		if(item == null)
		{
			item = new ComponentItem(componentName, componentBaseClass);
			components.put(componentName, item);
		}
	}
	
	/**
	 * Holds a component's class name, its functions by name and its live instances by instance
	 * name. invokeComponent fills the instances as they are needed.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		public Map functions = new HashMap();
		public Map instances = new HashMap();
		
		ComponentItem(String componentName, String componentClass)
		{
			this.name = componentName;
			this.classStr = componentClass;
		}
	}
	
	/**
	 * Pairs an instance name with the object created from the component class.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;
		
		ComponentInstance(String componentName, Object componentInstance)
		{
			this.name = componentName;
			this.instance = componentInstance;
		}
	}
	
}
