/*
 * Records where a chunk artifact is stored, as a container, an artifact name and a size; getPath
 * joins the first two into one path.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size = 0;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		// Plain concatenation: a null container or artifact appears as the text null in the path.
		return container + IDvrFileSystem.separator + artifact;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches("", 183 / 38), container, artifact, size);
	}
}
