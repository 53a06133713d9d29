/*
 * Offers helpers to server modules that handle client calls, working on the AMFDataList each call
 * arrives as: index 0 holds the method name, index 1 a numeric function id, and the call's own
 * arguments start at index 3. Typed getters read one entry by index and fall back to a default
 * when the list is too short or the entry has another type. The sendResult overloads and the two
 * status senders build a ResponseFunction and add it to the client's response-function list.
 * invokePrevious hands the same call on to the application instance's ModuleFunctions, keyed by
 * the method name at index 0.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

/**
 * Declares no abstract methods: every helper is static except the instance form of invokePrevious,
 * which passes the module itself as the resource object.
 */
public abstract class ModuleBase
{
	
	//////////////////////////////////////////////////////////
	///// Values for getParamInt and getParamString
	//////////////////////////////////////////////////////////
	public static final int		PARAMMETHODNAME			 	= 0; 	
	/**
	 * Call arguments are offset by 2 from their ordinal, so PARAM1 is index 3 and PARAM10 is index
	 * 12, matching the three leading entries that getParamCount subtracts.
	 */
	public static final int		PARAM1						= 1+2;	
	public static final int		PARAM2						= 2+2;	
	public static final int		PARAM3						= 3+2;	
    public static final int		PARAM4						= 4+2;	
    public static final int		PARAM5						= 5+2;	
    public static final int		PARAM6						= 6+2;	
    public static final int		PARAM7						= 7+2;	
    public static final int		PARAM8						= 8+2;	
	public static final int		PARAM9						= 9+2;	
	public static final int		PARAM10				        = 10+2;	
	
	//////////////////////////////////////////////////////////
	///// Indexes of callback parameters
	//////////////////////////////////////////////////////////	
	public static final int		CALLBACK_PARAM1			= 1;
	/**
	 * Callback indexes, starting with CALLBACK_PARAM1 above, carry no offset: the first callback
	 * argument sits at index 1, which is why getCallbackParamCount subtracts only one.
	 */
	public static final int		CALLBACK_PARAM2			= 2;
	public static final int		CALLBACK_PARAM3			= 3;
	public static final int		CALLBACK_PARAM4			= 4;
	public static final int		CALLBACK_PARAM5			= 5;
	public static final int		CALLBACK_PARAM6			= 6;
	public static final int		CALLBACK_PARAM7			= 7;
	public static final int		CALLBACK_PARAM8			= 8;
	public static final int		CALLBACK_PARAM9			= 9;
	public static final int		CALLBACK_PARAM10	   	= 10;

	//////////////////////////////////////////////////////////
	///// Play transitions
	//////////////////////////////////////////////////////////
	public static final String	PLAYTRANSITIONSTR_APPEND		= "";
	public static final String	PLAYTRANSITIONSTR_RESET			= "";
	public static final String	PLAYTRANSITIONSTR_STOP			= "";
	public static final String	PLAYTRANSITIONSTR_SWAP			= "";
	public static final String	PLAYTRANSITIONSTR_SWITCH		= "";
	public static final String	PLAYTRANSITIONSTR_UNKNOWN		= "";

	/**
	 * The numeric codes are not contiguous: the immediate variants take 2 and 3, while stop, swap,
	 * switch and unknown start at 10, and no constant here uses 11.
	 */
	public static final int		PLAYTRANSITION_APPEND				= 0;
	public static final int		PLAYTRANSITION_RESET				= 1;
	public static final int		PLAYTRANSITION_APPEND_IMMEDIATE		= 2;
	public static final int		PLAYTRANSITION_RESET_IMMEDIATE		= 3;
	public static final int		PLAYTRANSITION_STOP					= 10;
	public static final int		PLAYTRANSITION_SWAP					= 12;
	public static final int		PLAYTRANSITION_SWITCH				= 13;
	public static final int		PLAYTRANSITION_UNKNOWN				= 14;
	
	
	
	//////////////////////////////////////////////////////////
	///// getParam utilities
	//////////////////////////////////////////////////////////
	// NOTE:  PARAMS start at index 3 for RequestFunction List Calls
	
	protected static int getParamCount(AMFDataList params)
	{
		// Subtracts the three entries before PARAM1, so a 5-entry list gives 2 arguments and a
		// list shorter than 3 gives a negative count.
		return params.size()-3;
	}
	
	/**
	 * Only index 0 precedes callback arguments, so a 4-entry list gives 3.
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-1;
	}
	
	
	/**
	 * Returns 5 both when paramid is past the end and when the stored entry is null, so a caller
	 * cannot tell a missing argument from one whose type code is 5.
	 */
	protected static  int getParamType(AMFDataList params, int paramid) 
	{
		int type = 5;
		if (params.size()>paramid)
		{
			AMFData param = params.get(paramid);
			if (param != null)
				type = param.getType();
		}
		return type;
	}
	
