/*
 * Exposes a channel manifest's entries in a map keyed by an integer.
 */
package com.lanteza.wms.dvr;

import java.util.Map;

public interface IDvrChannelManifest
{
	public abstract Map<Integer, DvrManifestEntry> getIndexMap();
}
