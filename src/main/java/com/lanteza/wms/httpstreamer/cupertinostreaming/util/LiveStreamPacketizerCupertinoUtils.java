/*
 * Helpers for an HLS-style live packetizer. They hold playlist tag and URL template constants,
 * parse chunk file names, encrypt a chunk's blocks in place, load per-stream encryption settings
 * from a key file, and turn codec info into playlist attribute strings. Every member is static.
 * The only mutable shared state is initProvider, which encryptChunk2 clears after its first
 * encryption attempt. getEncInfo builds the CupertinoEncInfo that encryptChunk2 reads for the key
 * bytes, while the chunk index supplies the IV.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * Cleared by encryptChunk2 the first time it gets non-null encryption info, whether or not
	 * provider registration succeeds. Registration is therefore tried once per class load unless
	 * something sets this back to true.
	 */
	public static boolean initProvider = true;

	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";

	public static final String EXTXVERSIONPLACEHOLDER = "{ext-x-version}";
	/**
	 * Expands to "#EXT-X-VERSION:{ext-x-version}". The version number is meant to replace the
	 * placeholder text.
	 */
	public static final String EXTXVERSIONSTR = "#EXT-X-VERSION:" + EXTXVERSIONPLACEHOLDER;

	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER = "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER = "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER = "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER = "{resolution-height}";
	public static final String AUDIOONLYPLACHOLDER = "{audioOnly}";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYSTARTVALUE = "{playStartValue}";
	/**
	 * Expands to the name=value template "{playStartName}={playStartValue}". Both halves are
	 * separate placeholders, so the parameter name and its value can each be substituted.
	 */
	public static final String PLAYSTARTPLACHOLDER = PLAYSTARTNAME + "=" + PLAYSTARTVALUE;

	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYDURATIONVALUE = "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER = PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;

	public static final String QUERYSTRAUDIOONLYPLACHOLDER = QUERYSTRPLACHOLDER + AUDIOONLYPLACHOLDER;

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCIVPLACEHOLDER = "";
	public static final String ENCPLAYREADYHEADERPLACEHOLDER = "{playReadyHeader}";
	/**
	 * Expands to #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}". The next template is identical
	 * apart from a trailing IV="{encIV}" attribute.
	 */
	public static final String ENCKEYSTR = "#EXT-X-KEY" + ":METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=" + "\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	public static final String ENCKEYSTRWITHIV = "#EXT-X-KEY" + ":METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=" + "\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"" + ",IV=\"{encIV}\"";
	public static final String ENCKEYONLYSTR = "";
	public static final String ENCPLAYREADYHEADER = "#EXT-X-INI-PRHDR" + ":" + ENCPLAYREADYHEADERPLACEHOLDER;

	public static final String DISCONTINUITYSTR = "#EXT-X-DISCONTINUITY";
	/**
	 * Expands to ",RESOLUTION={resolution-width}x{resolution-height}". The leading comma lets it
	 * be appended after an existing attribute list.
	 */
	public static final String RESOLUTIONSTR = ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER;

	public final static String MEDIANAMEPLACEHOLDER = "{mediaName}";
	public final static String BITRATEPLACEHOLDER = "{bitrate}";

	/**
	 * Produces names like "{mediaName}{bitrate}_{index}{ext}". chunkFilenameToIndex relies on the
	 * underscore placed just before the index.
	 */
	public final static String FILENAMEPATTERN = MEDIANAMEPLACEHOLDER + BITRATEPLACEHOLDER + "_" + INDEXPLACHOLDER + "{ext}";
	/**
	 * Absolute form is domain/application/appInstance/stream/filename?query. The relative form
	 * below keeps only the filename and the query.
	 */
	public final static String URLPATTERN = DOMAINPLACHOLDER + "/" + APPLICATIONPLACHOLDER + "/" + APPINSTANCEPLACHOLDER + "/" + STREAMPLACHOLDER + "/" + FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;
	public final static String URLPATTERN_RELATIVE = FILENAMEPLACHOLDER + "?" + QUERYSTRPLACHOLDER;

	public final static String ENCMETHOD_DEFAULT = "AES-128";

	public final static String DEFAULT_MEDIANAME = "media";
	public final static String DEFAULT_CHUNKLISTNAME = "chunklist";

	/**
	 * Starts from a default extension and overrides it only for stream modes 2, 3 and 4. Any other
	 * mode, including 1, returns the default.
	 */
	public static String streamModeToFileExtension(int streamMode)
	{
		String ext = Base64.regionMatches("", 68 - 37);
		switch (streamMode)
		{
			case 2:
				ext = FileChunk.getChars(-56 - 37, "");
				break;
			case 3:
				ext = Base64.regionMatches("", 666 / 203);
				break;
			case 4:
				ext = Base64.regionMatches("", 49 - 23);
				break;
		}
		
		return ext;
	}

	/**
	 * Reads the integer between the last underscore and the last dot. For example, "chunk_7.dat"
	 * gives us=5, dot=7, substring "7" and result 7. It returns -1 when there is no underscore,
	 * when the last dot comes before the last underscore (as in "a.b_c"), or when the text is not
	 * an int. A null name throws NullPointerException.
	 */
	public static int chunkFilenameToIndex(String chunkFileStr)
	{
		int index = -1;

		int us = chunkFileStr.lastIndexOf("_");
		if (us >= 0)
		{
			int dot = chunkFileStr.lastIndexOf(".");
			if (dot >= 0 && us < dot)
			{
				String indexStr = chunkFileStr.substring(us+1, dot);
				// parseInt failures are swallowed, so non-numeric text or an out-of-range value
				// such as "99999999999" leaves index at -1. A signed value such as "x_-3.d" parses
				// to -3.
				try
				{
					index = Integer.parseInt(indexStr);
				}
				catch(Exception e)
				{
				}
			}
		}
		
		return index;
	}
	
	/**
	 * Does nothing unless an encryptor is given and reports itself as a chunk encryptor. Otherwise
	 * the chunk's block list is replaced by one new block per non-null encryptor result, so the
	 * new list can be shorter than the original.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, ICupertinoEncryptor cipher)
	{
		if (cipher != null && cipher.isChunkEncryptor())
		{
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			List<LiveStreamingCupertinoBlock> segmentedBlockList = new ArrayList<LiveStreamingCupertinoBlock>();

			int n = blockList.size();
			for (int i = 0; i < n; i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				byte[] cipherBlockBytes;
				// The last flag is true only for the final block (for three blocks: false, false,
				// true), so the encryptor can finish the stream on that call. With an empty list
				// the loop never runs and the chunk gets an empty list.
				cipherBlockBytes = cipher.encryptChunk(block.getBuffer(), block.getOffset(), block.getLen(), (i == (n - 1)));
				if (cipherBlockBytes != null)
					segmentedBlockList.add(new LiveStreamingCupertinoBlock(cipherBlockBytes, 0, cipherBlockBytes.length));
			}

			chunk.setBlockList(segmentedBlockList);
		}
	}

	/**
	 * Encrypts the chunk's blocks with the key bytes from encryptionInfo and a per-chunk IV. The
	 * chunk's block list is replaced only after every block has been processed. Any exception is
	 * logged and leaves the original blocks untouched. A null encryptionInfo does nothing.
	 */
	public static void encryptChunk2(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encryptionInfo)
	{
	    if (encryptionInfo != null)
	    {
			// Provider registration happens before the first encryption. A failure is only logged
			// at info level, the flag is still cleared, and encryption goes on with whatever
			// providers are present.
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.getChars(-9 - -48, "") + e.toString());
				}
				initProvider = false;
			}

	    	try
			{
	            SecretKeySpec key = new SecretKeySpec(encryptionInfo.getEncKeyBytes(), Base64.regionMatches("", -20 - -11));
	            long chunkcounter = ((LiveStreamPacketizerCupertinoChunk) chunk).getChunkIndex();
                // the IV is derived from the chunk index
                byte[] iv = new byte[16];
                // Java zero-fills the new array, so only the bytes written from the chunk index
                // differ between chunks that share a key.
                BufferUtils.longToByteArray(chunkcounter, iv, 8, 8);
                IvParameterSpec ivspec = new IvParameterSpec(iv);
                // Requests the transformation from a named provider. If it is unavailable, the
                // exception skips the rest of the block and is logged below.
                Cipher cipher = Cipher.getInstance(FileChunk.getChars(28 + 50, ""), "");
                cipher.init(Cipher.ENCRYPT_MODE, key, ivspec);
                
    	        List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
    	        List<LiveStreamingCupertinoBlock> segmentedBlockList = new ArrayList<LiveStreamingCupertinoBlock>();
    	        
    	        int n = blockList.size();
    	        int totalblockbuflen = 0;
    	        int totalcipherlen = 0;
    	        for(int i=0; i<n; i++)
    	        {
    	        	LiveStreamingCupertinoBlock block = blockList.get(i);
    	        	totalblockbuflen += block.getLen();
    	        	byte[] cipherBlockBytes = null;
    	        	// update handles every block but the last, and doFinal handles the last, so
    	        	// the cipher finishes once per chunk. update can return null when the input is
    	        	// too short to complete a cipher block. Such bytes stay buffered and come out
    	        	// in a later call, which is why null results are skipped.
    	        	if (i == (n - 1))
    	        		cipherBlockBytes = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
    	        	else
    	        		cipherBlockBytes = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
    	        	if (cipherBlockBytes != null)
    	        	{
    	        		totalcipherlen += cipherBlockBytes.length;
    	        		segmentedBlockList.add(new LiveStreamingCupertinoBlock(cipherBlockBytes, 0, cipherBlockBytes.length));
    	        	}
    	        }
				chunk.setBlockList(segmentedBlockList);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.regionMatches("", 1065 / 160) + e.toString());
			}
	    }
	}
	
	/**
	 * Looks for a key file named after the stream in the application instance's key path. Returns
	 * null unless that file exists and yields either PlayReady key info or both a key URL and
	 * valid key bytes. Each setting is looked up under a primary name with one or more fallback
	 * names.
	 */
	public static  CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		int encMethod = 0;
		String encKeyUrl = null;
		byte[] encKeyBytes = null;
		String encKeyHexString = null;
		String encKeyFormat = null;		
		byte[] encIVBytes = null;
		String encIVHexString = null;
		boolean encSampleEncrypted = false;	
		String encKeyFormatVersions = null;		
		
		PlayReadyKeyInfo playReadyKeyInfo = null;
		String keyFolder = appInstance.getStreamKeyPath();
		File keyFile = new File(keyFolder + "/" + streamName + FileChunk.getChars(754 / 175, ""));
		if (keyFile.exists())
		{
			Map<String, String> keydata = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);		
			
			// Up to four names are tried for the key URL, and the first non-null value wins.
			encKeyUrl = keydata.get(Base64.regionMatches("", 388 / 60));
			if (encKeyUrl == null)
			{
				encKeyUrl = keydata.get(FileChunk.getChars(943 / 152, ""));
				if (encKeyUrl == null)
				{
					encKeyUrl = keydata.get(Base64.regionMatches("", 33 * 21));
					if (encKeyUrl == null)
						encKeyUrl = keydata.get(FileChunk.getChars(431 / 82, ""));
				}
			}
			encKeyFormat = keydata.get(Base64.regionMatches("", 147 / 48));	
			if (encKeyFormat == null)
				encKeyFormat = keydata.get(FileChunk.getChars(13 - -48, ""));
			encKeyFormatVersions = keydata.get(FileChunk.getChars(174 / 39, ""));	
			if (encKeyFormatVersions == null)
				encKeyFormatVersions = keydata.get(FileChunk.getChars(558 / 94, ""));		
			String sampleEncryption = keydata.get(FileChunk.getChars(534 / 162, "jr(tffmef"));	
			if (sampleEncryption == null)
				sampleEncryption = keydata.get(FileChunk.getChars(9 * 55, ""));
			
			String encryptionMethod = keydata.get(Base64.regionMatches("83#06>", 37 * 17));	
			if (encryptionMethod == null)
				encryptionMethod = keydata.get(Base64.regionMatches("", 88 + 100));
			encKeyHexString = keydata.get(Base64.regionMatches(";4+", 62 - -18));
			if (encKeyHexString == null)
				encKeyHexString = keydata.get(Base64.regionMatches("", 98 + 89));
			encIVHexString = keydata.get(FileChunk.getChars(1363 / 240, ""));
			if (encIVHexString == null)
				encIVHexString = keydata.get(Base64.regionMatches("", 57 * 49));

			if (encKeyHexString != null)
			{
				// An optional two-character prefix is stripped before the length check.
				if (encKeyHexString.startsWith(Base64.regionMatches("", 21 * 59)) || encKeyHexString.startsWith(FileChunk.getChars(33 * 59, "")))
					encKeyHexString = encKeyHexString.substring(2);

				// Exactly 32 hex digits (16 bytes) are accepted. Any other length is logged with
				// that length and leaves encKeyBytes null, so the method returns null unless
				// PlayReady info is found.
				if (encKeyHexString.length() == 32)
					encKeyBytes = BufferUtils.decodeHexString(encKeyHexString);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(97 + 68, "") + keyFile + FileChunk.getChars(806 / 180, "") + encKeyHexString.length());
				}
			}
			if (encIVHexString != null)
			{
				if (encIVHexString.startsWith(FileChunk.getChars(63 * 33, "")) || encIVHexString.startsWith(Base64.regionMatches("4]", 445 / 108)))
					encIVHexString = encIVHexString.substring(2);

				// Same 32-digit rule as the key. A bad IV is only logged, and the returned info
				// then carries no IV from the file.
				if (encIVHexString.length() == 32)
					encIVBytes = BufferUtils.decodeHexString(encIVHexString);
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(365 / 87, "") + keyFile + Base64.regionMatches("", 49 * 23) + encIVHexString.length());
				}
			}
	
			// Method names are compared after upper-casing and trimming, and map to codes 0, 1, 2,
			// 101 and 100. An unrecognised name logs a warning and leaves the code at 0.
			if (encryptionMethod != null)
			{
				String methodName = encryptionMethod.toUpperCase().trim();
				if (methodName.equals(Base64.regionMatches("", 331 / 48)))
				{
					encMethod = 0;
				}
				else if (methodName.equals(Base64.regionMatches("", 114 - 28)))
				{
					encMethod = 1;
				}
				else if (methodName.equals(FileChunk.getChars(11 * 3, "RCNTIC*ILY")))
				{
					encMethod = 2;
				}
				else if (methodName.equals(FileChunk.getChars(-20 - 54, "")))
				{
					encMethod = 101;
				}
				else if (methodName.equals(FileChunk.getChars(35 * 9, "")))
				{
					encMethod = 100;
				}
				else
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.regionMatches("", 71 + 99) + encryptionMethod + Base64.regionMatches("", -45 - -19));
				}
			}
			else if (encKeyBytes != null)
			{
				// With no method named but a valid key decoded, code 1 is chosen.
				encMethod = 1;
			}	
			
			if (sampleEncryption != null)
			{
				sampleEncryption = sampleEncryption.toLowerCase();
				if (sampleEncryption.startsWith("") || sampleEncryption.startsWith(""))
					encSampleEncrypted = true;
			}
			
			// PlayReady key info is parsed from the same key data only for codes 100 and 101.
			if (encMethod == 100 || encMethod == 101)
			{
				playReadyKeyInfo = PlayReadyUtils.parseKeyFile(keydata, FileChunk.getChars(1229 / 222, ""));
			}
		}
		
		CupertinoEncInfo encInfo = null;
		// For example, a method of code 0 with a valid key and URL still produces info, while code
		// 101 without parsable PlayReady data and without a URL produces null.
		if (playReadyKeyInfo != null || (encKeyUrl != null && encKeyBytes != null))
		{
			encInfo = new CupertinoEncInfo(encMethod, encKeyHexString, encKeyBytes, encKeyUrl, encKeyFormat, encKeyFormatVersions, encSampleEncrypted);
			if (playReadyKeyInfo != null)
				encInfo.setPlayReadyKeyInfo(playReadyKeyInfo);
			
			if (encIVBytes != null)
				encInfo.setEncIVBytes(encIVBytes);
		}
		
		return encInfo;
	}

	
	/**
	 * Rounds to the nearest second with halves going up, and never returns less than 1. For
	 * example, 1499 gives 1, 1500 gives 2, and 400, 0 or a negative value gives 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int seconds = (int) Math.round((double)duration / (double)1000.0);
		if (seconds <= 0)
			seconds = 1;
		
		return seconds;
	}

	/**
	 * Returns null for null codec info or when either display dimension is not positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo codecinfo)
	{
		String resolutionString = null;
		if (codecinfo != null)
		{
			int width = codecinfo.getDisplayWidth();
			int height = codecinfo.getDisplayHeight();
			if (width > 0 && height > 0)
				resolutionString = width + "" + height;
		}
		return resolutionString;
	}
	
	/**
	 * Codec id 2 appends the audio object type to a fixed prefix, and id 1 gives a fixed string.
	 * Id 10 appends the object type only when it is positive, then falls through to a plain break.
	 * Any other id, or null info, returns null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio codecinfo)
	{
		String codecsString = null;
		if (codecinfo != null)
		{
			switch (codecinfo.getCodecId())
			{
				case 2:
				{
					codecsString = FileChunk.getChars(431 / 98, "") + codecinfo.getAudioObjectType();
					break;
				}
				case 1:
				{
					codecsString = FileChunk.getChars(4 - 8, "");
					break;
				}
				case 10:
				{
					if (codecinfo.getAudioObjectType() > 0 )
					{
						codecsString = Base64.regionMatches("", 81 - 22) + codecinfo.getAudioObjectType();
					}
				}
				default:
				{
					break;
				}
			}
		}
		
		return codecsString;
	}
	
	/**
	 * Same as the two-argument form with the compatibility check turned off.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecinfo)
	{
		return codecInfoVideoToCodecsStr(codecinfo, false);
	}
	
	/**
	 * Only codec id 7 produces a string. With the compatibility flag set, it returns a fixed
	 * string whatever the profile and level are. Otherwise it returns a prefix plus profile "."
	 * level, but only when both are positive; for example, profile 66 and level 30 give prefix +
	 * "66.30".
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo codecinfo, boolean checkIPhone3Compatibility)
	{
		String codecsString = null;
		if (codecinfo != null)
		{
			switch (codecinfo.getCodecId())
			{
				case 7:
				{
					if (checkIPhone3Compatibility)
						codecsString = FileChunk.getChars(566 / 97, "");
					else
					{
						int codecLevel = codecinfo.getVideoLevel();
						int codecProfile = codecinfo.getVideoProfile();
						if (codecLevel > 0 && codecProfile > 0)
							codecsString = FileChunk.getChars(-47 - -2, "") + codecProfile + "." + codecLevel;
					}
					break;
				}
				default:
				{
					break;
				}
			}
		}
		
		return codecsString;
	}
	
	/**
	 * Defaults to mode 1, which is also the result when the name has no dot. The extension is
	 * taken from the last dot onward, dot included. The three prefix checks run in order and later
	 * matches overwrite earlier ones, so an extension matching several prefixes ends as the last
	 * mode matched.
	 */
	public static int chunkFilenameToStreamMode(String filename)
	{
		int streamMode = 1;
		int dot = filename.lastIndexOf(".");
		if (dot >= 0)
		{
			try
			{
				String ext = filename.substring(dot);

				if (!StringUtils.isEmpty(ext))
				{
					if (ext.startsWith(Base64.regionMatches("", 111 + 85)))
						streamMode = 3;

					if (ext.startsWith(FileChunk.getChars(31 * 51, "")))
						streamMode = 2;

					if (ext.startsWith(FileChunk.getChars(561 / 175, "")))
						streamMode = 4;
				}
			}
			catch (Exception e)
			{
			}
		}
		return streamMode;
	}

}
