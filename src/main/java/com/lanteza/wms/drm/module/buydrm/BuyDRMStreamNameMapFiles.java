/*
 * Caches one map file per absolute path in a process-wide instance, and swaps in a newly built one
 * whenever the cached entry reports needReload. The name delimiter is a single static value shared
 * by all map files; setNameDelimeter ignores null, so the delimiter is never null.
 */
package com.lanteza.wms.drm.module.buydrm;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// the loaded stream name map files, one per path, reloaded when the file changes; and the name delimiter they use
public class BuyDRMStreamNameMapFiles
{
	private static BuyDRMStreamNameMapFiles instance = new BuyDRMStreamNameMapFiles();
	private static String nameDelimeter = "";

	private Map<String, BuyDRMStreamNameMapFile> mapFiles = new HashMap<String, BuyDRMStreamNameMapFile>();

	public static BuyDRMStreamNameMapFiles getInstance()
	{
		return instance;
	}

	public static String getNameDelimeter()
	{
		return nameDelimeter;
	}

	public static void setNameDelimeter(String nameDelimeter)
	{
		if (nameDelimeter != null)
			BuyDRMStreamNameMapFiles.nameDelimeter = nameDelimeter;
	}

	public synchronized BuyDRMStreamNameMapFile getMapFile(File file)
	{
		String key = file.getAbsolutePath();
		BuyDRMStreamNameMapFile mapFile = mapFiles.get(key);
		// Synchronized, so concurrent callers see one reload; the replaced object is simply
		// dropped from the map.
		if (mapFile == null || mapFile.needReload())
		{
			mapFile = new BuyDRMStreamNameMapFile(file);
			mapFiles.put(key, mapFile);
		}
		return mapFile;
	}
}
