// Stand-in for the outside EZDRM key server that ModuleDRMEZDRM (EZDRMUtils.keyRequest) calls.
// GET with the account in a Basic authorization header; the answer is a properties text: keyId (hex), contentKey and
// keyChecksum (Base64) and licenseURL, the key being a digest of the user name. No account: 401.
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;

public class EZDRMKeyServerStub extends KeyServerStub
{
	protected void answer(HttpExchange exchange) throws Exception
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String user = null;
		if (auth != null && auth.startsWith("Basic "))
		{
			String account = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
			int idx = account.indexOf(':');
			// Only the user name is used and the password is never checked, unlike the real EZDRM
			// server, which refuses a wrong account.
			user = idx > 0 ? account.substring(0, idx) : null;
		}
		if (user == null)
		{
			reply(exchange, 401, new byte[0], null);
			return;
		}

		byte[] keyId = digest("kid", user);
		byte[] contentKey = digest("key", user);
		String text = "keyId=" + toHex(keyId) + "\n"
			+ "contentKey=" + Base64.getEncoder().encodeToString(contentKey) + "\n"
			+ "keyChecksum=" + Base64.getEncoder().encodeToString(playReadyChecksum(keyId, contentKey)) + "\n"
			+ "licenseURL=" + getBaseUrl() + "/license\n";
		reply(exchange, 200, text.getBytes("UTF-8"), "text/plain");
	}
}
