package com.lanteza.wms.module;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.server.ServerTestSupport;

/**
 * MediaWriterFileMover: when a media writer finishes a file, the module copies it to the destination set in the
 * application's properties. The loader can't register the module's onAppStart (the special function names are
 * hidden ""), so the test calls onAppStart as that dispatch would, then the writer's notify path. The module reads
 * every setting under the key "" (as hidden), so one value is the destination path and, since the path check
 * indexOf("") always matches, it is taken as the whole file path.
 */
public class MediaWriterFileMoverTest
{
	File home;
	IApplicationInstance appInstance;
	ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
	MediaStreamLive stream = new MediaStreamLive();

	// app/inst of a new vhost, with the module started on it, its destination dest, and the stream cam1
	private void start(String vhostName, File dest) throws Exception
	{
		Server server = new Server();
		VHost vhost = new VHost(vhostName);
		home = dest.getParentFile().getParentFile();
		new File(home, "app").mkdirs();
		vhost.init(home.getPath() + File.separator);
		server.onNewVHost(vhost);
		ServerTestSupport.license();	// a licensed server: instance creation reads its licence mask
		appInstance = vhost.getApplication("app").getAppInstance("inst");

		appInstance.getProperties().put("", dest.getPath());	// the application property under the module's (hidden) key
		mover.onAppStart(appInstance);

		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName("cam1");
	}

	@Test
	public void writtenFileIsCopiedToDestination() throws Exception
	{
		File dest = new File(Files.createTempDirectory("filemoverhome").toFile(), "moved" + File.separator + "cam1.mp4");
		start("filemover", dest);
		File recorded = new File(home, "cam1.mp4");
		byte[] data = {0, 0, 0, 8, 'f', 't', 'y', 'p', 1, 2, 3};
		Files.write(recorded.toPath(), data);
		dest.getParentFile().mkdirs();
		Files.write(dest.toPath(), new byte[]{9});	// an older file there is replaced: the versioning setting reads "false" from the path value

		appInstance.notifyMediaWriterOnWriteComplete(stream, recorded);	// what MediaWriterH264 calls when it closes the file

		assertArrayEquals(data, Files.readAllBytes(dest.toPath()));
		assertTrue(recorded.exists());	// the source is kept: the delete setting reads "false" from the path value
	}

	// with source deletion on, a copy that fails (an older destination that can't be removed: a folder holding a
	// file) keeps the source recording
	@Test
	public void failedCopyKeepsSource() throws Exception
	{
		File dest = new File(Files.createTempDirectory("filemoverhome").toFile(), "moved" + File.separator + "cam1.mp4");
		start("filemover2", dest);
		mover.deleteSource = true;	// its (hidden) setting reads "false" from the path value
		File recorded = new File(home, "cam1.mp4");
		Files.write(recorded.toPath(), new byte[]{0, 0, 0, 8, 'f', 't', 'y', 'p'});
		new File(dest, "old").mkdirs();

		appInstance.notifyMediaWriterOnWriteComplete(stream, recorded);

		assertTrue(recorded.exists());
	}
}
