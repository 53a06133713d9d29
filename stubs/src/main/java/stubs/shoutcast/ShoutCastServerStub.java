// Stand-in for a remote Shoutcast/Icecast source the MediaCaster pulls (mediacaster/shoutcast ShoutCastReceiver):
// a small server on 127.0.0.1 that takes the request ShoutCastSessionHandler writes and answers as a Shoutcast
// server does (ICY status line and headers, then an MP3 stream with an ICY metadata block every metaInt bytes).
package stubs.shoutcast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class ShoutCastServerStub implements Runnable
{
	private final ServerSocket server;
	private final String title;
	private final int metaInt;
	private final int frameCount;

	public ShoutCastServerStub(String title, int metaInt, int frameCount) throws IOException
	{
		this.server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		this.title = title;
		this.metaInt = metaInt;
		this.frameCount = frameCount;
		Thread t = new Thread(this, "ShoutCastServerStub");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void close() throws IOException
	{
		server.close();
	}

	// MPEG-1 Layer III, 128 kbit/s, 44.1 kHz, stereo: 417 byte frames; the payload counts the frame
	public static byte[] mp3Frame(int n)
	{
		byte[] f = new byte[417];
		f[0] = (byte)0xFF; f[1] = (byte)0xFB; f[2] = (byte)0x90; f[3] = 0x00;
		f[4] = (byte)n;
		return f;
	}

	public void run()
	{
		while (!server.isClosed())
		{
			try (Socket s = server.accept())
			{
				s.setSoTimeout(300);
				readRequest(s.getInputStream());
				OutputStream out = s.getOutputStream();
				// The stub always inserts metadata blocks, whatever the request asked, unlike a
				// Shoutcast server, which inserts them only when the client sends Icy-MetaData: 1.
				out.write(("ICY 200 OK\r\nicy-name:stub\r\ncontent-type:audio/mpeg\r\nicy-metaint:" + metaInt + "\r\n\r\n").getBytes("ISO-8859-1"));
				ByteArrayOutputStream audio = new ByteArrayOutputStream();
				for (int i = 0; i < frameCount; i++)
					audio.write(mp3Frame(i));
				byte[] a = audio.toByteArray();
				// The stream ends after frameCount frames and the socket closes, unlike a
				// Shoutcast server, which keeps sending audio until the listener disconnects.
				for (int pos = 0; pos < a.length; pos += metaInt)
				{
					out.write(a, pos, Math.min(metaInt, a.length - pos));
					if (pos + metaInt <= a.length)
						out.write(metaBlock(pos == 0 ? "StreamTitle='" + title + "';" : ""));
				}
				out.flush();
			}
			catch (IOException e)
			{
				// closed
			}
		}
	}

	// one length byte (in 16 byte units) then the text padded with zeros
	private static byte[] metaBlock(String text) throws IOException
	{
		byte[] t = text.getBytes("ISO-8859-1");
		int n = (t.length + 15) / 16;
		byte[] b = new byte[1 + n * 16];
		b[0] = (byte)n;
		System.arraycopy(t, 0, b, 1, t.length);
		return b;
	}

	// the request ends at a blank line, or when the client stops sending
	private static void readRequest(InputStream in) throws IOException
	{
		try
		{
			int c, last = 0;
			while ((c = in.read()) >= 0)
			{
				last = (last << 8) | c;
				if (last == 0x0D0A0D0A)
					break;
			}
		}
		catch (SocketTimeoutException e)
		{
			// the client sent all it will
		}
	}
}
