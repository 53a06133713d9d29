/*
 * Wraps the base encryption-info lookup so that each result is logged at info level and then
 * returned unchanged. A key string made from the channel, stream name, start offset and manifest
 * entry prefixes every message. The runtime type of the result picks the message: null, Cupertino
 * with its validity, PlayReady, MPEG-DASH with its validity, or otherwise the generic encryption
 * type. An exception thrown while logging is caught and reported as a warning with a stack trace,
 * so the lookup result is still returned.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrLoggingEncryptionInfoDelegate extends DvrBaseEncryptionInfoDelegate
{
	/**
	 * The logger class is DvrEncryptionInfoDelegateFactory, not this class, so these messages
	 * appear under the factory's logger name.
	 */
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;
	
	@Override
	public IDvrEncryptionInfo getEncryptionInfo(int encChannel, int startOffset, DvrManifestEntry manifiestEntry, IHTTPStreamerApplicationContext appContext, IDvrStreamStore store)
	{
		// The key is built before the lookup and outside the try, so store must be non-null here:
		// getStreamName is called on it unguarded.
		String freKey = String.format(Base64.regionMatches("", 58 + 1), encChannel, store.getStreamName(), startOffset, manifiestEntry);
		// The lookup is left entirely to the base class, and this class never alters encInfo.
		IDvrEncryptionInfo encInfo = super.getEncryptionInfo(encChannel, startOffset, manifiestEntry, appContext, store);
		try
		{
			if (encInfo == null)
			{
				WMSLoggerFactory.getLogger(logClass).info(freKey + FileChunk.getChars(57 - -15, ""));
			}
			else if (encInfo instanceof CupertinoEncInfo )
			{
				CupertinoEncInfo cInfo = (CupertinoEncInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 6 - 12), freKey, cInfo.isValid(), cInfo));
			}
			else if (encInfo instanceof PlayReadyKeyInfo)
			{
				PlayReadyKeyInfo pInfo = (PlayReadyKeyInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", -56 - 55), freKey, pInfo));
			}
			else if (encInfo instanceof MPEGDashEncInfo)
			{
				MPEGDashEncInfo dashInfo = (MPEGDashEncInfo) encInfo;
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 730 / 161), freKey, dashInfo.isValid(), dashInfo));
			}
			else
			{
				// Any other IDvrEncryptionInfo type is logged through getEncryptionType, which
				// every result offers.
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches("", 3 + 104), freKey, encInfo.getEncryptionType(), encInfo));
			}
		}
		catch (Exception poo)
		{
			// The catch also covers the casts and toString calls above, and it logs the failure
			// message together with the result it was describing.
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches("", 70 + 79), freKey, poo.getMessage(), encInfo));
			poo.printStackTrace();
		}
		return encInfo;
	}

}
