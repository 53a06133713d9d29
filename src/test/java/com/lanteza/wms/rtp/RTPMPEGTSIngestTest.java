package com.lanteza.wms.rtp;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTS;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport2;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.transport.udp.UnicastIncoming;
import com.lanteza.wms.vhost.VHost;

/**
 * MPEG-TS over UDP ingest: the UDP port's stream name comes from hidden settings, so the test builds the
 * publish-mode RTPStream and its transport track the port would feed, and hands the MPEG-TS de-packetizer
 * the datagrams (PAT, PMT with an H.264 stream, PES packets) as the track's port handler does.
 */
public class RTPMPEGTSIngestTest
{
	static final byte[] SPS = RTPRecordH264Test.SPS;
	static final byte[] PPS = RTPRecordH264Test.PPS;

	@After
	public void tearDown()
	{
		MediaStreamBase.sinfo.clear();
	}

	// one 188 byte TS packet; a short payload is padded with adaptation field stuffing
	static byte[] ts(int pid, boolean start, int cc, byte[] payload, int off, int len)
	{
		byte[] p = new byte[188];
		p[0] = 0x47;
		p[1] = (byte)((start ? 0x40 : 0) | (pid >> 8));
		p[2] = (byte)pid;
		int pos = 4;
		if (len < 184)
		{
			p[3] = (byte)(0x30 | cc);
			int af = 183 - len;
			p[4] = (byte)af;
			if (af > 0)
				p[5] = 0;
			Arrays.fill(p, 6, 5 + af, (byte)0xff);
			pos = 5 + af;
		}
		else
			p[3] = (byte)(0x10 | cc);
		System.arraycopy(payload, off, p, pos, len);
		return p;
	}

	// a PSI section (pointer field, table id, section length, id, version, section numbers, body, CRC not checked)
	static byte[] section(int tableId, int id, byte[] body)
	{
		int sl = 5 + body.length + 4;
		byte[] s = new byte[1 + 3 + sl];
		s[1] = (byte)tableId;
		s[2] = (byte)(0xb0 | (sl >> 8));
		s[3] = (byte)sl;
		s[4] = (byte)(id >> 8); s[5] = (byte)id;
		s[6] = (byte)0xc1;
		System.arraycopy(body, 0, s, 9, body.length);
		return s;
	}

	static void pts(ByteArrayOutputStream o, long pts)
	{
		o.write((int)(0x21 | ((pts >> 29) & 0x0e)));
		o.write((int)(pts >> 22));
		o.write((int)(((pts >> 14) & 0xfe) | 1));
		o.write((int)(pts >> 7));
		o.write((int)(((pts << 1) & 0xfe) | 1));
	}

