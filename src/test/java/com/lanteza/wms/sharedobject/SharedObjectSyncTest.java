package com.lanteza.wms.sharedobject;

import static com.lanteza.wms.request.RtmpAdapterTest.concat;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.mina.common.ByteBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;
import com.lanteza.wms.server.ServerTestSupport;

// Two RTMP clients driven through RTMPRequestAdapter (as RtmpAdapterTest does: ServerHandler's licence check and
// connect's hidden keys are passed by joining the clients to live/_definst_ by hand). Client A sends an AMF0
// shared-object message (type 0x13: connect + set slot); client B, connected to the same SO, gets the change
// on its next idle pass, as the server writes it.
public class SharedObjectSyncTest
{
	static final String VH = "soSyncTest";
	VHost vhost;
	RtmpSessionInfo sessionInfo = new RtmpSessionInfo(false, "");
	File dir;
	IApplicationInstance appInstance;

	@Before
	public void setUp() throws Exception
	{
		Server server = Server.getInstance() != null ? Server.getInstance() : new Server();
		server.getClientIdGenerator().init(server.getProperties());
		dir = Files.createTempDirectory("sovh").toFile();
		vhost = (VHost)VHostSingleton.getInstance(VH, true);
		VHostSingleton.init(VH, new File(dir, "vh").getPath());
		sessionInfo.setHostPort(new HostPort());
		sessionInfo.setIpAddress("127.0.0.1");
		new File(dir, "vhlive").mkdir();
		ServerTestSupport.license();	// a licensed server: instance creation reads its licence mask
		appInstance = vhost.getApplication("live").getAppInstance("");
	}

	@After
	public void tearDown()
	{
		VHostSingleton.shutdown(VH);
		for (File f : dir.listFiles())
			f.delete();
		dir.delete();
	}

	int newClientId;

	byte[] request(int clientId, int type, byte[] data) throws Exception
	{
		RtmpRequestMessage req = new RtmpRequestMessage(sessionInfo, VH, 1, false);
		req.setType(type);
		req.setClientId(clientId);
		if (data != null)
		{
			req.setBody(ByteBuffer.wrap(data));
			req.setContentLength(data.length);
		}
		RtmpResponseMessage resp = new RtmpResponseMessage(VH);
		Throwable[] err = new Throwable[1];
		Thread t = new VHostWorkerThread(() -> {
			try { RTMPRequestAdapter.service(req, resp); } catch (Throwable e) { err[0] = e; }
		}, vhost);
		t.start();
		t.join(10000);
		if (err[0] != null)
			throw new AssertionError(err[0]);
		newClientId = resp.getClientId();
		return resp.getBody().array();
	}

	// opens a client, hands C0+C1 over and joins it to live/_definst_; returns its id, S1 (which C2 echoes) in s1[0]
	int join(byte[][] s1) throws Exception
	{
		request(-1, 1, null);
		int id = newClientId;
		byte[] c0c1 = new byte[1537];
		new Random(id).nextBytes(c0c1);
		c0c1[0] = 3;
		Arrays.fill(c0c1, 1, 9, (byte)0);
		byte[] s = request(id, 2, c0c1);
		assertEquals(3073, s.length);
		s1[0] = Arrays.copyOfRange(s, 1, 1537);
		Client client = (Client)vhost.getClient(id);
		client.init(appInstance);
		client.setIsConnected(true);
		return id;
	}