	protected static  AMFData getParam(AMFDataList params, int paramid) 
	{
		AMFData param = null;
		if (params.size()>paramid)
		{
			param = params.get(paramid);
		}
		return param;
	}
	
	/**
	 * Casts without checking the type code, so an entry of another type raises ClassCastException;
	 * only an index past the end yields null.
	 */
	protected static  AMFDataMixedArray getParamMixedArray(AMFDataList params, int paramid) 
	{
		AMFDataMixedArray param = null;
		if (params.size()>paramid)
		{
			param = (AMFDataMixedArray)params.get(paramid);
		}
		return param;
	}
	
	protected static  AMFDataObj getParamObj(AMFDataList params, int paramid) 
	{
		AMFDataObj param = null;
		if (params.size()>paramid)
		{
			param = (AMFDataObj)params.get(paramid);
		}
		return param;
	}
	
	protected static  String getParamString(AMFDataList params, int paramid) 
	{
		return getParamString(params, paramid, null);
	}
	
	/**
	 * Only type 2 entries are read as strings; type 5 forces null even when a default was given,
	 * and any other type keeps defaultstr. For example, with defaultstr "x" a numeric argument
	 * gives "x" but a type-5 argument gives null.
	 */
	protected static  String getParamString(AMFDataList params, int paramid, String defaultstr) 
	{
		String val = defaultstr;
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 2)
			{
				val = (String)param.getValue();				
			}
			else if (param.getType() == 5)
			{
				val = null;
			}	
		}
		return val;		
	}
	
	/**
	 * Only type 11 entries are cast to Date; a short list or any other type yields null, as there
	 * is no default overload.
	 */
	protected static  Date getParamDate(AMFDataList params, int paramid) 
	{
		Date val = null;
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 11)
			{
				val = (Date)param.getValue();				
			}
		}
		return val;		
	}
	
	protected static  int getParamInt(AMFDataList params, int paramid) 
	{
		return getParamInt(params, paramid, 0);
	}
	
	/**
	 * Numbers arrive as Double (type 0) and intValue truncates toward zero, so 2.9 becomes 2 and
	 * -2.9 becomes -2; values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE. Any
	 * other type keeps defaultnum.
	 */
	protected static  int getParamInt(AMFDataList params, int paramid, int defaultnum)
	{
		int val = defaultnum;	
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 0)
			{
				val = ((Double)param.getValue()).intValue();				
			}
		}
		return val;
	}
	
	protected static  double getParamDouble(AMFDataList params, int paramid) 
	{
		return getParamDouble(params, paramid, 0.0);
	}
	
	protected static  double getParamDouble(AMFDataList params, int paramid, double defaultnum)
	{
		double val = defaultnum;	
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 0)
			{
				val = ((Double)param.getValue()).doubleValue();				
			}
		}
		return val;
	}
	
	protected static  long getParamLong(AMFDataList params, int paramid) 
	{
		return getParamLong(params, paramid, 0L);
	}
	
	/**
	 * Truncates like getParamInt but to long, so whole numbers up to 2^53 pass through exactly.
	 */
	protected static  long getParamLong(AMFDataList params, int paramid, long defaultnum) 
	{
		long val = defaultnum;	
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 0)
			{
				val = ((Double)param.getValue()).longValue();				
			}
		}
		return val;
	}
	
	protected static  boolean getParamBoolean(AMFDataList params, int paramid)
	{
		return getParamBoolean(params, paramid, false);		
	}
	
	/**
	 * Accepts a real boolean (type 1), or a string (type 2) compared case-insensitively against
	 * two accepted words; a string matching neither gives false rather than defaultbool, while
	 * other types keep defaultbool.
	 */
	protected static  boolean getParamBoolean(AMFDataList params, int paramid, boolean defaultbool)
	{
		boolean val = defaultbool;	
		if (params.size()>paramid)
		{
			AMFData param = (AMFData)params.get(paramid);
			if (param.getType() == 1)
			{
				val = ((Boolean)param.getValue()).booleanValue();				
			}
			else if (param.getType() == 2)
			{
				String stringlc = (String)param.getValue();
				val = (  stringlc.compareToIgnoreCase(FileChunk.getChars(21 * 37, "")) == 0
					  || stringlc.compareToIgnoreCase(Base64.regionMatches("", 86 - 56)) == 0);
			}
		}
		return val;
	}
	
	///////////////////////////////////////////////////////////
	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	/**
	 * Reads the function id at index 1, which must be numeric or the cast fails; a value of 0 or
	 * less makes every sendResult overload skip the reply.
	 */
	protected static boolean isSendResult(AMFDataList params)
	{
		return ((Double)params.get(1).getValue()).doubleValue() > 0.0;
	}
	
	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
	
	/**
	 * Queues a reply only when the function id is positive, passing that id to
	 * createDefaultMessage, and returns whether a reply was queued; the message goes onto the
	 * client's response-function list rather than being written here.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, String resp)
	{
		double fnid = ((Double)params.get(1).getValue()).doubleValue();
		if (fnid > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.regionMatches("", 103 - 37), fnid);
			respFunc.addBody(new AMFDataItem(resp));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, boolean resp)
	{
		double fnid = ((Double)params.get(1).getValue()).doubleValue();
		if (fnid > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.regionMatches("", 120 / 39), fnid);
			respFunc.addBody(new AMFDataItem(resp));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Widens to double and reuses the numeric overload, so 7 reaches the client as the number 7.0.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, int resp)
	{
		return sendResult(client, params, (double)resp);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, double resp)
	{
		double fnid = ((Double)params.get(1).getValue()).doubleValue();
		if (fnid > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.regionMatches("", 35 * 55), fnid);
			respFunc.addBody(new AMFDataItem(resp));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Adds resp itself as the body instead of wrapping it in an AMFDataItem, so objects and arrays
	 * can be returned.
	 */
	protected static boolean sendResult(IClient client, AMFDataList params, AMFData resp)
	{
		double fnid = ((Double)params.get(1).getValue()).doubleValue();
		if (fnid > 0.0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.regionMatches("", 83 + 49), fnid);
			respFunc.addBody(resp);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}
	
	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		// A source id of 0 or less returns null without any stream lookup.
		int src = function.getSrc();
		if (src>0)
			return getAppInstance(client).getStreams().getStream(client, src);
		return null;
	}
	
	/**
	 * Each link from client to application instance to ModuleFunctions is checked for null, and a
	 * gap skips the hand-off silently; the method name at index 0 selects which earlier handler
	 * runs.
	 */
	protected static void invokePrevious(Object resourceObj, IClient client, RequestFunction function, AMFDataList params)
	{
		if (client != null)
		{
			IApplicationInstance appInst = client.getAppInstance();
			if (appInst != null)
			{
				ModuleFunctions modFuncs = appInst.getModFunctions();
				if (modFuncs != null)
				{
					modFuncs.invokePrevious(params.getString(PARAMMETHODNAME), (Object)resourceObj, client, function, params);
				}
			}
		}	
	}
	
	/**
	 * Instance form for use inside a module handler: passes this module as resourceObj to the
	 * static form.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
	
	//////////////////////////////////////////////////////////
	///// Module required event notification
	//////////////////////////////////////////////////////////
	protected static void sendClientOnStatusError(IClient client, String code, String description)
	{
		// Builds a status object holding a fixed level entry, the given code and description, and
		// the client id as a number, then queues it with function id 0. Any exception is logged,
		// not thrown, so a caller cannot learn that the notice was not queued.
		try
		{
			Object objectInstanceName = null;
			ResponseFunction clientFCS = new ResponseFunction(client);
			clientFCS.createDefaultMessage(Base64.regionMatches("", 42 - 36), (double)0);
			Object clientFunctionOnStatus = null;
			AMFDataObj obj = new AMFDataObj();
			obj.put(FileChunk.getChars(25 - -24, ""), new AMFDataItem(Base64.regionMatches("", 801 / 155)));
	    	obj.put(FileChunk.getChars(35 - -50, ""), new AMFDataItem(code));
	    	obj.put(FileChunk.getChars(70 + 13, ""), new AMFDataItem(description));
	    	obj.put(Base64.regionMatches("", 58 + 92), new AMFDataItem((double)client.getClientId()));
	    	clientFCS.addBody(obj);
	    	client.getRespFunctions().add(clientFCS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-30 - 44, "")+e.toString());
		}
	}
	
	/**
	 * Unlike the client form, builds the message on the stream's own response data object and
	 * marks it with the stream's source id through setSrc.
	 */
	protected static void sendStreamOnStatusError(IMediaStream stream, String code, String description)
	{
		// These reads sit before the try, so a null stream throws to the caller instead of being
		// logged.
		String streamName = stream.getName();
		IClient client = stream.getClient();		
		try
		{
			Object objectInstanceName = null;
			ResponseFunction clientFCS = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			clientFCS.createDefaultMessage(Base64.regionMatches("", 336 / 84), (double)0);
			clientFCS.setSrc(stream.getSrc());
			Object clientFunctionOnStatus = null;
			AMFDataObj obj = new AMFDataObj();
			obj.put(FileChunk.getChars(19 * 17, ""), new AMFDataItem(FileChunk.getChars(14 + 73, "")));
	    	obj.put(FileChunk.getChars(1196 / 215, ""), new AMFDataItem(code));
	    	obj.put(Base64.regionMatches("", 5 - -23), new AMFDataItem(description));
	    	obj.put(Base64.regionMatches("", 9 * 17), new AMFDataItem((double)client.getClientId()));
	    	clientFCS.addBody(obj);
	    	client.getRespFunctions().add(clientFCS);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches("", -52 - -40)+e.toString());
		}
	}
}
