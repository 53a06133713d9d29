// Stand-in for the outside BuyDRM key server that ModuleDRMBuyDRM (BuyDRMUtils.keyRequestFast, pingServer) calls.
// GET: a ping, answered 200. POST: a key request whose body carries the key id, content id and media id asked for as
// <KeyID>, <ContentID> and <MediaID> elements. The answer is an XML document whose values are CDATA sections:
// <KeyID> (hex, the one asked for when it is a 16-byte hex id, else a digest of the media id), <ContentKey> (Base64,
// a digest of media id and key id), <KeyChecksum> (Base64 PlayReady checksum), <LicenseURL>, <WRMDSID>,
// <CID> and <DRMTYPE>. A request without a media id gets an <ErrorCode> and <ErrorMessage>.
package stubs.drm;

import com.sun.net.httpserver.HttpExchange;

import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMKeyServerStub extends KeyServerStub
{
	private static String element(String xml, String name)
	{
		Matcher m = Pattern.compile("<" + name + ">\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).trim() : null;
	}

	private static String cdata(String name, String value)
	{
		return "<" + name + "><![CDATA[" + value + "]]></" + name + ">";
	}

	protected void answer(HttpExchange exchange) throws Exception
	{
		if (!exchange.getRequestMethod().equalsIgnoreCase("POST"))
		{
			reply(exchange, 200, new byte[0], null);
			return;
		}

		String body = readBody(exchange);
		String mediaId = element(body, "MediaID");
		StringBuilder xml = new StringBuilder("<EncryptionInfoResponse>");
		if (mediaId == null || mediaId.length() == 0)
		{
			xml.append(cdata("ErrorCode", "1")).append(cdata("ErrorMessage", "no media id"));
		}
		else
		{
			String keyIdHex = element(body, "KeyID");
			if (keyIdHex != null)
				keyIdHex = keyIdHex.replace("-", "").toUpperCase();
			if (keyIdHex == null || !keyIdHex.matches("[0-9A-F]{32}"))
				keyIdHex = toHex(digest("kid", mediaId));
			byte[] keyId = new byte[16];
			for (int i = 0; i < 16; i++)
				keyId[i] = (byte)Integer.parseInt(keyIdHex.substring(i * 2, i * 2 + 2), 16);
			byte[] contentKey = digest("key", mediaId + "|" + keyIdHex);
			String contentId = element(body, "ContentID");

			xml.append(cdata("KeyID", keyIdHex));
			xml.append(cdata("ContentKey", Base64.getEncoder().encodeToString(contentKey)));
			xml.append(cdata("KeyChecksum", Base64.getEncoder().encodeToString(playReadyChecksum(keyId, contentKey))));
			xml.append(cdata("LicenseURL", getBaseUrl() + "/license"));
			xml.append(cdata("WRMDSID", mediaId));
			xml.append(cdata("CID", contentId == null ? keyIdHex : contentId));
			xml.append(cdata("DRMTYPE", "smooth"));
		}
		xml.append("</EncryptionInfoResponse>");
		reply(exchange, 200, xml.toString().getBytes("UTF-8"), "text/xml");
	}
}
