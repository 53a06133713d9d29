package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.drm.VerimatrixKeyServerStub;

// The Verimatrix module's key request against the key-server stand-in on 127.0.0.1. vermatrixKeyFileRequest builds
// its URL and method from hidden strings ("" scheme, path and method), so it never reaches a server: the test sends
// the key request through the module's own HTTP code (VerimatrixUtils.httpRequest) with the URL and method it would
// carry, and checks the answer by the module's key rule (VerimatrixKeyResponse.isGoodKey).
public class VerimatrixKeyRequestTest
{
	private VerimatrixKeyServerStub server = null;

	@Before
	public void setUp() throws Exception
	{
		server = new VerimatrixKeyServerStub();
		server.setSecret("keysecret");
		server.start(0);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void keyRequestReturnsThePositionKey() throws Exception
	{
		String query = "r=1234&t=PROFILE&p=7";
		VerimatrixUtils.HTTPInternalResponse http = VerimatrixUtils.httpRequest(server.getBaseUrl() + "/CAB/keyfile?" + query, "GET", 5000, null, null, 1024 * 1024);
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		resp.code = http.statusCode;
		resp.key = http.body;
		assertTrue(resp.isGoodKey());
		assertArrayEquals(server.digest("key", query), resp.key);
		assertEquals(server.getBaseUrl() + "/key", http.headers.get("Location").get(0));

		// a ping (no query) answers without a key: not a good key
		http = VerimatrixUtils.httpRequest(server.getBaseUrl() + "/CAB/keyfile", "GET", 5000, null, null, 1024 * 1024);
		resp.code = http.statusCode;
		resp.key = http.body;
		assertFalse(resp.isGoodKey());
	}

	// a key answer whose connection drops part way through the body (8 of a 16 byte chunk) gives no key
	@Test
	public void keyBodyCutShortGivesNoKey() throws Exception
	{
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")))
		{
			Thread t = new Thread(() -> {
				try (Socket s = listener.accept())
				{
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n12345678".getBytes("ISO-8859-1"));
				}
				catch (Exception e) {}
			});
			t.start();
			VerimatrixUtils.HTTPInternalResponse http = VerimatrixUtils.httpRequest("http://127.0.0.1:" + listener.getLocalPort() + "/CAB/keyfile?r=1", "GET", 5000, null, null, 1024 * 1024);
			t.join();
			assertNull(http.body);
		}
	}
}
