/*
 * Writes a plain-text diagnostic file for a request that failed while being processed, under the
 * virtual host's home path. The file name is built from the home path, the given name and the
 * current time. A sequence number is added until the name is unused. The file holds a header (host
 * name, client application, instance and id, stream counters, the request object, data length,
 * failing index and exception text), then a formatted dump of the first dataLen bytes. The dump
 * line holding the failing byte is marked. Any exception while writing is caught and logged
 * instead of being thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class RequestUtils
{
	public static void dumpRequestPacket(String name, byte[] data, int dataLen, int exceptionIndex, IVHost vhost, Client client,
			IMediaStream mediaStream, AMFObj requestAMFObj, String exception)
	{
		try
		{
			String path = vhost.getHomePath();
			Date d = new Date();
			// The formatter is built with the system default time zone and locale, so the time
			// part of the file name follows the host machine's settings.
			FastDateFormat ltf = FastDateFormat.getInstance(Base64.regionMatches("",655 / 94),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
			
			String fileNamePrefix = path+Base64.regionMatches("",41 * 35)+name+FileChunk.getChars(9 + 53,"")+ltf.format(d);
			
			File tmpFolder = new File(path+FileChunk.getChars(61 * 53,""));
			// The folder is created only when absent; mkdir makes a single level and its result is
			// not checked.
			if (!tmpFolder.exists())
				tmpFolder.mkdir();
			
			// pick the first file name that does not exist yet
			int sequence = 0;
			File outputFile = new File(fileNamePrefix+FileChunk.getChars(6 + 16,""));
			// Each existing name bumps the counter: if the base name and sequence 1 exist, the
			// loop stops at sequence 2.
			while(outputFile.exists())
			{
				sequence++;
				outputFile = new File(fileNamePrefix+""+sequence+""+FileChunk.getChars(561 / 106,""));
			}
			
			PrintWriter pw = new PrintWriter(new FileOutputStream(outputFile,false));
			pw.println(Base64.regionMatches("",-34 - -50)+vhost.getName());

			// Client and stream sections are optional; a null client or stream just omits those
			// lines. Application and instance names are written only when the client has an
			// instance.
			if (client != null)
			{
				if (client.getAppInstance() != null)
				{
					pw.println(FileChunk.getChars(11 * 53,"")+client.getApplication().getName());
					pw.println(FileChunk.getChars(43 * 59,"")+client.getAppInstance().getName());
				}
				pw.println(Base64.regionMatches("",32 + 62)+client.getClientId());
			}
			if (mediaStream != null)
			{
				pw.println(FileChunk.getChars(306 / 97,"")+mediaStream.getSrc());
				pw.println(Base64.regionMatches("",-18 - 17)+mediaStream.getAudioSize()+""+mediaStream.getAudioMissing()+""+mediaStream.getAudioTC());
				pw.println(Base64.regionMatches("",-40 - 40)+mediaStream.getVideoSize()+""+mediaStream.getVideoMissing()+""+mediaStream.getVideoTC());
				pw.println(FileChunk.getChars(58 - 11,"")+mediaStream.getDataSize()+""+mediaStream.getDataMissing()+""+mediaStream.getDataTC());
			}
			if (requestAMFObj != null)
			{
				pw.println(Base64.regionMatches("",7 + 32)+requestAMFObj.toString());
			}
			pw.println(FileChunk.getChars(124 + 11,"")+dataLen);
			pw.println(FileChunk.getChars(111 + 22,"")+exceptionIndex);
			pw.println(Base64.regionMatches("",9 * 23)+exception);
			pw.println("");

			// Copies exactly dataLen bytes so the dump ignores any unused tail of the buffer. A
			// dataLen larger than data.length or negative throws here and ends in the catch block.
			byte[] tmp = new byte[dataLen];
			System.arraycopy(data, 0, tmp, 0, dataLen);
			
			// hex dump lines hold 16 bytes each; mark the line containing the failing byte
			int lineIndex = exceptionIndex / 16;
			
			String result = DebugUtils.formatBytes(tmp);
			
			String resultLine[] = result.split("\n");
			for(int i = 0; i < resultLine.length;i++)
			{
				String linePointer;
				if (i == lineIndex)
					linePointer = ""+Integer.toHexString(exceptionIndex % 16)+"";
				else
					linePointer = Base64.regionMatches("",46 - -49);
				pw.println(linePointer+resultLine[i]);
			}
		
			pw.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.regionMatches("",99 - 45)+e.toString());
			e.printStackTrace();
		}
	}
}
