/*
 * Adds alias lookups that also receive the requester. A play alias can depend on the client, the
 * HTTP streamer session, the RTP session or the live stream packetizer, and a stream alias can
 * depend on the media caster. The two-argument forms of the base interface must still be
 * implemented.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public interface IMediaStreamNameAliasProvider2 extends IMediaStreamNameAliasProvider
{
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IClient client);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, IHTTPStreamerSession httpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, RTPSession rtpSession);
	public String resolvePlayAlias(IApplicationInstance appInstance, String name, ILiveStreamPacketizer liveStreamPacketizer);
	public String resolveStreamAlias(IApplicationInstance appInstance, String name, IMediaCaster mediaCaster);
}
