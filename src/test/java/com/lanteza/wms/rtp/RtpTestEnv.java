/*
 * Builds the shared setup for the RTP tests: a server with one vhost rooted in a fresh temporary
 * directory, a "live" stream type, and the instance inst of application app. rtpStream then
 * creates an RTP stream on a new session bound to that vhost and instance. Tests must clear
 * MediaStreamBase.sinfo afterwards because the constructor fills it.
 */
package com.lanteza.wms.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;

// What the config loaders would have built for the RTP tests (their XPaths are hidden): a licensed server, a vhost on a
// temp home with its application folder and the "live" stream type, the application instance app/inst, and the RTP
// session and stream that RTSPCore builds for a request.
class RtpTestEnv
{
	final VHost vhost;
	final IApplicationInstance appInstance;

	RtpTestEnv(String vhostName) throws Exception
	{
		// Fills the static map before any stream is created. The tests' tearDown clears it.
		for (String key : new String[]{"", "q5", "4u"})	// the licence entries the stream licence path reads, as a licensed server holds them
			MediaStreamBase.sinfo.put(key, BigInteger.valueOf(12345));
		Server server = new Server();
		vhost = new VHost(vhostName);
		// Each env gets its own temporary home, and the app folder there is what lets
		// getApplication("app") resolve.
		File home = Files.createTempDirectory(vhostName).toFile();
		new File(home, "app").mkdirs();
		// The home path is passed with a trailing separator.
		vhost.init(home.getPath() + File.separator);
		// Registers the vhost with the server before applications are looked up.
		server.onNewVHost(vhost);
		// Maps the "live" stream type to the live stream class and its play class.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		appInstance = vhost.getApplication("app").getAppInstance("inst");
	}

	// a stream of a new session, in mode RTPStream.MODE_PLAY or MODE_PUBLISH (publishing into a "live" stream of app/inst)
	RTPStream rtpStream(String streamName, int mode)
	{
		RTPSession session = new RTPSession("1");
		session.setVHost(vhost);
		session.setAppInstance(appInstance);
		RTPStream rtpStream = new RTPStream(vhost.getRTPContext(), streamName);
		rtpStream.setSession(session);
		rtpStream.setMode(mode);
		// Only publish mode needs the target application, instance, stream type and name; play
		// mode is fed from an existing stream.
		if (mode == RTPStream.MODE_PUBLISH)
		{
			rtpStream.setAppName("app");
			rtpStream.setAppInstanceName("inst");
			rtpStream.setStreamType("live");
			rtpStream.setStreamName(streamName);
		}
		return rtpStream;
	}
}
