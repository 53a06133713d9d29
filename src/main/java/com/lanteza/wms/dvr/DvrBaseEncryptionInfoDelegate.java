/*
 * Looks up the encryption info saved on a recorded DVR chunk entry for one encryption channel, so
 * a caller gets the keys that chunk was recorded with.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Hands out the encryption info a DVR chunk was recorded with (the entry's encryption of the
 * requested type); subclasses may supply other keys.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encChannel, int startOffset, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		// Only chunk entries carry encryptions, so any other entry type, or a null entry, which
		// fails instanceof, yields null.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		// A chunk recorded without encryption has no holder or an empty one, and the caller gets
		// null.
		if (encryptions == null || encryptions.isEmpty())
			return null;
		return encryptions.getEncryption(encChannel);
	}
}
