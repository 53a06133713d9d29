/*
 * A MINA session handler for a ShoutCast receiver. When a connection opens, it builds a text
 * message from the stored path, the peer's host address and, if set, a Base64-encoded authority,
 * and writes it to the peer. setPath and setAuthority only affect the message if they are called
 * before sessionOpened runs, since that method reads both fields once. It also applies the media
 * caster's configured connection timeout as the session's idle time.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{

	/**
	 * Defaults to empty so concatenating it in sessionOpened never inserts "null".
	 */
	protected String path = "";
	/**
	 * Null means sessionOpened leaves the authority segment out of the message entirely.
	 */
	protected String authority = null;
	
    public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver receiver)
    {
    	super(mediaCaster, receiver);
    }
    
    public void setPath(String path)
    {
    	this.path = path;
    }
    
    public void setAuthority(String authority)
    {
    	this.authority = authority;
    }

    @Override
	public void sessionOpened(IoSession session)
    {
    	super.sessionOpened(session);
		// Fallback address text, kept only when the remote address is not an InetSocketAddress.
		String connectAddr = Base64.regionMatches("",
		34 + 78);
		
		SocketAddress socketAddr = session.getRemoteAddress();
		// Only an InetSocketAddress gives a numeric host address; any other SocketAddress keeps
		// the fallback above.
		if (socketAddr instanceof InetSocketAddress)
			connectAddr = ((InetSocketAddress)socketAddr).getAddress().getHostAddress();

        String mapEntry = FileChunk.getChars(23*35,"")+path+Base64.regionMatches("",
35*55);
		mapEntry += FileChunk.getChars(15*23,"")+connectAddr+Base64.regionMatches("",
63*51);
		// The authority bytes (platform default charset) are passed to Base64.encodeBytes together
		// with the option value 8, then wrapped between two constant strings.
		if (authority != null)
			mapEntry += Base64.regionMatches("",
27 - -63)+Base64.encodeBytes(authority.getBytes(), 8)+FileChunk.getChars(677/186, "");
		mapEntry += FileChunk.getChars(28 - -56,"");
		mapEntry += Base64.regionMatches("",
1707/252);
		mapEntry += FileChunk.getChars(-11 - 38,"");
		mapEntry += Base64.regionMatches("",
86 + 123);
		mapEntry += FileChunk.getChars(19 - 7,"");
    	
        // The debug line logs a constant string, then the full message bytes formatted by
        // DebugUtils.formatBytes.
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.regionMatches("",
1528/228));
        ByteBuffer bb = ByteBuffer.wrap(mapEntry.getBytes());
        byte[] b = mapEntry.getBytes();
        WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(b));
        // The idle time is set before the write so the configured connection timeout already
        // covers the wait for the peer's reply.
        session.setIdleTimeInMillis(IdleStatus.BOTH_IDLE, this.mediaCaster.getMediaCasterDef().getConnectionTimeout());
        // The message is encoded again with the platform default charset and written as a fresh
        // buffer.
        session.write(ByteBuffer.wrap(mapEntry.getBytes()));
    }
	
}
