/*
 * Debug helpers that write DVR manifest entries to the info log, one line per entry, each prefixed
 * with a context string. dumpManifest walks a fixed list of channel numbers (0, 999, 998, 9, 8) in
 * that order. For each channel it dumps every entry of the channel's index map, or a collapsed
 * view of it. The overloads without a flag collapse by default.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils>	logClass		= DvrManifestDebugUtils.class;

	public static void dumpManifest(String contextStr, IDvrManifest manifest, boolean collapseDump)
	{
		dumpChannelManifest(contextStr, manifest.getManifestChannel(0), collapseDump);
		dumpChannelManifest(contextStr, manifest.getManifestChannel(999), collapseDump);
		dumpChannelManifest(contextStr, manifest.getManifestChannel(998), collapseDump);

		dumpChannelManifest(contextStr, manifest.getManifestChannel(9), collapseDump);
		dumpChannelManifest(contextStr, manifest.getManifestChannel(8), collapseDump);
	}

	public static void dumpManifest(String contextStr, IDvrManifest manifest)
	{
		dumpManifest(contextStr, manifest, true);
	}

	public static void dumpChannelManifest(String contextStr, IDvrChannelManifest channelManifest)
	{
		dumpChannelManifest(contextStr, channelManifest, true);
	}

	public static void dumpChannelManifest(String contextStr, IDvrChannelManifest channelManifest, boolean collapseDump)
	{
		// Entries are dumped in the index map's own iteration order.
		Set<? extends Map.Entry<?, ?>> indices = channelManifest.getIndexMap().entrySet();
		int total = indices.size();

		// with more than two entries, only the first and last are dumped
		boolean collapseNow = false;
		if (collapseDump && total > 2)
			collapseNow = true;

		// Starting at -1 makes the first increment yield position 0.
		int cnt = -1;
		for (Map.Entry<?, ?> e : indices)
		{
			cnt++;
			if (!collapseNow)
			{
				// Every value is cast to DvrManifestEntry; any other value type throws
				// ClassCastException.
				DvrManifestEntry manifiestEntry = (DvrManifestEntry) e.getValue();
				dumpManifestEntry(contextStr, manifiestEntry);
			}
			else
			{
				// Position 1 prints one marker line in place of the middle entries. For example,
				// with 5 entries, 0 and 4 are dumped, 1 prints the marker, and 2 and 3 are
				// skipped.
				if (cnt == 1)
				{
					WMSLoggerFactory.getLogger(logClass).info(contextStr + FileChunk.getChars(12 + 50, ""));
				}
				else
				{
					// cnt < 1 keeps the first entry and cnt >= total - 1 keeps the last.
					if (cnt < 1 || cnt >= total - 1)
					{
						DvrManifestEntry manifiestEntry = (DvrManifestEntry) e.getValue();
						dumpManifestEntry(contextStr, manifiestEntry);
					}
				}
			}
		}
	}

	public static void dumpManifestEntry(String contextStr, DvrManifestEntry manifiestEntry)
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.getChars(15 + 66, ""), contextStr, manifiestEntry));
	}
}
