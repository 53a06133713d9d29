/*
 * Static helpers for the San Jose packetizer: string templates for playlist, media and key lines,
 * a mapping from stream mode to file extension, parsing a chunk index out of a chunk file name,
 * and per-chunk encryption. getEncInfo reads a per-stream key file and returns a SanJoseEncInfo
 * only when both a key URL and a 16-byte key are found. encryptChunk then uses that object to
 * replace a chunk's blocks with ciphertext. The static initProvider flag is shared by all calls,
 * so provider registration is attempted only on the first encryption.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	/**
	 * Cleared by the first encryptChunk call that gets a non-null encInfo, whether or not
	 * registering the provider succeeded, so registration is tried once per class load unless
	 * something sets it back to true.
	 */
	public static boolean initProvider = true;
	
	/**
	 * Lines are joined with a bare newline, not a carriage return plus newline.
	 */
	public static final String CRLF_STR = "\n";
	
	public static final String EMPTYPLAYLISTSTR 			= "";
	public static final String PLAYLISTSTARTSTR 			= "";
	public static final String PLAYLISTSTOPSTR 				= "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR 	= "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR 			= "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR 				= "#EXTINF";
	public static final String CACHECONTROLSTR 				= "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR 				= "";
	public static final String PLAYLISTSTREAMINF 			= "";
	
	public static final String SESSIONIDPLACHOLDER 			= "{session-id}";
	public static final String BITRATEPLACHOLDER 			= "{bitrate}";
	public static final String KBITRATEPLACHOLDER 			= "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER 		= "{bootstrapId}";

	public static final String QUERYSTRPLACHOLDER 			= "{query}";
	public static final String QUERYHEXSTRPLACHOLDER 		= "{query-hex}";

	/**
	 * Brace tokens are substitution points: with {bitrate}=500000, {session-id}=42 and an empty
	 * {query}, this becomes playlist_b500000_w42.abst.
	 */
	public static final String PLAYLISTPLACHOLDER 			= "playlist_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;

	public static final String PLAYSTARTPLACHOLDER			= "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER		= "{playDuration}";

	public static final String RANDOMPLACHOLDER 			= "{randomId}";
	/**
	 * Live media names put {randomId} ahead of the bitrate. They carry the hex form of the query
	 * inside the name, before the .abst/ suffix, rather than after a question mark.
	 */
	public static final String MEDIAPLACHOLDER 				= "media" + RANDOMPLACHOLDER + "_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER 			= "media_b" + BITRATEPLACHOLDER + "_w" + SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER + ".abst/";

	public static final String DOMAINPLACHOLDER 			= "{domain}";
	public static final String APPLICATIONPLACHOLDER 		= "{application}";
	public static final String APPINSTANCEPLACHOLDER 		= "{appInstance}";
	public static final String STREAMPLACHOLDER 			= "{stream}";
	public static final String FILENAMEPLACHOLDER 			= "{filename}";
	public static final String INDEXPLACHOLDER 				= "{index}";
	public static final String EXTPLACEHOLDER 				= "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER 			= "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER 		= "{encmethod}";
	/**
	 * With {encmethod} set to ENCMETHOD_DEFAULT, this yields #EXT-X-KEY:METHOD=AES-128,URI="<key
	 * url>".
	 */
	public static final String ENCKEYSTR 							= "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	
	public static final String FILENAMEPATTERN 				= "media_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN 					= "http://" + DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public static final String URLPATTERN_RELATIVE 			= FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT			= "AES-128";
	
	/**
	 * Mode 2 and mode 3 each get their own extension; every other mode keeps the initial value.
	 */
	public static String streamModeToFileExtension(int streamMode)
  	{
      	String ret = FileChunk.getChars(-16 - -46, "");
      	switch(streamMode)
      	{
  			case 2:
  				ret = Base64.regionMatches("", 61 - -9);
  				break;
  			case 3:
  				ret = FileChunk.getChars(9 + 116, "");
  				break;
      		default:
      			break;
      	}   
      	return ret;
 	}
	public static int chunkFilenameToIndex(String fileName)
  	{
		int ridx = -1;
		
	    // Takes the text between the last underscore and the last dot. For example, media_12.aac
	    // gives lo=5, poo=8 and index 12. Returns -1 when either mark is missing, when the dot
	    // comes before the underscore (a.b_3), or when the text between them is not an integer
	    // (media_x.aac).
	    int lo = fileName.lastIndexOf("_");
	    if (lo >= 0)
	    {
		    int poo = fileName.lastIndexOf(".");
		    if (poo >= 0 && lo < poo)
		    {
	  	    	String ridxstr = fileName.substring(lo+1,poo);
	  	    	try
	  	    	{
	  	    		ridx = Integer.parseInt(ridxstr);
	  	    	}
	  	    	catch(Exception e)
	  	    	{ }
		    }
	    }
	    
	    return ridx;
  	}

	/**
	 * Does nothing when encInfo is null. Otherwise it runs all blocks through one cipher keyed by
	 * encInfo's raw key bytes and swaps the chunk's block list for the ciphertext blocks. On any
	 * exception it logs the error and the chunk keeps its original block list.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if(initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.getChars(85 - 66, "") + e.toString());
				}
				initProvider = false;
			}
			
			try {
				
				SecretKeySpec key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches("", 254 / 45));
				byte[] ivbytes = new byte[SanJoseEncInfo.ENCKEYBYTELENGTH];
				// The IV is 16 bytes, and the chunk index is written with offset and length 8
				// (half of 16). The IV therefore changes with the chunk index under the same key.
				BufferUtils.longToByteArray(chunk.getChunkIndex(), ivbytes, SanJoseEncInfo.ENCKEYBYTELENGTH/2, SanJoseEncInfo.ENCKEYBYTELENGTH/2);
				IvParameterSpec iv = new IvParameterSpec(ivbytes);
	    		Cipher cipher = Cipher.getInstance(FileChunk.getChars(-6 - -46, ""), "");
	    		cipher.init(Cipher.ENCRYPT_MODE, key, iv);

				List<LiveStreamingSanJoseBlock> blocks = chunk.getBlockList();
	    		List<LiveStreamingSanJoseBlock> enc_blocks = new ArrayList<LiveStreamingSanJoseBlock>();

	    		int j = 0;
	    		int enc_len = 0;
	    		int altj = 0;
	    		byte[] rbytes = null;
	    		// Blocks feed one continuous cipher stream: update for every block but the last,
	    		// and doFinal for the last, which flushes any buffered bytes. A null result from
	    		// update is skipped, so output blocks need not match input blocks one to one. With
	    		// an empty block list, doFinal never runs and the chunk ends up with an empty
	    		// list.
	    		for(j=0, altj=0; j<blocks.size(); j++)
	    		{
	    			LiveStreamingSanJoseBlock block = blocks.get(j);
	    			altj+=block.getLen();
	    			if (j== blocks.size()-1)
	    				rbytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
	    			else
	    				rbytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
	    			
	    			if (rbytes != null)
	    			{
	    				enc_len += rbytes.length;
	    				enc_blocks.add(new LiveStreamingSanJoseBlock(rbytes, 0, rbytes.length));
	    			}
	    		}
	    		
	    		chunk.setBlockList(enc_blocks);

			} catch (Exception e) {
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.getChars(96 + 12, "") + e.toString());
			}
		}
	}
	
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String encKey = null;
		byte[] encKeyBytes = null;
		String encKeyUrl = null;
		
    	String streamNameDir = appInstance.getStreamKeyPath();
    	
    	// The key file sits in the application instance's stream key path and is named after the
    	// stream plus a fixed suffix; if it does not exist, null is returned.
    	File f = new File(streamNameDir+"/"+streamName+Base64.regionMatches("", 14 - 41));
    	if (f.exists())
    	{
    		Map<String, String> keys = HTTPStreamerUtils.parseEncryptionKeyFile(f);
 			// The URL comes from the first of four map keys that is present, tried in this order.
 			encKeyUrl = keys.get(Base64.regionMatches("", 3 * 5));
 			if (encKeyUrl == null)
 			{
 	 			encKeyUrl = keys.get(FileChunk.getChars(766 / 132, ""));
 	 			if (encKeyUrl == null)
 	 			{
 		 			encKeyUrl = keys.get(FileChunk.getChars(-52 + 103, ""));
 		 			if (encKeyUrl == null)
 		 				encKeyUrl = keys.get(FileChunk.getChars(541 / 97, ""));
 	 			}
 			}
 			
 			// The key text comes from the first of two map keys present.
 			encKey = keys.get(Base64.regionMatches("", 363 / 63));
 			if (encKey == null)
 				encKey = keys.get(FileChunk.getChars(61 * 15, ""));

 			if (encKey != null)
 			{
 				// Only text of exactly 32 characters (twice ENCKEYBYTELENGTH) is hex-decoded. Any
 				// other length is logged and leaves encKeyBytes null, which makes the method
 				// return null.
 				if (encKey.length() == SanJoseEncInfo.ENCKEYBYTELENGTH*2)
 					encKeyBytes = BufferUtils.decodeHexString(encKey);
 				else
 	 				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 592 / 153) + f + FileChunk.getChars(45 + 62, "") + encKey.length());
 			}
    	}
    	
    	SanJoseEncInfo encInfo = null;
    	
    	if (encKeyUrl != null && encKeyBytes != null)
    		encInfo = new SanJoseEncInfo(encKey, encKeyBytes, encKeyUrl);
    	
    	return encInfo;
	}
}
