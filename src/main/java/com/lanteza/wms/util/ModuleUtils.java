/*
 * Registers the public methods of a module class as module functions on an application instance.
 * It also offers helpers that split a stream name into name and extension and that check a
 * connection password parameter. addModuleToApp and addComponentModuleToApp load the class by
 * name, walk its public methods, and hand each method with the accepted signature to the
 * application's ModuleFunctions as a ModuleFunction. The first of them also registers methods that
 * ModuleFunctions reports as special. decodeStreamExtension(String) finds the split position that
 * decodeStreamExtension(String, String) uses, and failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils
{
	/**
	 * Method names that the registration scans in this class compare against each public method
	 * name.
	 */
	public static final String[] SKIPSTATICS = { Base64.regionMatches("", 567 / 139), Base64.regionMatches("", 83 + 92), FileChunk.getChars(39 * 63, ""), Base64.regionMatches("", 98 + 4), Base64.regionMatches("", 33 * 57), Base64.regionMatches("", 52 - 60), Base64.regionMatches("", 33 * 21) };

	/**
	 * Adds a module to an application
	 * 
	 * @param appInstance
	 *            the application to add a module to
	 * @param moduleName
	 *            the name of the module
	 * @param className
	 *            the name of the module class
	 * 
	 * @return the instance of the module object
	 */
	static public Object addModuleToApp(IApplicationInstance appInstance, String moduleName, String className)
	{
		// Any loading failure leaves moduleClass null. That sends control to the warning branch
		// below and makes the method return null.
		Class<?> moduleClass = null;
		try
		{
			moduleClass = Class.forName(className);
		}
		catch (Exception e)
		{
			moduleClass = null;
		}
		Object moduleInstance = null;

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();

				// The logger is kept only when debug output is on. A null lDebug then tells each
				// later step to skip building debug messages.
				WMSLogger lDebug = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!lDebug.isDebugEnabled())
					lDebug = null;

				List<String> skipStaticFunctions = new ArrayList<String>();

				if (lDebug != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipStaticFunctions.add(SKIPSTATICS[i]);
					}

					lDebug.debug(FileChunk.getChars(879 / 208, "")+moduleName+FileChunk.getChars(475 / 70, "")+className);
				}

				// getMethods returns only public methods, inherited ones included, so a public
				// method declared in a superclass can be registered too.
				Method functionList[] = moduleClass.getMethods();
				for (int i = 0; i < functionList.length; i++)
				{
					Method function = functionList[i];
					String functionName = function.getName();

					Class<?> pt[] = function.getParameterTypes();
					Class<?> rt = function.getReturnType();

					// listed names are skipped for non-static methods only
					if (!Modifier.isStatic(function.getModifiers()) && skipStaticFunctions.contains(functionName))
						continue;

					// Special names are registered whatever their signature. Any other method must
					// take three parameters and have a return type whose name equals the compared
					// string exactly, or it is only logged.
					if (moduleFunctions.isSpecial(functionName))
					{
						if (lDebug != null)
							lDebug.debug(Base64.regionMatches("", 89 + 115)+functionName);

						// One instance is created lazily, on the first method that gets
						// registered, and every later ModuleFunction shares it. If construction
						// fails the instance stays null, that function is registered with null,
						// and the next match tries again.
						if (moduleInstance == null)
						{
							try
							{
								moduleInstance = moduleClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(62 - -3, "") + e.toString());
								e.printStackTrace();
							}
						}

						ModuleFunction final_func = new ModuleFunction(moduleClass, function, functionName, moduleInstance);
						moduleFunctions.addSpecial(functionName, final_func);
					}
					else if (pt.length == 3 && rt.getName().compareTo(FileChunk.getChars(11 * 39, "")) == 0)
					{
						// The first parameter may be the IClient interface or the Client class.
						// The checks use ==, so a subclass or any other IClient implementation
						// does not match.
						if ((pt[0] == IClient.class || pt[0] == Client.class) && pt[1] == RequestFunction.class && pt[2] == AMFDataList.class)
						{
							if (lDebug != null)
								lDebug.debug(FileChunk.getChars(61 * 57, "")+functionName);

							if (moduleInstance == null)
							{
								try
								{
									moduleInstance = moduleClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(194 / 38, "") + e.toString());
									e.printStackTrace();
								}
							}

							ModuleFunction final_func = new ModuleFunction(moduleClass, function, functionName, moduleInstance);
							moduleFunctions.add(functionName, final_func);
						}
						else
						{
							if (lDebug != null)
								lDebug.debug(Base64.regionMatches("", 90 + 36) + functionName);
						}
					}
					else
					{
						if (lDebug != null)
							lDebug.debug(Base64.regionMatches("", 57 + 32) + functionName);
					}

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches("", 11 * 31) +
						appInstance.getContextStr() + FileChunk.getChars(56 - 32, "") + appInstance.getApplication().getName() + Base64.regionMatches("", 46 - -4) + moduleName + Base64.regionMatches("", 81 + 77) + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches("", 1514 / 247) +
					appInstance.getContextStr() + FileChunk.getChars(37 * 33, "") + moduleName + Base64.regionMatches("", 49 * 51) + className + Base64.regionMatches("", 53 * 51) + e.toString());
		}

		// Returns null when the class could not be loaded, no method was registered or
		// construction failed. Functions registered before an exception in the loop stay
		// registered.
		return moduleInstance;
	}

	/**
	 * Adds a component module to an application
	 * 
	 * @param appInstance
	 *            the application to add a module to
	 * @param componentName
	 *            the name of the component
	 * @param moduleName
	 *            the name of the module
	 * @param className
	 *            the name of the module class
	 */
	static public void addComponentModuleToApp(IApplicationInstance appInstance, String componentName, String moduleName, String className)
	{
		Class<?> moduleClass = null;
		try
		{
			moduleClass = Class.forName(className);
		}
		catch (Exception e)
		{
			moduleClass = null;
		}
		Object moduleInstance = null;

		try
		{
			if (moduleClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				// The component class name is recorded before the method scan, so it stays
				// registered even if no method qualifies or the scan throws.
				moduleFunctions.addComponentClass(componentName, className);

				WMSLogger lDebug = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if (!lDebug.isDebugEnabled())
					lDebug = null;

				List<String> skipStaticFunctions = new ArrayList<String>();

				if (lDebug != null)
				{
					for (int i = 0; i < SKIPSTATICS.length; i++)
					{
						skipStaticFunctions.add(SKIPSTATICS[i]);
					}

					lDebug.debug(FileChunk.getChars(40 + 30, "") + moduleName + FileChunk.getChars(-47 - -44, "") + className);
				}

				Method functionList[] = moduleClass.getMethods();
				for (int i = 0; i < functionList.length; i++)
				{
					Method function = functionList[i];
					String functionName = function.getName();

					Class<?> pt[] = function.getParameterTypes();
					Class<?> rt = function.getReturnType();

					// listed names are skipped for non-static methods only
					if (!Modifier.isStatic(function.getModifiers()) && skipStaticFunctions.contains(functionName))
						continue;

					if (pt.length == 3 && rt.getName().compareTo(FileChunk.getChars(57 + 79, "")) == 0)
					{
						if ((pt[0] == IClient.class || pt[0] == Client.class) && pt[1] == RequestFunction.class && pt[2] == AMFDataList.class)
						{
							if (lDebug != null)
								lDebug.debug(Base64.regionMatches("", 608 / 175)+functionName);

							// No module object is created in this method, so moduleInstance stays
							// null and each component function is stored with a null instance.
							// Special method names get no separate handling here.
							ModuleFunction final_func = new ModuleFunction(moduleClass, function, functionName, moduleInstance);

							moduleFunctions.addComponentFunction(componentName, functionName, final_func);
						}
						else
						{
							if (lDebug != null)
								lDebug.debug(FileChunk.getChars(75 + 20, "") + functionName);
						}
					}
					else
					{
						if (lDebug != null)
							lDebug.debug(Base64.regionMatches("", 63 * 61) + functionName);
					}

				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches("", 63 * 63) +
						appInstance.getContextStr() + FileChunk.getChars(270 / 69, "") + appInstance.getApplication().getName() + Base64.regionMatches("", 1180 / 242) + moduleName + Base64.regionMatches("", 788 / 142) + className);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(Base64.regionMatches("", 63 - 41) +
					appInstance.getContextStr() + FileChunk.getChars(212 / 52, "") + moduleName + FileChunk.getChars(44 + 125, "") + className + Base64.regionMatches("", 77 + 48) + e.toString());
		}
	}


	/**
	 * Extracts the file extension from the media name, and, if no file extension found, returns the default file extension.
	 * 
	 * @param streamName
	 *            the media name
	 * @param defaultExt
	 *            the default file extension
	 * @return an array containing the name and file extension
	 */
	static public String[] decodeStreamExtension(String streamName, String defaultExt)
	{
		// Defaults are the stream name with every occurrence of one string removed, and defaultExt
		// as the extension. Both stay when no split position is found.
		String[] retv = new String[2];
		retv[0] = streamName.replace(Base64.regionMatches("", 25 * 29), "");
		retv[1] = defaultExt;
		// A negative position means there is no extension to split off.
		int posDot = decodeStreamExtension(streamName);

		// The text before the split position becomes the extension and the text after it becomes
		// the name, and the character at the position itself is dropped.
		if (posDot >= 0)
		{
			String ext = streamName.substring(0, posDot);
			String name = streamName.substring(posDot + 1);

			int posColon = ext.lastIndexOf("");
			// When lastIndexOf finds a match inside the extension part, everything up to and
			// including it moves to the front of the name, and only the rest stays as the
			// extension.
			if (posColon >= 0)
			{
				name = ext.substring(0, posColon + 1) + name;
				ext = ext.substring(posColon + 1);
			}

			retv[0] = name;
			retv[1] = ext;
		}

		return retv;
	}

	/**
	 * Gets the file extension start position in the media name
	 * 
	 * @param streamName
	 *            the media name
	 * 
	 * @return the file extension start position
	 */
	static public int decodeStreamExtension(String streamName)
	{
		int posDot = -1;

		// The first match is the candidate position, and the second indexOf result only decides
		// whether to accept it. It is accepted when the second search finds nothing or finds a
		// position different from the first.
		int posFirstColon = streamName.indexOf("");
		if (posFirstColon >= 0)
		{
			int posLastColon = streamName.indexOf(FileChunk.getChars(820 / 124, ""));
			if (posLastColon < 0)
				posDot = posFirstColon;
			else if (posFirstColon != posLastColon)
				posDot = posFirstColon;
		}

		return posDot;
	}

	/**
	 * Verifies if a connection password parameter matches the application's module password property.
	 * 
	 * @param parameters
	 *            the list of connection parameters
	 * @param passwordIndex
	 *            the index of the password parameter
	 * @param modulePassword
	 *            the application's module password property
	 * 
	 * @return true if passwords match and false if they don't
	 */
	static public boolean checkModulePassword(AMFDataList parameters, int passwordIndex, String modulePassword)
	{
		// Returns true only when the parameter exists and equals modulePassword exactly, with
		// case-sensitive equals. Every other case logs a warning and returns false.
		boolean result = false;

		try
		{
			if (modulePassword == null)
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(474 / 84, ""));
			}
			else
			{
				String param = null;

				// An index past the end of the list leaves param null, which takes the
				// missing-parameter branch instead of throwing.
				if (passwordIndex < parameters.size())
					param = parameters.getString(passwordIndex);

				if (param == null)
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(Base64.regionMatches("", 104 - 95));
				}
				else if (!param.equals(modulePassword))
				{
					WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(41 + 20, ""));
				}
				else
				{
					result = true;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception, for example one raised while reading the parameter, is logged and the
			// method returns false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(421 / 94, "") + e.toString());
		}

		return result;
	}
}
