/*
 * Holds the main manifest file name and builds the name of each container's manifest file, which
 * the container parser places under that container.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private final static Class<DvrManifestUtils> ownClass = DvrManifestUtils.class;

	public final static String MAIN_MANIFEST_FILENAME = "manifest.txt";
	
	public DvrManifestUtils()
	{
	}
	
	public static String createContainerManifestName(String containerName)
	{
		// Example: container c1 gives a fixed prefix, then c1, then a fixed suffix.
		return FileChunk.getChars(82 - 56, "") + containerName + Base64.regionMatches("1496", 55 * 57);
	}
}
