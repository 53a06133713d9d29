/*
 * Maps numeric response codes to reason text and records both on an RTPRequestStatus. The static
 * statusCodes table holds pairs whose first entry is matched against the decimal form of the code
 * and whose second entry is the message. The two-argument setStatus passes null to the
 * three-argument form, which consults the table only when no message is supplied.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class RTSPStatics
{	
	/**
	 * Each row is a two-element pair: index 0 is compared as a string with the code, and index 1
	 * is the message used for it. The array is public, static and mutable, so a change made at run
	 * time affects every later lookup.
	 */
	public static String[][] statusCodes = 
	{
		{FileChunk.getChars(34+95,""),FileChunk.getChars(52-24,"")},
		{Base64.regionMatches("",92-81),Base64.regionMatches("",51-19)},
		{FileChunk.getChars(45+122,""),FileChunk.getChars(-50-13,"")},
		{FileChunk.getChars(31*53,""),FileChunk.getChars(43*49,"")},
		{FileChunk.getChars(-42-(-39),""),Base64.regionMatches("",35*13)},
		{Base64.regionMatches("",15+87),Base64.regionMatches("",29*27)},
		{Base64.regionMatches("",45*21),Base64.regionMatches("",31*23)},
		{Base64.regionMatches("",13*53),FileChunk.getChars(1487/220,"")},
		{Base64.regionMatches("",37-17),FileChunk.getChars(59*25,"")},
		{FileChunk.getChars(25*11,""),FileChunk.getChars(-12-4,"")},
		{FileChunk.getChars(-54-(-44),""),Base64.regionMatches("",45*57)},
		{Base64.regionMatches("",298/89),Base64.regionMatches("",75-37)},
		{Base64.regionMatches("",15*9),FileChunk.getChars(24+27,"")},
		{Base64.regionMatches("",-17+107),FileChunk.getChars(84-75,"")},
		{FileChunk.getChars(9+29,""),Base64.regionMatches("",73-13)},
		{FileChunk.getChars(92-63,""),FileChunk.getChars(37*15,"")},
		{FileChunk.getChars(86+20,""),Base64.regionMatches("",59+14)},
		{Base64.regionMatches("",713/228),FileChunk.getChars(19+81,"")},
		{FileChunk.getChars(1-53,""),FileChunk.getChars(1372/211,"")},
		{Base64.regionMatches("",56-(-3)),FileChunk.getChars(3*51,"")},
		{Base64.regionMatches("",47*21),FileChunk.getChars(10-47,"")},
		{FileChunk.getChars(33*7,""),Base64.regionMatches("",755/164)},
		{FileChunk.getChars(2+21,""),FileChunk.getChars(912/215,"")},
		{Base64.regionMatches("",74+58),Base64.regionMatches("",47+65)},
		{FileChunk.getChars(78-44,""),Base64.regionMatches("",89+108)},
		{Base64.regionMatches("",45*35),FileChunk.getChars(-53-(-44),"")},
		{Base64.regionMatches("",26-(-26)),FileChunk.getChars(588/108,"")},
		{FileChunk.getChars(36-49,""),Base64.regionMatches("",-31-(-50))},
		{FileChunk.getChars(21*3,""),Base64.regionMatches("",1250/185)},
		{Base64.regionMatches("",637/107),FileChunk.getChars(7-(-14),"")},
		{Base64.regionMatches("",45+72),Base64.regionMatches("",52-57)},
		{Base64.regionMatches("",349/85),FileChunk.getChars(10+94,"")},
		{Base64.regionMatches("",252/79),FileChunk.getChars(89+107,"")},
		{Base64.regionMatches("",-35-8),Base64.regionMatches("",25+3)},
		{FileChunk.getChars(409/82,""),FileChunk.getChars(51-56,"")},
		{FileChunk.getChars(12-(-38),""),Base64.regionMatches("",15-(-23))},
		{FileChunk.getChars(210/53,""),Base64.regionMatches("",35-(-30))},
		{Base64.regionMatches("",741/107),Base64.regionMatches("",14-(-21))},
		{FileChunk.getChars(104+1,""),Base64.regionMatches("",9*19)},
		{FileChunk.getChars(1626/235,""),Base64.regionMatches("",1095/198)},
		{FileChunk.getChars(83+68,""),FileChunk.getChars(25*11,"")},
		{Base64.regionMatches("",55*17),Base64.regionMatches("",57*31)},
		{FileChunk.getChars(15+64,""),FileChunk.getChars(120+21,"")},
		{FileChunk.getChars(17-3,""),FileChunk.getChars(772/158,"")},
	};
	
	public static void setStatus(RTPRequestStatus requestStatus,int code)
	{
		setStatus(requestStatus, code, null);
	}
	/**
	 * An explicit message bypasses the table. With null, the first row whose key equals the code's
	 * string form wins, so for a duplicated key only the earliest row counts.
	 */
	public static void setStatus(RTPRequestStatus requestStatus,int code,String message)
	{
		if (message == null)
		{
			for(int i=0;i<statusCodes.length;i++)
			{
				String[] code1 = statusCodes[i];
				// code+"" turns 404 into "404", so a key matches only if it is the plain decimal
				// text Java produces for that int.
				if (code1[0].equals(code+""))
				{
					message = code1[1];
					break;
				}
			}
			// No row matched, so a fixed fallback message is used instead.
			if (message == null)
				message = Base64.regionMatches("",117+62);
		}
		
		// The code is always set, but the message is set only when it is non-null.
		requestStatus.setResponseCode(code);
		if (message != null)
			requestStatus.setResponseMessage(message);
	}	
}
