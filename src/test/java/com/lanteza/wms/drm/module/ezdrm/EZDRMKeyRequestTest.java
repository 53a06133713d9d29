/*
 * Checks the module's key request against a local key server, and that the three DRM module
 * classes cannot be built without a licence. The answer is decoded the way the module does it: the
 * key id from hex, the content key and checksum from Base64. Each is compared with what the stub
 * derives from its secret and the account name.
 */
package com.lanteza.wms.drm.module.ezdrm;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.module.buydrm.ModuleDRMBuyDRM;
import com.lanteza.wms.drm.module.verimatrix.ModuleDRMVerimatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.drm.EZDRMKeyServerStub;
import stubs.drm.KeyServerStub;

// The EZDRM module's key request (EZDRMUtils.keyRequest, what ModuleDRMEZDRM.getPlayReadyLicense sends) against
// the key-server stand-in on 127.0.0.1. The module objects themselves stay behind the licence.
public class EZDRMKeyRequestTest
{
	private EZDRMKeyServerStub server = null;
	private String url = null;

	@Before
	public void setUp() throws Exception
	{
		server = new EZDRMKeyServerStub();
		server.setSecret("keysecret");
		url = "http://127.0.0.1:" + server.start(0) + "/key";
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	@Test
	public void keyRequestReturnsTheAccountKey() throws Exception
	{
		EZDRMKeyResponse resp = EZDRMUtils.keyRequest(url, "acme", "pw", 5000);
		assertNotNull(resp);
		assertEquals(200, resp.code);
		// decoded the way the module decodes them into the stream's PlayReady key info
		assertArrayEquals(server.digest("kid", "acme"), BufferUtils.decodeHexString(resp.keyId));
		byte[] contentKey = Base64.decode(resp.contentKey);
		assertArrayEquals(server.digest("key", "acme"), contentKey);
		// The checksum is computed from both the decoded key id and the content key, so it only
		// matches when the two belong together.
		assertArrayEquals(KeyServerStub.playReadyChecksum(server.digest("kid", "acme"), contentKey), Base64.decode(resp.keyChecksum));
		assertEquals(server.getBaseUrl() + "/license", resp.licenseURL);
	}

	@Test
	public void modulesStayBehindTheLicence()
	{
		// Nothing here sets a licence, so each constructor runs its licence check unlicensed.
		Class<?>[] modules = {ModuleDRMEZDRM.class, ModuleDRMBuyDRM.class, ModuleDRMVerimatrix.class};
		for (Class<?> module : modules)
		{
			try
			{
				// Reflection wraps any exception thrown by the constructor in
				// InvocationTargetException; a constructor that succeeds reaches fail, whose
				// AssertionError is not an Exception and so escapes the catch below.
				module.getDeclaredConstructor().newInstance();
				fail(module.getName() + " started without a licence");
			}
			catch (Exception e)
			{
				// the licence check refuses; with its message strings hidden it ends in building the LicensingException
				assertTrue(e instanceof java.lang.reflect.InvocationTargetException);
			}
		}
	}
}
