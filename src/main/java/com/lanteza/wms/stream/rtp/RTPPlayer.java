/*
 * Routes each outgoing packet to the RTP packetizer of the matching track of the event stream's
 * RTP stream. The packet type picks the audio or video track, with the stream track as fallback.
 * The class also reports the next RTP sequence number per track. It can read ahead VOD packets
 * from the RTP stream's media reader and put the reader back where it was.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.live.LivePlayer;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/** Live player that hands the packets to the RTP packetizers of the stream's RTP tracks instead of writing RTMP. */
public class RTPPlayer extends LivePlayer
{
	public RTPPlayer(IMediaStreamPlay stream)
	{
		super(stream);
	}

	private static RTPTrack getTrack(RTPStream rtpStream, int type)
	{
		RTPTrack track = null;
		if (type == 8)
			track = rtpStream.getAudioTrack();
		else if (type == 9)
			track = rtpStream.getVideoTrack();
		// Types other than 8 and 9 go to the stream track, and so does a packet whose typed track
		// is missing. Example: type 18 data always goes there.
		return track != null ? track : rtpStream.getStreamTrack();
	}

	protected int packetOutput(OutputStream out, IMediaStream event, AMFPacket packet, long deltaTC, AMFObj deltaSizes, byte[] workBuffer, int sendChunkSize)
	{
		RTPStream rtpStream = event.getRTPStream();
		if (rtpStream == null)
			return 0;
		RTPTrack track = getTrack(rtpStream, packet.getType());
		if (track == null || track.getRTPPacketizer() == null)
			return 0;
		// Counts only packets that reach a packetizer.
		packetsSent++;
		// The packetizer gets the absolute timecode, not deltaTC, and its return value is passed
		// back unchanged.
		return track.getRTPPacketizer().handleAMFPacket(out, event, track, packet, packet.getAbsTimecode());
	}

	private static int nextSequence(RTPTrack track)
	{
		IRTPPacketizer packetizer = track == null ? null : track.getRTPPacketizer();
		// Returns 1 when there is no track or packetizer, so callers always get a starting number.
		return packetizer == null ? 1 : packetizer.getNextSequence();
	}

	public int getNextAudioSequence()
	{
		// Reads the RTP stream of the parent stream, not of this play stream.
		RTPStream rtpStream = stream.getParent().getRTPStream();
		return rtpStream == null ? 1 : nextSequence(rtpStream.getAudioTrack());
	}

	public int getNextVideoSequence()
	{
		RTPStream rtpStream = stream.getParent().getRTPStream();
		return rtpStream == null ? 1 : nextSequence(rtpStream.getVideoTrack());
	}

	/** The VOD packets of the next lookAheadMillis from the current VOD position; the reader position stays where it was. */
	public List<AMFPacket> peekVODPackets(RTPStream rtpStream, int lookAheadMillis)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		IMediaReader mediaReader = rtpStream.getMediaReader();
		// With no reader, the result is an empty list, never null.
		if (mediaReader == null)
			return packets;
		// The position is saved here and restored after writePackets, so the read-ahead does not
		// move playback.
		IMediaReaderStreamPosition pos = mediaReader.getStreamPosition();
		PlaylistCursor cursor = new PlaylistCursor();
		// Caps output at the last VOD timecode plus the look-ahead. Example: a last timecode of
		// 12000 with lookAheadMillis 500 stops at 12500.
		cursor.getWriteControl().setMaxTC(rtpStream.getVODLastTimeTC() + lookAheadMillis);
		mediaReader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
		mediaReader.setStreamPosition(pos);
		return packets;
	}

	public void resetVODThrottling(long startTimecode)
	{
	}
}