	static byte[] annexB(byte[]... nals)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for (byte[] n : nals)
		{
			es.write(0); es.write(0); es.write(0); es.write(1);
			es.write(n, 0, n.length);
		}
		return es.toByteArray();
	}

	// an ADTS frame: AAC LC, 48 kHz (rate index 3), 2 channels, no CRC
	static byte[] adts(byte[] raw)
	{
		int n = 7 + raw.length;
		byte[] f = {(byte)0xff, (byte)0xf1, 0x4c, (byte)(0x80 | (n >> 11)), (byte)(n >> 3), (byte)(((n & 7) << 5) | 0x1f), (byte)0xfc};
		f = Arrays.copyOf(f, n);
		System.arraycopy(raw, 0, f, 7, raw.length);
		return f;
	}

	// a PES packet with PTS carrying the elementary stream bytes, cut into TS packets
	static List<byte[]> pes(int pid, int streamId, int[] cc, long pts, byte[] es)
	{
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(0); o.write(0); o.write(1); o.write(streamId);
		int len = 3 + 5 + es.length;
		o.write(len >> 8); o.write(len);
		o.write(0x80); o.write(0x80); o.write(5);
		pts(o, pts);
		o.write(es, 0, es.length);
		byte[] b = o.toByteArray();
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int off = 0; off < b.length; off += 184)
			packets.add(ts(pid, off == 0, cc[0]++ & 0x0f, b, off, Math.min(184, b.length - off)));
		return packets;
	}

	@Test
	public void mpegtsH264AndAacReachLiveStream() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("mpegtsingest");
		VHost vhost = env.vhost;
		IApplicationInstance appInstance = env.appInstance;

		RTPStream rtpStream = env.rtpStream("udp1", RTPStream.MODE_PUBLISH);
		RTPRequestStatus status = new RTPRequestStatus();
		assertTrue(rtpStream.createStream(status));
		RTPTrack track = new RTPTrack("trackID=1");	// the transport track the UDP port feeds
		rtpStream.addTrack(track);
		track.setTimescale(90000);
		track.setWaitForFirstEnd(false);
		rtpStream.record(status);
		IMediaStream stream = rtpStream.getStream();
		assertSame(stream, appInstance.getStreams().getStream("udp1"));

		RTPDePacketizerMPEGTS depack = new RTPDePacketizerMPEGTS();
		depack.init(vhost.getRTPContext(), null);
		depack.startup(track);

		List<byte[]> packets = new ArrayList<byte[]>();
		byte[] pat = section(0x00, 1, new byte[]{0, 1, (byte)0xf0, 0x00});	// program 1 -> PMT PID 0x1000
		packets.add(ts(0, true, 0, pat, 0, pat.length));
		byte[] pmt = section(0x02, 1, new byte[]{(byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x1b, (byte)0xe1, 0x00, (byte)0xf0, 0x00, 0x0f, (byte)0xe1, 0x01, (byte)0xf0, 0x00});	// PCR 0x100, H.264 on 0x100, AAC on 0x101
		packets.add(ts(0x1000, true, 0, pmt, 0, pmt.length));
		byte[] idr = RTPRecordH264Test.nal(0x65, 1000, 7);
		int[] cc = {0}, acc = {0};
		byte[] aac = RTPRecordH264Test.nal(0x21, 200, 9);
		packets.addAll(pes(0x101, 0xc0, acc, 900000, adts(aac)));
		packets.addAll(pes(0x100, 0xe0, cc, 900000, annexB(SPS, PPS, idr)));
		List<byte[]> slices = new ArrayList<byte[]>();
		for (int i = 1; i <= 4; i++)	// the last PES stays open: a frame ends when the next PES starts
		{
			slices.add(RTPRecordH264Test.nal(0x41, 50 + i, i));
			packets.addAll(pes(0x100, 0xe0, cc, 900000 + i * 3600, annexB(slices.get(i - 1))));
		}
		for (byte[] p : packets)
			depack.handleRTPPacket(null, track, p, 0, p.length);	// one TS packet a datagram, as the UDP port handler hands them on

		List<AMFPacket> play = new ArrayList<AMFPacket>(), audio = new ArrayList<AMFPacket>();
		for (Object o : stream.getPlayPackets())
		{
			AMFPacket p = (AMFPacket)o;
			if (p.getSize() > 2 && p.getData()[1] == 1)
				(p.getType() == 9 ? play : audio).add(p);
		}
		// the AAC frame without its ADTS header, its config from the ADTS header (LC, 48 kHz, stereo)
		assertEquals(1, audio.size());
		assertEquals(10000, audio.get(0).getAbsTimecode());
		assertArrayEquals(aac, Arrays.copyOfRange(audio.get(0).getData(), 2, audio.get(0).getSize()));
		assertArrayEquals(new byte[]{(byte)0xaf, 0, 0x11, (byte)0x90}, stream.getAudioCodecConfigPacket(10200).getData());
		assertEquals(3, play.size());	// one more is held back for reordering
		byte[] key = play.get(0).getData();
		assertEquals(0x17, key[0]);
		long t0 = play.get(0).getAbsTimecode();
		assertEquals(10000, t0);	// PTS 900000 at 90 kHz

		// the codec config is built from the in-band SPS/PPS
		byte[] config = stream.getVideoCodecConfigPacket(t0 + 200).getData();
		assertEquals(0x17, config[0]);
		assertEquals(0, config[1]);
		assertArrayEquals(SPS, Arrays.copyOfRange(config, 5 + 8, 5 + 8 + SPS.length));
		assertArrayEquals(PPS, Arrays.copyOfRange(config, 5 + 8 + SPS.length + 3, config.length));

		// start codes became 4 byte NAL unit lengths
		int pos = 5;
		for (byte[] n : new byte[][]{SPS, PPS, idr})
		{
			assertEquals(n.length, ((key[pos] & 0xff) << 24) | ((key[pos + 1] & 0xff) << 16) | ((key[pos + 2] & 0xff) << 8) | (key[pos + 3] & 0xff));
			assertArrayEquals(n, Arrays.copyOfRange(key, pos + 4, pos + 4 + n.length));
			pos += 4 + n.length;
		}
		assertEquals(key.length, pos);
		for (int i = 1; i < 3; i++)
		{
			byte[] d = play.get(i).getData();
			assertEquals(0x27, d[0]);
			assertEquals(t0 + i * 40, play.get(i).getAbsTimecode());
			assertEquals(5 + 4 + slices.get(i - 1).length, d.length);
			assertArrayEquals(slices.get(i - 1), Arrays.copyOfRange(d, 9, d.length));
		}
		assertSame(play.get(0), stream.getLastKeyFrame());

		depack.shutdown(track);
		rtpStream.shutdown(status);
		assertNull(appInstance.getStreams().getStream("udp1"));
	}

	// datagrams cutting the TS byte stream at 1598 bytes (8.5 TS packets), two of them swapped: the re-chunker passes the
	// TS packets on in stream order
	@Test
	public void reChunkerFindsContinuingDatagramOutOfOrder() throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption rechunk = new RTPDePacketizerWrapperReChunkMPEGTSPoorAssumption();
		rechunk.setDePacketizer(new RTPPacketSorterTest.Recorder()
		{
			public synchronized void handleRTPPacket(SocketAddress addr, RTPTrack track, byte[] data, int offset, int length) { out.write(data, offset, length); }
		});
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < 425; i++)
			o.write(ts(0x100, false, i & 0x0f, new byte[184], 0, 184), 0, 188);
		byte[] b = o.toByteArray();
		for (int i = 0; i < 50; i++)	// the last 40 datagrams stay queued
		{
			int c = i == 2 ? 3 : i == 3 ? 2 : i;
			rechunk.handleRTPPacket(null, null, Arrays.copyOfRange(b, c * 1598, (c + 1) * 1598), 0, 1598);
		}
		assertArrayEquals(Arrays.copyOf(b, 10 * 1598), out.toByteArray());
	}

	// the message handler a UDP transport hands its session and datagrams to
	static class UdpHandler implements IUDPMessageHandler
	{
		final CountDownLatch closed = new CountDownLatch(1), received = new CountDownLatch(1);
		public void sessionOpened(IUDPTransportSession session) {}
		public void sessionClosed(IUDPTransportSession session) { closed.countDown(); }
		public void handleMessage(SocketAddress address, Object message) { received.countDown(); }
	}

	// a send-only multicast listener ends its session when unbound
	@Test
	public void multicastSendListenerStopsOnUnbind() throws Exception
	{
		RTPMulticastTransport transport = new RTPMulticastTransport();
		UdpHandler handler = new UdpHandler();
		InetSocketAddress address = transport.bind(new RTPUDPDatagramConfig(), handler, null, 0, "239.255.12.34", 5004, 2);
		transport.unbind(address);
		assertTrue(handler.closed.await(5, TimeUnit.SECONDS));
	}

	// a datagram sent to the shared multicast port from the bound address reaches that address's handler
	@Test
	public void sharedMulticastPortHandsDatagramToBoundHandler() throws Exception
	{
		int port;
		try (DatagramSocket probe = new DatagramSocket())
		{
			port = probe.getLocalPort();
		}
		RTPMulticastTransport2 transport = new RTPMulticastTransport2();
		UdpHandler handler = new UdpHandler();
		transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, 0, 1);
		try (DatagramSocket sender = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			sender.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, InetAddress.getByName("127.0.0.1"), port));
			assertTrue(handler.received.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbindAll();
		}
	}

	// binding or connecting on a UDP port another socket holds fails: no address is handed back as bound
	@Test
	public void udpBindOnPortInUseReturnsNoAddress() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("udpbusy");
		RTPUDPTransportMina transport = new RTPUDPTransportMina();
		transport.setRTPContext(env.vhost.getRTPContext());
		try (DatagramSocket busy = new DatagramSocket())
		{
			int port = busy.getLocalPort();
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new UdpHandler(), null, port, null, 0, 1));
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new UdpHandler(), null, port, "127.0.0.1", 5004, 2));
		}
	}

	// a shared UDP port that could not be bound (another socket held it) gives no address and is not kept: a later bind
	// on it binds anew
	@Test
	public void sharedUdpPortIsBoundAnewAfterPortInUse() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("udpshared");
		UDPPortSharingManager manager = new UDPPortSharingManager();
		manager.init(Server.getInstance());	// as the server start does
		UDPTransportShared transport = (UDPTransportShared)manager.getTransport(false);
		transport.setRTPContext(env.vhost.getRTPContext());
		int port;
		try (DatagramSocket busy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")))
		{
			port = busy.getLocalPort();
			assertNull(transport.bind(new RTPUDPDatagramConfig(), new UdpHandler(), "127.0.0.1", port, null, -1, 1));
		}
		UdpHandler handler = new UdpHandler();
		InetSocketAddress address = transport.bind(new RTPUDPDatagramConfig(), handler, "127.0.0.1", port, null, -1, 1);
		try (DatagramSocket sender = new DatagramSocket())
		{
			sender.send(new DatagramPacket(new byte[]{1, 2, 3}, 3, address));
			assertTrue(handler.received.await(5, TimeUnit.SECONDS));
		}
		finally
		{
			transport.unbind(address);
		}
	}

	// an incoming UDP connection on a port another socket holds is neither handed out nor counted
	@Test
	public void unicastIncomingOnPortInUseReturnsNoConnection() throws Exception
	{
		RtpTestEnv env = new RtpTestEnv("udpincoming");
		UnicastIncoming incoming = new UnicastIncoming();
		incoming.init(2, env.vhost);
		try (DatagramSocket busy = new DatagramSocket())
		{
			assertNull(incoming.bind(new RTPUDPDatagramConfig(), new UdpHandler(), null, busy.getLocalPort()));
			assertEquals(0, incoming.getConnectionCount());
		}
	}
}
