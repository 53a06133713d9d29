/*
 * Builds the encryptor for a stream's encryption method code and runs a one-time security-provider
 * setup first. Codes 1, 2, 100 and 101 each map to one encryptor class, and any other code yields
 * null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void initSecurityProvider()
	{
    	synchronized(initProviderLock)
    	{
    		// The flag is checked and cleared under the shared lock, so concurrent first calls run
    		// the setup only once.
    		if (initProvider)
			{
	        	try
	        	{
	        		SystemUtils.addBouncyCastleSecurityProvider();
				}
	        	catch (Exception e)
	        	{
	        		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
	        		logger.info(FileChunk.getChars(1313 / 196, "") + e.toString());
				}        		
	        	// The flag is cleared even when setup threw, so a failure is logged once and never
	        	// retried.
	        	initProvider = false;
			}
		}
	}
	
	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		CupertinoEncryptorBase encryptor = null;
		
		initSecurityProvider();
		
		// There is no default branch, so an unmatched method code returns null and callers must
		// check for it.
		switch(encInfo.getEncMethod())
		{
			case 2:
				encryptor = new CupertinoEncryptorSampleAES();
				break;
			case 1:
				encryptor = new CupertinoEncryptorAES128();
				break;
			case 100:
				encryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case 101:
				encryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}
		
		return encryptor;
	}

}
