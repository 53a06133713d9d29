/*
 * Calls one reflected method on a held target object and never lets its exceptions reach the
 * caller. Each invoke overload serves one callback signature: client requests, HTTP streaming
 * sessions, playlist bytes, encryption or key info, or a single object. It packs its own
 * parameters into an Object array in declared order and passes them to Method.invoke. On any
 * failure it unwraps the cause, finds the top stack frame, logs one error line naming the
 * function, and prints the trace. The constructor sets all four fields, and every overload reads
 * only method, target (except one) and functionName.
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * One instance binds a single Method; the caller must pick the overload whose argument list
 * matches that method's parameters.
 */
public class ModuleFunction
{
	/**
	 * Stored by the constructor; no method shown here reads it.
	 */
	Class targetClass = null;
	/**
	 * The reflected method that every overload calls; all overloads share it, so it must match the
	 * overload the caller uses.
	 */
	Method method = null;
	/**
	 * Used only in error log lines, to say which function failed.
	 */
	String functionName = null;
	/**
	 * Receiver for Method.invoke; it may be null only when the method is static, since an instance
	 * method on a null receiver throws NullPointerException, which is caught and logged.
	 */
	Object target = null;
	
	/**
	 * Keeps the four references as given, with no checks, so a null method fails only at the first
	 * invoke, inside the catch.
	 */
	public ModuleFunction(Class targetClassObj, Method methodObj, String functionNameStr, Object targetObj)
	{
		targetClass = targetClassObj;
		method = methodObj;
		functionName = functionNameStr;
		target = targetObj;
	}

