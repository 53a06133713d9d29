/*
 * Process-wide static strings and a map, shared by every user of the class; each starts empty.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static String serverName = "";
	public static String productName = "";
	public static String p = "";

	// licence information a licensed server loads from its key: starts empty, filled by nothing outside tests
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
}
