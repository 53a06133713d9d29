/*
 * Gathers the play streams that have media for a client's next RTMPT reply and writes them out.
 * addStreamResponse records each stream once and raises pending. output takes and clears the whole
 * set under the lock, then plays each stream outside it, so streams added during a write wait for
 * the next reply.
 */
package com.lanteza.wms.response;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

// media of a client's play streams, written into an RTMPT reply
public class ResponseStreams
{
	/**
	 * Running counters passed to every play call; this class never reads them.
	 */
	private long[] stats = new long[8];
	private boolean pending = false;
	private List<IMediaStream> respStreams = new ArrayList<IMediaStream>();

	// a play stream that has media for the next reply
	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!respStreams.contains(stream))
			respStreams.add(stream);
		pending = true;
	}

	public synchronized boolean isPending()
	{
		return pending;
	}

	// each play stream with a response writes what it has, on the chunk streams the client set aside for it
	public int output(OutputStream out, Client client)
	{
		int total = 0;
		List<IMediaStream> streams;
		synchronized (this)
		{
			streams = new ArrayList<IMediaStream>(respStreams);
			respStreams.clear();
			pending = false;
		}
		List respAMFObjs = client.getRespAMFObjs();
		for (IMediaStream stream : streams)
		{
			try
			{
				IMediaStreamPlay player = stream.getPlayer();
				// A negative index means the client has no chunk streams for this stream, and it
				// is skipped. Otherwise the AMFObj entries at index, index+1 and index+2 are
				// passed to play.
				int index = client.getRespAFMIndex(stream);
				if (player == null || index < 0)
					continue;
				total += player.play(out, (AMFObj)respAMFObjs.get(index), (AMFObj)respAMFObjs.get(index + 1), (AMFObj)respAMFObjs.get(index + 2), stats);
			}
			catch (Exception e)
			{
				// A failing stream is logged and the others still write; total counts only the
				// bytes of plays that returned.
				WMSLoggerFactory.getLogger(ResponseStreams.class).error(e.toString());
			}
		}
		return total;
	}
}
