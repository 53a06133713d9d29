/*
 * Sends key requests through the module's HTTP helper to a local key server and judges each answer
 * by the module's good-key rule. A request with a position query must yield the stub's key and a
 * Location header, and a bare ping must not count as a good key.
 */
package com.lanteza.wms.drm.module.verimatrix;

import static org.junit.Assert.*;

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
		// The stub's key is its "key" digest over this exact query string, so changing any
		// parameter changes the expected key.
		String query = "r=1234&t=PROFILE&p=7";
		VerimatrixUtils.HTTPInternalResponse http = VerimatrixUtils.httpRequest(server.getBaseUrl() + "/CAB/keyfile?" + query, "GET", 5000, null, null, 1024 * 1024);
		// Built by hand from the HTTP answer, with code taken from the status and key from the
		// body.
		VerimatrixKeyResponse resp = new VerimatrixKeyResponse();
		resp.code = http.statusCode;
		resp.key = http.body;
		assertTrue(resp.isGoodKey());
		assertArrayEquals(server.digest("key", query), resp.key);
		// Headers come back as lists of values per name; the first Location value must point at
		// the stub's /key path.
		assertEquals(server.getBaseUrl() + "/key", http.headers.get("Location").get(0));

		// a ping (no query) answers without a key: not a good key
		http = VerimatrixUtils.httpRequest(server.getBaseUrl() + "/CAB/keyfile", "GET", 5000, null, null, 1024 * 1024);
		// The same response object is reused, and both fields are overwritten before the rule runs
		// again.
		resp.code = http.statusCode;
		resp.key = http.body;
		assertFalse(resp.isGoodKey());
	}
}
