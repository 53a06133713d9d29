package com.lanteza.wms.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AuthenticateDigestRTSPTest
{
	// DESCRIBE with a digest Authorization carrying a wrong password, handed to the digest handler the
	// session's play authenticator would be (the request router's method names and header names are hidden).
	@Test
	public void wrongPasswordIsRefusedWith401() throws Exception
	{
		File dir = Files.createTempDirectory("digest").toFile();
		File passwd = new File(dir, "rtp.password");
		Files.write(passwd.toPath(), "user secret\n".getBytes());
		try
		{
			IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class},
					(p, m, a) -> m.getReturnType() == String.class ? dir.getPath() : null);
			AuthenticationItem item = new AuthenticationItem("digest", AuthenticateDigest.class.getName());
			// what the vhost's authentication config would hold: the password file (read under the code's own key)
			item.getProperties().setProperty("", passwd.getPath());
			AuthenticateDigest digest = new AuthenticateDigest();
			digest.init(vhost, item);

			RtmpSessionInfo info = new RtmpSessionInfo(false, "rtsp");
			info.setIpAddress("127.0.0.1");
			byte[] bytes = ("DESCRIBE rtsp://127.0.0.1/live/a RTSP/1.0\r\nCSeq: 3\r\nAuthorization: Digest username=\"user\", realm=\""
					+ passwd.getPath() + "\", nonce=\"x\", uri=\"rtsp://127.0.0.1/live/a\", response=\"00000000000000000000000000000000\"\r\n\r\n").getBytes();
			RTSPRequestMessage req = new RTSPRequestMessage(new RtmpRequestMessage(info, "_defaultVHost_", 0, false), bytes, 0, bytes.length);
			RTPSession session = new RTPSession("1234");

			for (int i = 0; i < 2; i++)
			{
				RTSPResponseMessages res = new RTSPResponseMessages(new RtmpResponseMessage("_defaultVHost_"));
				assertFalse(digest.authenticateRTSP(session, req, res));
				String out = res.toString();
				assertTrue(out, res.getMessageCount() == 1 && out.contains(" 401 "));
			}
		}
		finally
		{
			passwd.delete();
			dir.delete();
		}
	}

	// HTTP request with a digest Authorization header but without the second header the handler reads
	// (both header names are hidden, so the fake request answers the first read only).
	@Test
	public void httpRequestWithoutSecondHeaderIsRefusedWith401()
	{
		IVHost vhost = (IVHost)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IVHost.class}, (p, m, a) -> null);
		AuthenticateDigest digest = new AuthenticateDigest();
		digest.init(vhost, new AuthenticationItem("digest", AuthenticateDigest.class.getName()));

		AtomicInteger reads = new AtomicInteger();
		IHTTPRequest req = (IHTTPRequest)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPRequest.class},
				(p, m, a) -> m.getName().equals("getHeader") && reads.getAndIncrement() == 0
						? "Digest username=\"user\", nonce=\"x\", uri=\"/live/a\", response=\"00000000000000000000000000000000\"" : null);
		int[] code = {0};
		IHTTPResponse res = (IHTTPResponse)Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IHTTPResponse.class},
				(p, m, a) -> {
					if (m.getName().equals("setResponseCode"))
						code[0] = (Integer)a[0];
					return null;
				});

		assertFalse(digest.authenticateHTTPProvider(vhost, req, res));
		assertEquals(401, code[0]);
	}
}
