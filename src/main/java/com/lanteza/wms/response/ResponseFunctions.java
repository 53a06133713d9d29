/*
 * Queues outgoing ResponseFunction objects and writes them in the order they were added. Every
 * access locks pending. output moves a batch out under the lock, then writes that batch after
 * releasing it.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector pending = new Vector();
	
	
	public ResponseFunctions()
	{
	}
	
	public void add(ResponseFunction function)
	{
		synchronized (pending)
		{
			pending.add(function);
		}
		return;
	}	
	
	public void clear()
	{
		synchronized (pending)
		{
			pending.clear();
		}
		return;
	}	
	
	public boolean isPending()
	{
		synchronized (pending)
		{
			return pending.size() > 0;
		}
	}
	
	public int output(OutputStream out, int chunkSize)
	{
		int totalBytesWritten = 0;
		
		List localPending = new ArrayList();
		synchronized (pending)
		{
			// The batch ends with the first entry that has doBreak set; later entries stay queued
			// for the next output call.
			while(pending.size() > 0)
			{
				ResponseFunction function = (ResponseFunction)pending.remove(0);
				localPending.add(function);
				if(function.doBreak)
					break;
			}
		}
		
		try
		{
			if(localPending.size() > 0)	
			{
				for(int i=0;i<localPending.size();i++)
				{
					ResponseFunction res = (ResponseFunction)localPending.get(i);
					
					int bytesWritten = res.write(out, chunkSize);
					totalBytesWritten += bytesWritten;
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(FileChunk.getChars(7*61, "")+e.toString());
		}
		// Returns the sum of the byte counts that write reported for the batch.
		return totalBytesWritten;
	}
	

}
