package com.lanteza.wms.request;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediareader.MediaReaderMP3Test;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

// RTMP bytes handed to RTMPRequestAdapter as ServerHandler hands them (request type 1 opens, 2 carries data,
// 3 is the idle pass), on a VHostWorkerThread as the vhost's handler threads run it. ServerHandler itself can't
// pass its first-message licence check (it reads one hidden key as String and as BigInteger), so the tests start here.
public class RtmpAdapterTest
{
	static final String VH = "rtmpAdapterTest";
	public VHost vhost;
	RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
	public File dir;
	public int clientId;

	@Before
	public void setUp() throws Exception
	{
		Server server = Server.getInstance() != null ? Server.getInstance() : new Server();
		server.getClientIdGenerator().init(server.getProperties());
		dir = Files.createTempDirectory("rtmpvh").toFile();
		vhost = (VHost)VHostSingleton.getInstance(VH, true);
		// the vhost home holds no config files (their names are hidden); applications are folders next to it
		VHostSingleton.init(VH, new File(dir, "vh").getPath());
		sessionInfo.setHostPort(new HostPort());
		sessionInfo.setIpAddress("127.0.0.1");
		// a licensed server holds its licence number here (ModuleConnect reads it)
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x1234567));
	}

	@After
	public void tearDown()
	{
		VHostSingleton.shutdown(VH);
		MediaStreamBase.sinfo.clear();
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	public byte[] request(int type, byte[] data) throws Exception
	{
		RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, VH, 1, false);
		req.setType(type);
		req.setClientId(type == 1 ? -1 : clientId);
		if (data != null)
		{
			req.setBody(ByteBuffer.wrap(data));
			req.setContentLength(data.length);
		}
		RtmpResponseMessage resp = new RtmpResponseMessage(VH);
		onWorker(() -> RTMPRequestAdapter.service(req, resp));
		if (type == 1)
			clientId = resp.getClientId();
		return resp.getBody().array();
	}

	public void onWorker(Runnable r) throws Exception
	{
		Throwable[] err = new Throwable[1];
		Thread t = new VHostWorkerThread(() -> {
			try { r.run(); } catch (Throwable e) { err[0] = e; }
		}, vhost);
		t.start();
		t.join(10000);
		if (err[0] != null)
			throw new AssertionError(err[0]);
	}

	// C0+C1 in two reads; returns S1 (which C2 echoes)
	byte[] handshake() throws Exception
	{
		request(1, null);
		byte[] c0c1 = new byte[1537];
		new Random(1).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);
		assertEquals(0, request(2, Arrays.copyOf(c0c1, 700)).length);
		byte[] s = request(2, Arrays.copyOfRange(c0c1, 700, 1537));
		assertEquals(1 + 1536 + 1536, s.length);
		assertEquals(3, s[0]);
		assertArrayEquals(Arrays.copyOfRange(c0c1, 1, 1537), Arrays.copyOfRange(s, 1537, 3073));
		return Arrays.copyOfRange(s, 1, 1537);
	}

	static AMFDataList command(String name, double txId, Object arg)
	{
		AMFDataList list = new AMFDataList();
		list.add(name);
		list.add(txId);
		if (arg instanceof AMFDataObj)
			list.add((AMFDataObj)arg);
		return list;
	}

	// one fmt-0 message on chunk stream 3, split into chunks of chunkSize
	static byte[] chunks(int type, byte[] payload, int chunkSize)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(0); out.write(0); out.write(0);
		out.write(payload.length >> 16); out.write(payload.length >> 8); out.write(payload.length);
		out.write(type);
		out.write(0); out.write(0); out.write(0); out.write(0);
		for (int pos = 0; pos < payload.length; pos += chunkSize)
		{
			if (pos > 0)
				out.write(0xC3);
			out.write(payload, pos, Math.min(chunkSize, payload.length - pos));
		}
		return out.toByteArray();
	}

	// the messages among the chunks the server sent: {type, timecode, body}
	public static List<Object[]> messages(byte[] b, int chunkSize)
	{
		List<Object[]> ret = new ArrayList<Object[]>();
		Map<Integer, long[]> hdr = new HashMap<Integer, long[]>();	// per chunk stream: length, type, timecode, delta
		Map<Integer, ByteArrayOutputStream> body = new HashMap<Integer, ByteArrayOutputStream>();
		int p = 0;
		while (p < b.length)
		{
			int fmt = (b[p] >> 6) & 3, cs = b[p++] & 0x3f;
			long[] h = hdr.computeIfAbsent(cs, k -> new long[4]);
			ByteArrayOutputStream m = body.computeIfAbsent(cs, k -> new ByteArrayOutputStream());
			if (fmt < 3)
			{
				long ts = ((b[p] & 0xff) << 16) | ((b[p + 1] & 0xff) << 8) | (b[p + 2] & 0xff);
				h[3] = fmt == 0 ? 0 : ts;
				h[2] = fmt == 0 ? ts : h[2] + ts;
				if (fmt < 2)
				{
					h[0] = ((b[p + 3] & 0xff) << 16) | ((b[p + 4] & 0xff) << 8) | (b[p + 5] & 0xff);
					h[1] = b[p + 6];
				}
			}
			else if (m.size() == 0)
				h[2] += h[3];
			p += fmt == 0 ? 11 : fmt == 1 ? 7 : fmt == 2 ? 3 : 0;
			int n = (int)Math.min(chunkSize, h[0] - m.size());
			m.write(b, p, n);
			p += n;
			if (m.size() == h[0])
			{
				ret.add(new Object[] {(int)h[1], h[2], m.toByteArray()});
				m.reset();
			}
		}
		return ret;
	}

	// the command messages (type 0x14) among the chunks the server sent
	static List<AMFDataList> commands(byte[] b, int chunkSize)
	{
		List<AMFDataList> ret = new ArrayList<AMFDataList>();
		for (Object[] m : messages(b, chunkSize))
			if ((Integer)m[0] == 0x14)
				ret.add(new AMFDataList((byte[])m[2]));
		return ret;
	}

	// call with a long extra argument: two chunks of 128 bytes
	static byte[] call(double txId)
	{
		AMFDataList list = command("getClientID", txId, null);
		list.add(new String(new char[150]).replace('\0', 'x'));
		return chunks(0x14, list.serialize(), 128);
	}

	// the client in the state a connect to live/_definst_ leaves it: ModuleConnect's uri parsing can't name an
	// application with its hidden separators, and ModuleUtils registers no module method (the return type name
	// it compares with is hidden), so the test joins the client and registers getClientID as ModuleUtils would
	Client joinedClient() throws Exception
	{
		new File(dir, "vhlive").mkdir();
		IApplicationInstance appInstance = vhost.getApplication("live").getAppInstance("");
		appInstance.getModFunctions().add("getClientID", new ModuleFunction(ModuleCore.class, ModuleCore.class.getMethod("getClientID", IClient.class, RequestFunction.class, AMFDataList.class), "getClientID", null));
		Client client = (Client)vhost.getClient(clientId);
		client.init(appInstance);
		client.setIsConnected(true);
		return client;
	}

	// an instance whose creation throws (here: no licence mask yet) is not kept half made; a later get creates it anew
	@Test
	public void failedInstanceCreationIsNotKept() throws Exception
	{
		new File(dir, "vhlive").mkdir();
		MediaStreamBase.sinfo.clear();
		assertNull(vhost.getApplication("live").getAppInstance("i"));
		assertFalse(vhost.getApplication("live").isAppInstanceLoaded("i"));
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x1234567));
		assertNotNull(vhost.getApplication("live").getAppInstance("i"));
	}

	static void assertResult(List<AMFDataList> out, double txId, int clientId)
	{
		assertEquals(1, out.size());
		assertEquals(txId, out.get(0).getDouble(1), 0);
		assertEquals(clientId, out.get(0).getDouble(3), 0);
	}

	@Test
	public void moduleFunctionCallsSplitAcrossReadsAreAnswered() throws Exception
	{
		byte[] s1 = handshake();
		Client client = joinedClient();
		byte[] first = concat(s1, call(2.0));
		assertEquals(0, request(2, Arrays.copyOf(first, 1600)).length);
		assertResult(commands(request(2, Arrays.copyOfRange(first, 1600, first.length)), client.getSendChunkSize()), 2.0, clientId);
		byte[] second = call(3.0);
		assertEquals(0, commands(request(2, Arrays.copyOf(second, 140)), 128).size());
		assertResult(commands(request(2, Arrays.copyOfRange(second, 140, second.length)), client.getSendChunkSize()), 3.0, clientId);
	}

	// request data queued on the client is worked off by its worker on the vhost's thread pool
	@Test
	public void requestDataQueuedOnTheClientIsAnswered() throws Exception
	{
		byte[] s1 = handshake();
		Client client = joinedClient();
		assertResult(commands(request(2, concat(s1, call(2.0))), client.getSendChunkSize()), 2.0, clientId);
		byte[] data = call(3.0);
		client.addRequestData(ByteBuffer.wrap(data), 0, data.length, null);
		List<AMFDataList> out = new ArrayList<AMFDataList>();
		for (int i = 0; i < 100 && out.isEmpty(); i++)
		{
			Thread.sleep(50);
			out = commands(request(3, null), client.getSendChunkSize());
		}
		assertResult(out, 3.0, clientId);
	}

	// a connect naming no application is rejected (a command object can't be read: every key the code reads
	// is the hidden "" and it reads it once as a string, once as a number)
	@Test
	public void connectWithoutApplicationIsRejected() throws Exception
	{
		handshake();
		Client client = (Client)vhost.getClient(clientId);
		onWorker(() -> ModuleConnect.connect(vhost, client, new RequestFunction(), command("connect", 1.0, null)));
		assertFalse(client.isConnected());
		List<AMFDataList> out = commands(request(3, null), client.getSendChunkSize());
		assertEquals(1, out.size());
		assertEquals(1.0, out.get(0).getDouble(1), 0);
		assertEquals(clientId, out.get(0).getObject(3).getDouble(""), 0);
	}

	// a data message for stream 1 from a client not yet in an application doesn't stop the connect after it
	// (the connect command's name is hidden: "")
	@Test
	public void streamDataBeforeConnectLeavesConnectAnswered() throws Exception
	{
		byte[] s1 = handshake();
		Client client = (Client)vhost.getClient(clientId);
		AMFDataList metaData = new AMFDataList();
		metaData.add("onMetaData");
		byte[] data = chunks(0x12, metaData.serialize(), 128);
		data[8] = 1;	// message stream id 1
		List<AMFDataList> out = commands(request(2, concat(s1, concat(data, chunks(0x14, command("", 1.0, null).serialize(), 128)))), client.getSendChunkSize());
		assertEquals(1, out.size());
		assertEquals(1.0, out.get(0).getDouble(1), 0);
	}

	// RTMPE: the server hands C0 type 6 to the transport.security provider, which answers with the same type. Its
	// Diffie-Hellman step can't run (the JCE algorithm names it asks for are hidden), so the test sets the RC4
	// ciphers the provider would set (outgoing one advanced past a handshake block) and checks that the session's
	// reads and writes go through them: the client side uses the JDK's own RC4.
	@Test
	public void rtmpeHandshakeAndMessagesThroughRc4() throws Exception
	{
		request(1, null);
		byte[] c0c1 = new byte[1537];
		new Random(2).nextBytes(c0c1);
		c0c1[0] = 6;
		byte[] s = request(2, c0c1);
		assertEquals(6, s[0]);
		Client client = joinedClient();
		byte[] keyIn = Arrays.copyOfRange(c0c1, 20, 36), keyOut = Arrays.copyOfRange(c0c1, 40, 56);
		IRTMPEncrypt in = new RC4(), out = new RC4();
		in.setKey(keyIn, 0, 16);
		out.setKey(keyOut, 0, 16);
		out.encrypt(new byte[1536], 0, 1536);
		client.setRTMPEncryptHandlerIn(in);
		client.setRTMPEncryptHandlerOut(out);
		Cipher enc = Cipher.getInstance("ARCFOUR"), dec = Cipher.getInstance("ARCFOUR");
		enc.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIn, "ARCFOUR"));
		dec.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyOut, "ARCFOUR"));
		dec.update(new byte[1536]);
		byte[] r = request(2, enc.update(concat(Arrays.copyOfRange(s, 1, 1537), call(2.0))));
		assertResult(commands(dec.update(r), client.getSendChunkSize()), 2.0, clientId);
		r = request(2, enc.update(call(3.0)));
		assertResult(commands(dec.update(r), client.getSendChunkSize()), 3.0, clientId);
	}

	// getStreamLength with an array of names answers each name's duration, in order
	@Test
	public void streamLengthsOfSeveralNames() throws Exception
	{
		handshake();
		Client client = joinedClient();
		// the default reader the vhost's (hidden-named) config would hold, under the (hidden) default extension
		MediaReaderItem item = new MediaReaderItem("", MediaReaderMP3Test.Reader.class.getName());
		item.setFileExtension("mp3");
		vhost.getMediaReaders().getMediaReaderDefs().put("", item);
		client.getAppInstance().setStreamStorageDir(dir.getAbsolutePath());
		Files.write(new File(dir, "song.mp3").toPath(), MediaReaderMP3Test.mp3File());
		AMFDataMixedArray names = new AMFDataMixedArray();
		names.put("0", "none");
		names.put("1", "song");
		AMFDataList params = command("getStreamLength", 2.0, null);
		params.add(new AMFDataItem());
		params.add(names);
		onWorker(() -> ModuleCore.getStreamLength(client, new RequestFunction(), params));
		List<AMFDataList> out = commands(request(3, null), client.getSendChunkSize());
		assertEquals(1, out.size());
		AMFDataArray lengths = (AMFDataArray)out.get(0).get(3);
		assertEquals(2, lengths.size());
		assertEquals(0.0, (Double)lengths.get(0).getValue(), 0);
		assertEquals(40 * 1152 / 44100.0, (Double)lengths.get(1).getValue(), 0.002);
	}

	public static byte[] concat(byte[] a, byte[] b)
	{
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
