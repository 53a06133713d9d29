/*
 * Tells whether an address string is multicast, giving false for null, empty or unresolvable
 * input.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String address)
	{
		if (address == null || address.length() == 0)
			return false;
		try
		{
			// A host name rather than a literal address triggers a DNS lookup, which can block.
			return InetAddress.getByName(address.trim()).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}
