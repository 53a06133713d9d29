/*
 * Creates the manifest base with a null argument and adds nothing else.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest held apart from any stream store: what was read from the file system or received by a repeater.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public DvrInternalManifest()
	{
		super(null);
	}
}
