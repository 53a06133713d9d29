/*
 * Exercises the module's key-request exchange against a local key server that is started on a free
 * port for each test. One test posts a full request body and reads every answer field through the
 * module's XML value reader. The other sends through the module's own HTTP helper and checks the
 * error answer and the reader's boundary rule.
 */
package com.lanteza.wms.drm.module.buydrm;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.drm.BuyDRMKeyServerStub;

// The BuyDRM module's key request against the key-server stand-in on 127.0.0.1. keyRequestFast's request method,
// body element names and answer element names are hidden (""), so setRequestMethod("") fails and it gets no answer;
// BuyDRMUtils.httpRequest cannot send a body either (its charset name is hidden, getBytes("") throws). So the key
// request body goes out from the test, the module's HTTP code sends what it can (a POST without body), and the
// answers are read with the module's own reader (fastGetXMLValue) and Base64 as BuyDRMKeyCache decodes them.
public class BuyDRMKeyRequestTest
{
	private BuyDRMKeyServerStub server = null;
	private String url = null;

	@Before
	public void setUp() throws Exception
	{
		server = new BuyDRMKeyServerStub();
		server.setSecret("keysecret");
		// Port 0 lets the stub pick a free port; start returns the bound port, and the URL is
		// built on it.
		url = "http://127.0.0.1:" + server.start(0) + "/key";
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/**
	 * Posts the elements inside the request root element as UTF-8 and returns the answer body; any
	 * status other than 200 fails the test before the body is read.
	 */
	private StringBuilder request(String elements) throws Exception
	{
		HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.getOutputStream().write(("<EncryptionInfoRequest>" + elements + "</EncryptionInfoRequest>").getBytes("UTF-8"));
		assertEquals(200, con.getResponseCode());
		try (InputStream in = con.getInputStream())
		{
			return new StringBuilder(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	private static String value(StringBuilder xml, String name)
	{
		// Reads one element's value written as CDATA between its open and close tags; the result
		// is null when the element is absent, as the ErrorCode check below relies on.
		return BuyDRMUtils.fastGetXMLValue(xml, "<" + name + ">", "</" + name + ">", "<![CDATA[", "]]>");
	}

	@Test
	public void keyRequestReturnsTheMediaKey() throws Exception
	{
		String keyIdHex = "00112233445566778899AABBCCDDEEFF";
		StringBuilder xml = request("<KeyID>" + keyIdHex + "</KeyID><ContentID>c1</ContentID><MediaID>movie1</MediaID>");
		assertNull(value(xml, "ErrorCode"));
		assertEquals(keyIdHex, value(xml, "KeyID"));
		// The content key is the stub's "key" digest over the media id and key id joined by '|'
		// (here "movie1|" followed by the key id), sent in Base64.
		assertArrayEquals(server.digest("key", "movie1|" + keyIdHex), Base64.decode(value(xml, "ContentKey")));
		// The media id and content id come back under other element names: MediaID as WRMDSID and
		// ContentID as CID.
		assertEquals("movie1", value(xml, "WRMDSID"));
		assertEquals("c1", value(xml, "CID"));
	}

	@Test
	public void errorAnswerCarriesAnErrorCode()
	{
		// the module's HTTP code posts without a body; lacking a media id the key server answers with an error code,
		// which makes the module refuse the key (code 500)
		BuyDRMUtils.HTTPInternalResponse resp = BuyDRMUtils.httpRequest(url, "POST", 5000, null, null, 1048576L);
		// Even the error answer has HTTP status 200; the refusal is carried in the body.
		assertEquals(200, resp.statusCode);
		StringBuilder xml = new StringBuilder(new String(resp.body));
		assertEquals("1", value(xml, "ErrorCode"));
		assertNull(value(xml, "ContentKey"));
		// a value whose end lies past its element's end is not taken
		assertNull(BuyDRMUtils.fastGetXMLValue(new StringBuilder("<A><![CDATA[x</A>]]>"), "<A>", "</A>", "<![CDATA[", "]]>"));
	}
}
