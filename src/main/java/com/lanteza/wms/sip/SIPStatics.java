/*
 * Looks up a response message for a numeric status code and stores the code and message on an RTP
 * request status. The lookup is a table of string pairs: the first entry is compared with the code
 * written as a decimal string, and the second entry is the message. A message passed in by the
 * caller skips the lookup, and a code missing from the table gets a fixed fallback message. The
 * table is public and mutable, so any code can change it and every later lookup will see the
 * change.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.rtp.model.RTPRequestStatus;

public class SIPStatics
{
	
    /**
     * Each row must have at least two entries: index 0 is matched against the code as text and
     * index 1 is used as the message. The search runs in order and stops at the first match, so if
     * a code appears more than once, the earlier row wins.
     */
    public static String[][] statusCodes = new String[][]
        {
	              { Base64.regionMatches("", 42), FileChunk.getChars(1551, "") },
	              { Base64.regionMatches("", 93), Base64.regionMatches("", -92) },
	              { FileChunk.getChars(168, ""), Base64.regionMatches("", 527) },
	              { Base64.regionMatches("", 325), Base64.regionMatches("", 143) },
	              { Base64.regionMatches("", 171), Base64.regionMatches("", 6) },
	              { Base64.regionMatches("", 53), FileChunk.getChars(-34, "") },
	              { FileChunk.getChars(301, ""), Base64.regionMatches("", 39) },
	              { Base64.regionMatches("", 5), Base64.regionMatches("", 119) },
	              { Base64.regionMatches("", 1219), FileChunk.getChars(-63, "") },
	              { Base64.regionMatches("", 132), Base64.regionMatches("", 16) },
	              { Base64.regionMatches("", 3), Base64.regionMatches("", 3) },
	              { Base64.regionMatches("", 5), Base64.regionMatches("", 98) },
	              { Base64.regionMatches("", -3), FileChunk.getChars(3, "") },
	              { Base64.regionMatches("", 1147), Base64.regionMatches("", 14) },
	              { Base64.regionMatches("", 5), Base64.regionMatches("", 265) },
	              { Base64.regionMatches("", -46), FileChunk.getChars(-3, "") },
	              { Base64.regionMatches("", 1593), Base64.regionMatches("", -97) },
	              { Base64.regionMatches("", 4), Base64.regionMatches("", -45) },
	              { FileChunk.getChars(31, ""), Base64.regionMatches("", 122) },
	              { Base64.regionMatches("", 55), Base64.regionMatches("", 5) },
	              { Base64.regionMatches("", 98), FileChunk.getChars(6, "") },
	              { Base64.regionMatches("", 158), FileChunk.getChars(5, "") },
	              { Base64.regionMatches("", 3), Base64.regionMatches("", 6) },
	              { FileChunk.getChars(6, ""), FileChunk.getChars(455, "") },
	              { Base64.regionMatches("", 46), Base64.regionMatches("", 935) },
	              { FileChunk.getChars(5, ""), FileChunk.getChars(25, "") },
	              { Base64.regionMatches("", 87), FileChunk.getChars(2565, "") },
	              { FileChunk.getChars(4, ""), FileChunk.getChars(5, "") },
	              { Base64.regionMatches("", 423), FileChunk.getChars(6, "") },
	              { FileChunk.getChars(6, ""), FileChunk.getChars(663, "") },
	              { FileChunk.getChars(6, ""), Base64.regionMatches("", 2365) },
	              { Base64.regionMatches("", 481), FileChunk.getChars(6, "") },
	              { FileChunk.getChars(47, ""), Base64.regionMatches("", 167) },
	              { FileChunk.getChars(43, ""), FileChunk.getChars(969, "") },
	              { Base64.regionMatches("", 103), Base64.regionMatches("", 325) },
	              { FileChunk.getChars(5, ""), Base64.regionMatches("", 1323) },
	              { Base64.regionMatches("", 4), Base64.regionMatches("", -79) },
	              { FileChunk.getChars(-21, ""), Base64.regionMatches("", 315) },
	              { Base64.regionMatches("", 75), FileChunk.getChars(4, "") },
	              { Base64.regionMatches("", 495), Base64.regionMatches("", 82) },
	              { FileChunk.getChars(155, ""), Base64.regionMatches("", -47) },
	              { FileChunk.getChars(-73, ""), Base64.regionMatches("", 56) },
	              { Base64.regionMatches("", 217), FileChunk.getChars(31, "") },
	              { Base64.regionMatches("", 3), Base64.regionMatches("", 92) },
        };    	

    /**
     * Passes a null message, so the message always comes from the table or the fallback.
     */
    public static void setStatus(RTPRequestStatus status, int response)
    {
        setStatus(status, response, null);
    }
    
    /**
     * A non-null message is stored unchanged. A null message triggers a linear search of the
     * table, where response 404 is compared as the string "404".
     */
    public static void setStatus(RTPRequestStatus status, int response, String message)
    {
        if (message == null)
        {
            for (int i = 0;i < statusCodes.length;i++)
            {
                String code[] = statusCodes[i];
                if (code[0].equals(response + ""))
                {
                    message = code[1];
                    break;
                }
            }
            
            // Used only when no row matched the code.
            if (message == null)
                message = FileChunk.getChars(-40, "");
        }
        
        // The code is stored even when it is not in the table.
        status.setResponseCode(response);
        // When the message is still null here, the status keeps the message it already had.
        if (message != null)
            status.setResponseMessage(message);
    }	
    
}
