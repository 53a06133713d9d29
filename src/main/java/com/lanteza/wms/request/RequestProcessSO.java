/*
 * Parses one shared-object message into a header of name, flags, persistence and version, followed
 * by a run of events. Each event is a type byte and a 4-byte length, and each is forwarded to
 * SharedObjectActions with one deserialize context shared across the whole message. Type 19 starts
 * directly with the name. Any other type first skips one leading byte, which matches the single
 * zero byte that ResponseFunction prepends when it turns type 19 into 16.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{
	public RequestProcessSO()
	{
		
	}
	
    public static void execute(IVHost vhost, IClient client, RequestFunction function)
    {
		byte[] dataBuffer = function.getData();
		ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffer);
		DataInputStream in = new DataInputStream(bais);		
		int dataLength;
    	
		try
		{
			if(function.getType() != 19)
			{
				in.read();
			}
			String so_name = in.readUTF();
			int so_flags = in.readInt();
			// Persistence is true only when this field equals 2.
			boolean so_persistent = (in.readInt() == 0x02);
			int so_version = in.readInt();
			AMFDataContextDeserialize serialize=AMFData.createContextDeserialize();
			boolean done=false;
			// reads events until the end of the data ends the loop with an EOFException
			while(!done)
			{
				int funcType = in.readByte();
				int funcLength = in.readInt();
				switch(funcType)
				{
					case 0x01:
						SharedObjectActions.connect(client, so_name, so_persistent, serialize);
						break;
						
					case 0x02:
						SharedObjectActions.disconnect(client, so_name, so_persistent, serialize);
						break;
	
					case 0x03:
						String script1Name = in.readUTF();
						// The event length covers the 2-byte UTF length prefix plus the name, so
						// the value is the rest, capped by the bytes left. For example, a length
						// of 10 with the name "ab" gives 10-(2+2)=6 bytes; a result of 0 or less
						// passes null data.
						dataLength = Math.min(funcLength-(2+script1Name.length()), in.available());
						byte[] script1Data = null;
						if(dataLength > 0) {
							script1Data = new byte[dataLength];
							in.read(script1Data);
						}
						SharedObjectActions.setValue(client, so_name, so_persistent, script1Name, script1Data, serialize);
						break;
	
					case 0x06:
						in.readByte();
						String handlerName = in.readUTF();
						// This length also counts the byte skipped before the name, hence 3
						// instead of 2.
						dataLength = Math.min(funcLength-(3+handlerName.length()), in.available());
						byte[] script2Data = null;
						if(dataLength > 0) {
							script2Data = new byte[dataLength];
							in.read(script2Data);
						}
						SharedObjectActions.send(client, so_name, so_persistent, handlerName, script2Data, serialize);
						break;
	
					case 0x0A:
						String name = in.readUTF();
						SharedObjectActions.delete(client, so_name, so_persistent, name, serialize);
						break;
	
					default:
						WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.regionMatches("",501/84)+funcType);
				}
			}
		} 
		catch (EOFException e)
		{
			
		} 
		catch (Exception e)
		{
			// Other read failures are logged with their message; parsing stops at that point, and
			// events already forwarded stay applied.
			WMSLoggerFactory.getLogger(RequestProcessSO.class).error(FileChunk.getChars(42, "osin{{u+2")+e.getMessage());
		}
    }
    
}
