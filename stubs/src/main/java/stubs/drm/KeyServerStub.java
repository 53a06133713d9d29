// Stand-in for the outside DRM key servers (BuyDRM, EZDRM, Verimatrix) that the drm.module classes call: the common part of
// small local HTTP servers on 127.0.0.1 that compute each answer from the request (keys are digests of the id asked for).
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class KeyServerStub implements HttpHandler
{
	private HttpServer server = null;
	private String secret = "";

	// starts listening on 127.0.0.1:port (0 picks a free port) and returns the port
	public int start(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this);
		server.start();
		return getPort();
	}

	public void stop()
	{
		if (server != null)
			server.stop(0);
		server = null;
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	// keys differ between stub instances given different secrets
	public void setSecret(String secret)
	{
		this.secret = secret;
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			answer(exchange);
		}
		catch (Exception e)
		{
			reply(exchange, 500, new byte[0], null);
		}
		finally
		{
			exchange.close();
		}
	}

	protected abstract void answer(HttpExchange exchange) throws Exception;

	// 16 bytes derived from the secret, a label and the id
	public byte[] digest(String label, String id) throws Exception
	{
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((secret + "|" + label + "|" + id).getBytes("UTF-8"));
		byte[] ret = new byte[16];
		System.arraycopy(hash, 0, ret, 0, 16);
		return ret;
	}

	// PlayReady key checksum: the first 8 bytes of the key id encrypted (AES-ECB) with the content key
	public static byte[] playReadyChecksum(byte[] keyId, byte[] contentKey) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(contentKey, "AES"));
		byte[] enc = cipher.doFinal(keyId);
		byte[] ret = new byte[8];
		System.arraycopy(enc, 0, ret, 0, 8);
		return ret;
	}

	public static String toHex(byte[] data)
	{
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02X", b & 0xFF));
		return sb.toString();
	}

	protected static String readBody(HttpExchange exchange) throws IOException
	{
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) > 0)
			out.write(buf, 0, len);
		return out.toString("UTF-8");
	}

	protected static void reply(HttpExchange exchange, int code, byte[] body, String contentType) throws IOException
	{
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		if (body.length > 0)
		{
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}
}
