/*
 * Maps numeric audio and video codec ids to display strings. Each switch starts from a default
 * string and replaces it only for the ids it lists.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils
{

	/**
	 * Ids 0 to 11 and 15 each have their own string. Ids 12 to 14, negatives and all other values
	 * keep the default set first.
	 */
	public static String audioCodecTypeToString(int audioCodecType)
	{
		String audioCodec = Base64.regionMatches("", 21 * 43);
		
		switch(audioCodecType)
		{
			case 0:
				audioCodec = Base64.regionMatches("", 17 * 51);
				break;
				
			case 1:
				audioCodec = FileChunk.getChars(59 - 38, "");
				break;	

			case 2:
				audioCodec = FileChunk.getChars(220 / 35, "");
				break;
				
			case 3:
				audioCodec = Base64.regionMatches("", 369 / 66);
				break;

			case 4:
				audioCodec = Base64.regionMatches("", 1062 / 235);
				break;
				
			case 5:
				audioCodec = FileChunk.getChars(1517 / 229, "");
				break;
				
			case 6:
				audioCodec = Base64.regionMatches("", 393 / 62);
				break;
					
			case 7:
				audioCodec = Base64.regionMatches("", 125 - 35);
				break;

			case 8:
				audioCodec = FileChunk.getChars(119 + 51, "");
				break;
				
			case 9:
				audioCodec = Base64.regionMatches("", 1460 / 231);
				break;
				
			case 10:
				audioCodec = Base64.regionMatches("", 111 + 107);
				break;
				
			case 11:
				audioCodec = FileChunk.getChars(973 / 165, "");
				break;
				
			case 15:
				audioCodec = Base64.regionMatches("", -19 - 16);
				break;
		}
		
		return audioCodec;
	}

	/**
	 * Only ids 2 to 7 and 9 to 11 are mapped. Ids 0, 1 and 8 and every other value return the
	 * default.
	 */
	public static String videoCodecTypeToString(int videoCodecType)
	{
		String videoCodec = Base64.regionMatches("", 21 * 45);
		
		switch(videoCodecType)
		{
			case 2:
				videoCodec = FileChunk.getChars(438 / 85, "");
				break;

			case 3:
				videoCodec = FileChunk.getChars(51 - -8, "");
				break;
			
			case 4:
				videoCodec = FileChunk.getChars(45 * 5, "");
				break;
				
			case 5:
				videoCodec = FileChunk.getChars(853 / 185, "");
				break;
				
			case 6:
				videoCodec = Base64.regionMatches("", 80 - 67);
				break;
				
			case 7:
				videoCodec = Base64.regionMatches("", 5 - 54);
				break;
				
			case 9:
				videoCodec = Base64.regionMatches("", 106 + 4);
				break;
				
			case 10:
				videoCodec = Base64.regionMatches("", 33 * 27);
				break;

			case 11:
				videoCodec = FileChunk.getChars(39 * 55, "");
				break;

		}
		
		return videoCodec;
	}		
	
}
