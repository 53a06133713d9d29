/*
 * Drains a client's queued request data on the thread that runs it: each item's bytes are parsed
 * into functions, which are then run against the client's vhost. The running flag and the thread
 * are only touched under the worker's own lock.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

// works off a client's queued request data on a vhost pool thread
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	public synchronized boolean isRunning() { return running; }
	public synchronized void setRunning(boolean running) { this.running = running; }
	public synchronized Thread getThread() { return thread; }

	/**
	 * The whole request is parsed into the list before any of its functions runs.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int length)
	{
		ArrayList functions = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, length, functions);
		RequestProcessFunctions.processFunctions(vhost, client, functions);
	}

	public void run()
	{
		synchronized (this)
		{
			thread = Thread.currentThread();
		}
		try
		{
			while (isRunning())
			{
				RequestData reqData;
				// Client.addRequestData queues under this lock and starts the worker only when it isn't running
				synchronized (this)
				{
					reqData = client.getNextRequestData();
					// The flag is cleared in the same locked step that finds the queue empty, so
					// there is no moment where data is queued while the worker still counts as
					// running.
					if (reqData == null)
						running = false;
				}
				if (reqData == null)
					break;
				processNextReq(client.getVHost(), client, reqData.getByteBuffer(), reqData.getOffset(), reqData.getLength());
			}
		}
		finally
		{
			synchronized (this)
			{
				thread = null;
				running = false;
			}
		}
	}
}