	// AMF0 shared-object message "chat" (type 0x13) with the given events, as one chunk on chunk stream 3
	static byte[] soMessage(byte[]... events) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeUTF("chat");
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		for (byte[] e : events)
			out.write(e);
		byte[] p = b.toByteArray();
		ByteArrayOutputStream m = new ByteArrayOutputStream();
		m.write(new byte[] {3, 0, 0, 0, 0, (byte)(p.length >> 8), (byte)p.length, 0x13, 0, 0, 0, 0});
		m.write(p);
		return m.toByteArray();
	}

	static byte[] event(int type, String key, byte[] value) throws Exception
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		if (key != null)
			out.writeUTF(key);
		if (value != null)
			out.write(value);
		byte[] d = b.toByteArray();
		ByteArrayOutputStream e = new ByteArrayOutputStream();
		new DataOutputStream(e).writeByte(type);
		new DataOutputStream(e).writeInt(d.length);
		e.write(d);
		return e.toByteArray();
	}

	// the events (type, key) of the shared-object messages (type 0x13) the server sent in single chunks
	static List<String> soEvents(byte[] b) throws Exception
	{
		List<String> ret = new ArrayList<String>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
		while (in.available() > 0)
		{
			int fmt = (in.readUnsignedByte() >> 6) & 3;
			assertTrue(fmt < 2);
			in.skipBytes(3);
			int len = (in.readUnsignedByte() << 16) | in.readUnsignedShort();
			int type = in.readUnsignedByte();
			in.skipBytes(fmt == 0 ? 4 : 0);
			assertTrue(len <= 128);
			byte[] body = new byte[len];
			in.readFully(body);
			if (type != 0x13)
				continue;
			DataInputStream so = new DataInputStream(new ByteArrayInputStream(body));
			assertEquals("chat", so.readUTF());
			so.skipBytes(12);
			while (so.available() > 0)
			{
				int ev = so.readUnsignedByte();
				byte[] d = new byte[so.readInt()];
				so.readFully(d);
				String s = "" + ev;
				if (d.length > 0)
				{
					DataInputStream di = new DataInputStream(new ByteArrayInputStream(d));
					s += ":" + di.readUTF();
					if (di.available() > 0 && di.readByte() == 2)
						s += "=" + di.readUTF();
				}
				ret.add(s);
			}
		}
		return ret;
	}

	@Test
	public void slotSetByOneClientReachesTheOther() throws Exception
	{
		byte[][] s1a = new byte[1][], s1b = new byte[1][];
		int a = join(s1a), b = join(s1b);
		byte[] red = new byte[] {2, 0, 3, 'r', 'e', 'd'};

		// B connects: use success, clear
		assertEquals(Arrays.asList("11", "8"), soEvents(request(b, 2, concat(s1b[0], soMessage(event(1, null, null))))));
		// A connects and sets color: A hears its own set as a success
		List<String> outA = soEvents(request(a, 2, concat(s1a[0], soMessage(event(1, null, null), event(3, "color", red)))));
		assertEquals(Arrays.asList("11", "8", "5:color"), outA);
		// B's next pass carries the change with the value
		assertEquals(Arrays.asList("4:color=red"), soEvents(request(b, 3, null)));
		assertEquals(0, soEvents(request(b, 3, null)).size());
		assertEquals("red", appInstance.getSharedObjects(false).get("chat").getProperty("color").toString());
	}

	// a client whose write access names other prefixes (as the application's security settings give it) can't set
	// a slot: nothing reaches the other client and the slot stays unset
	@Test
	public void slotSetWithoutWriteAccessIsRefused() throws Exception
	{
		byte[][] s1a = new byte[1][], s1b = new byte[1][];
		int a = join(s1a), b = join(s1b);
		vhost.getClient(a).setSharedObjectWriteAccess("x");
		request(b, 2, concat(s1b[0], soMessage(event(1, null, null))));
		request(a, 2, concat(s1a[0], soMessage(event(1, null, null), event(3, "color", new byte[] {2, 0, 1, 'r'}))));
		assertEquals(0, soEvents(request(b, 3, null)).size());
		assertNull(appInstance.getSharedObjects(false).get("chat").getProperty("color"));
	}

	// a shared object made by name, persistence and storage before any parent holds it takes and drops a client
	@Test
	public void sharedObjectWithoutParentTakesClients() throws Exception
	{
		Client client = (Client)vhost.getClient(join(new byte[1][]));
		SharedObject so = new SharedObject("chat", false, null);
		so.addClient(client);
		assertEquals(1, so.getClients().size());
		so.removeClient(client);
		assertEquals(0, so.getRefCount());
	}

	// an object the get-or-create path makes is announced to the listeners as one added by put is
	@Test
	public void sharedObjectCreatedOnGetIsAnnounced() throws Exception
	{
		List<ISharedObject> created = new ArrayList<ISharedObject>();
		appInstance.addSharedObjectListener(new ISharedObjectNotify()
		{
			public void onSharedObjectConnect(ISharedObject so, IClient client) {}
			public void onSharedObjectCreate(ISharedObject so) { created.add(so); }
			public void onSharedObjectDestroy(ISharedObject so) {}
			public void onSharedObjectDisconnect(ISharedObject so, IClient client) {}
		}, false);
		SharedObjects sharedObjects = (SharedObjects)appInstance.getSharedObjects(false);
		ISharedObject so = sharedObjects.getOrCreate("chat");
		assertSame(so, sharedObjects.getOrCreate("chat"));
		assertEquals(Arrays.asList(so), created);
	}
}
