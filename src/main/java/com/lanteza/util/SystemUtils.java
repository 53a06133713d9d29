/*
 * Holds process-wide locale and time-zone constants, plus stateless helpers for ${name} expansion,
 * NTP time and security-provider setup.
 */
package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.time.ZoneOffset;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	public static final Locale defaultLocale = Locale.US;
	/**
	 * Captured once at class load, so later changes to the default zone are not seen.
	 */
	public static final TimeZone defaultTimeZone = TimeZone.getDefault();
	public static final TimeZone gmtTimeZone = TimeZone.getTimeZone(ZoneOffset.UTC);

	// seconds from 1900 to 1970
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String str)
	{
		return expandEnvironmentVariables(str, null);
	}

	// replaces ${name} by the value from vars, then the system properties, then the environment
	public static String expandEnvironmentVariables(String str, Map<String, String> vars)
	{
		if (str == null)
			return null;
		StringBuffer sb = new StringBuffer();
		int pos = 0;
		while (true)
		{
			int start = str.indexOf("${", pos);
			// An unclosed ${ ends the scan, and the rest is copied as is. A substituted value is
			// copied in without being expanded again.
			int end = start < 0 ? -1 : str.indexOf('}', start + 2);
			if (end < 0)
			{
				sb.append(str.substring(pos));
				break;
			}
			String name = str.substring(start + 2, end);
			String value = vars == null ? null : vars.get(name);
			if (value == null)
				value = System.getProperty(name);
			if (value == null)
				value = System.getenv(name);
			sb.append(str, pos, start);
			// An unknown name keeps its ${name} text: with nothing set, ${X}/a stays ${X}/a.
			sb.append(value == null ? str.substring(start, end + 1) : value);
			pos = end + 1;
		}
		return sb.toString();
	}

	// milliseconds since 1970 to a 64-bit NTP timestamp (seconds since 1900 . 32-bit fraction)
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// Example: millis 1500 gives seconds 1 + 2208988800 and fraction (500 << 32) / 1000 =
		// 2147483648, which is half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	// adds the BouncyCastle provider when that library is on the classpath
	public static boolean addBouncyCastleSecurityProvider()
	{
		try
		{
			// Loaded by name so the library stays optional; catching Throwable also covers
			// NoClassDefFoundError. The result is true also when the provider was already
			// registered.
			Class cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			Provider provider = (Provider)cls.getDeclaredConstructor().newInstance();
			if (Security.getProvider(provider.getName()) == null)
				Security.addProvider(provider);
			return true;
		}
		catch (Throwable e)
		{
			return false;
		}
	}
}
