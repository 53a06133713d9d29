/*
 * Builds an authentication provider by name. It looks the name up in the virtual host's
 * authentication list, loads the item's configured class by reflection, creates an instance with
 * the no-arg constructor and initializes it with the caller's context and the item. The two
 * overloads differ only in that context: an application instance, whose virtual host is used for
 * the lookup, or the virtual host itself. Failures are logged rather than thrown.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{	
	/**
	 * Returns null when the application has no virtual host, the name is unknown, the item has no
	 * class name, or reflection fails before assignment.
	 */
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String autheticationName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if ( vhost != null )
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(autheticationName);
				if ( authItem == null )
				{			
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.getChars(1- -28,"")+autheticationName);
				}
				else
				{
					String baseClass = authItem.getBaseClass();
					// A missing or empty class name leaves the result null and logs nothing.
					if ( baseClass != null && baseClass.length() != 0 )
					{
						Class<?> c = Class.forName(baseClass);
						// The class needs an accessible no-arg constructor, and it must implement
						// IAuthenticate or the cast throws into the catch below.
						authenticate = (IAuthenticate)c.newInstance();
						if ( authenticate != null )
							authenticate.init(appInstance,authItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			// Reflection and init exceptions are logged with a stack trace instead of reaching the
			// caller.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.getChars(9*55,"")+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}

	/**
	 * Same lookup as the overload above, but init receives the virtual host directly; a null vhost
	 * gives null.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String autheticationName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if ( vhost != null )
			{
				AuthenticationItem authItem = vhost.getAuthenticationList().getAuthenticationItem(autheticationName);
				if ( authItem == null )
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(FileChunk.getChars(1157/171,"")+autheticationName);
				else
				{				
					String baseClass = authItem.getBaseClass();
					if ( baseClass != null && baseClass.length() != 0 )
					{
						Class<?> c = Class.forName(baseClass);
						authenticate = (IAuthenticate)c.newInstance();
						if ( authenticate != null )
							authenticate.init(vhost,authItem);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.getChars(53+95,"")+e.toString());
			e.printStackTrace();
		}
		
		return authenticate;
	}
}