	/**
	 * Passes createStreamTxId as the first of four arguments; Method.invoke throws
	 * IllegalArgumentException if the reflected method takes a different count or types, and that
	 * is logged too.
	 */
	public void invoke(String createStreamTxId, IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			// The result of the reflected call is dropped, so targets of this overload can only
			// act through side effects.
			method.invoke(this.target, new Object[] { createStreamTxId, client, function, params} );
		}
		catch(Exception e)
		{
			// Method.invoke wraps the target's own exception in InvocationTargetException, so
			// getCause recovers it; access or argument errors have no cause and are logged as they
			// are.
			Throwable t = e.getCause()!=null?e.getCause():e;
			// Default location, used when the throwable carries no stack frames.
			String location = Base64.regionMatches("2&\"$$;#", 615);
			StackTraceElement[] elems = t.getStackTrace();
			// Only the top frame is used, as in "com.x.Foo.bar(Foo.java:42)"; a frame without
			// source data gives "null" for the file and a negative line number.
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			// Message is a fixed prefix, the function name, a separator, the throwable's toString,
			// another separator and the location.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("gaf~yv<", 46)+this.functionName+FileChunk.getChars(184/55,"*>%")+t.toString()+FileChunk.getChars(261,"?&")+location);
			// The full trace goes to standard error in addition to the logged line, which holds
			// only the top frame.
			t.printStackTrace();
		}
	}
	
	/**
	 * Unlike the other overloads, the receiver comes from targetObj, not the target field, so one
	 * bound method can run on different objects.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params, Object targetObj)
	{
		try
		{
			// A null targetObj works only for a static method, as with the target field.
			method.invoke(targetObj, new Object[] { client, function, params} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = FileChunk.getChars(-18 - -34,"e\u007fy}{bx");
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("d`y\u007fzw;", 45)+this.functionName+Base64.regionMatches("0 ;", 793)+t.toString()+Base64.regionMatches("a|", 2907)+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * Three-argument form for a Cupertino session with its HTTP request and response; failures are
	 * handled the same way as above.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpCupertinoStreamSession, req, resp} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = FileChunk.getChars(658 / 118,"phlff}e");
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(760 / 164,"mkphcl\"")+this.functionName+Base64.regionMatches("p`{", -7)+t.toString()+FileChunk.getChars(61 * 33,"g~")+location);
			t.printStackTrace();
		}
	}

	/**
	 * The fourth argument is the playlist as a byte array; the method gets the array reference
	 * that the caller passed.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamSession, IHTTPRequest req, IHTTPResponse resp, byte[] playlistStr)
	{
		try
		{
			method.invoke(target, new Object[] { httpCupertinoStreamSession, req, resp, playlistStr} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("nrvppwo", 27);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(95,"6.7-(!m")+this.functionName+FileChunk.getChars(18,";)4")+t.toString()+FileChunk.getChars(371 / 59,"<'")+location);
			t.printStackTrace();
		}
	}

	/**
	 * Same shape as the Cupertino request form, but for a San Jose session, so it needs a method
	 * with that first parameter type.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanjoseStreamSession, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			method.invoke(target, new Object[] { httpSanjoseStreamSession, req, resp} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = FileChunk.getChars(42 - 1,"|d`bbya");
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("jjsilm!", 200 / 55)+this.functionName+Base64.regionMatches("*>%", 35)+t.toString()+Base64.regionMatches("%`", 703)+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * Session plus playlist bytes, with no request or response.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamSession, byte[] playlistStr)
	{
		try
		{
			method.invoke(target, new Object[] { httpCupertinoStreamSession, playlistStr} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = FileChunk.getChars(683 / 130,"phlff}e");
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("17,478v", -40)+this.functionName+FileChunk.getChars(160 / 49,"*>%")+t.toString()+Base64.regionMatches("9$", 136 / 38)+location);
			t.printStackTrace();
		}
	}

	/**
	 * startTimecode and reset are primitives, so they are boxed to Long and Integer in the array
	 * and unboxed again by Method.invoke, which needs parameters declared as long and int or their
	 * wrappers.
	 */
	public void invoke(HTTPStreamerSessionCupertino httpCupertinoStreamSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long startTimecode, int reset)
	{
		try
		{
			// Argument order is session, index, encryption info, start timecode, reset flag.
			method.invoke(target, new Object[] { httpCupertinoStreamSession, index, encInfo, startTimecode, reset} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("vjnhh\u007fg", 35);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(40 - -25,"(,5+.#o")+this.functionName+FileChunk.getChars(7 * 7,"8(3")+t.toString()+FileChunk.getChars(769 / 222,"9$")+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * San Jose counterpart of the Cupertino session-and-playlist overload.
	 */
	public void invoke(HTTPStreamerSessionSanJose httpSanjoseStreamSession, byte[] playlistStr)
	{
		try
		{
			method.invoke(target, new Object[] { httpSanjoseStreamSession, playlistStr} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("='!%#: ", 72);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("<8!72?s", 213)+this.functionName+FileChunk.getChars(1184 / 195,"/=(")+t.toString()+Base64.regionMatches("sj", 2793)+location);
			t.printStackTrace();
		}
	}

	/**
	 * Per-stream callback keyed by application instance and stream name, without a session.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, byte[] playlistStr)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, playlistStr} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = FileChunk.getChars(583 / 85,"sicge|b");
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(645,"lhqgbo#")+this.functionName+Base64.regionMatches(" 0+", 1833)+t.toString()+FileChunk.getChars(1221,"\u007ff")+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * Packetizer-side form of the encryption callback, with the same boxing of startTimecode and
	 * reset as the session form.
	 */
	public void invoke(ILiveStreamPacketizer packetizerObj, String streamName, CupertinoEncInfo encInfo, long startTimecode, int reset)
	{
		try
		{
			method.invoke(target, new Object[] { packetizerObj, streamName, encInfo, startTimecode, reset} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("e\u007fy}{bx", -50-62);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("~voupy5", -53 - 52)+this.functionName+Base64.regionMatches("/=(", 536/80)+t.toString()+Base64.regionMatches("<'", 1291/200)+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * Smooth Streaming session paired with PlayReady key info; the parameter name does not match
	 * its type.
	 */
	public void invoke(HTTPStreamerSessionSmoothStreamer httpCupertinoStreamSession, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { httpCupertinoStreamSession, keyInfo} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("\"6244+3", 2295);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.regionMatches("}{`xs|2", 148)+this.functionName+Base64.regionMatches("<,7", 693)+t.toString()+Base64.regionMatches("0+", 618-608)+location);
			t.printStackTrace();
		}
	}

	/**
	 * Per-stream key-info callback that takes an application instance instead of a session.
	 */
	public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo keyInfo)
	{
		try
		{
			method.invoke(target, new Object[] { appInstance, streamName, keyInfo} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("fz~xxow", 403);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(59 * 61,"f~g}xq=")+this.functionName+Base64.regionMatches(":.5", 2067)+t.toString()+Base64.regionMatches("50", 143)+location);
			t.printStackTrace();
		}
	}

	/**
	 * Same three arguments as the targetObj overload, but the receiver is the stored target.
	 */
	public void invoke(IClient client, RequestFunction function, AMFDataList params)
	{
		try
		{
			method.invoke(target, new Object[] { client, function, params} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("4,(**1)", 1121);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(-12 - -59,"f~g}xq=")+this.functionName+FileChunk.getChars(8+91,"j~e")+t.toString()+FileChunk.getChars(-17 - -54,"?&")+location);
			t.printStackTrace();
		}
	}
	
	/**
	 * The value goes in a one-element array, so a null or array argument is still passed as a
	 * single parameter.
	 */
	public void invoke(Object object)
	{
		try
		{
			method.invoke(target, new Object[] { object} );
		}
		catch(Exception e)
		{
			Throwable t = e.getCause()!=null?e.getCause():e;
			String location = Base64.regionMatches("qkmig~d", 4);
			StackTraceElement[] elems = t.getStackTrace();
			if (elems != null && elems.length > 0)
				location = elems[0].getClassName()+"."+elems[0].getMethodName()+"("+elems[0].getFileName()+":"+elems[0].getLineNumber()+")";
			
			// Same log format as the other overloads; no failure is rethrown, so callers cannot
			// tell whether the call succeeded.
			WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(80 - 33,"f~g}xq=")+this.functionName+FileChunk.getChars(71 + 100,"\"6-")+t.toString()+FileChunk.getChars(13 * 41,"/6")+location);
			t.printStackTrace();
		}
	}

}
