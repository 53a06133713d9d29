// Stand-in for the javazoom (JLayer) MP3 decoder API the MP3 readers call: own MPEG audio frame-header parsing, not JLayer.
package javazoom.jl.decoder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;

// Reads MPEG audio frames from a random access reader (any object with read(byte[],int,int), seek(long),
// getFilePointer() and length(), such as the server's readers, even when also an InputStream) or from an InputStream (which cannot rewind). Reads exactly the bytes
// of each frame, so the reader's file pointer stays at the next frame. A leading ID3v2 tag is skipped.
public class Bitstream
{
	public int framesize = 0;			// size of the last frame read, without its 4 header bytes
	public byte[] frame_bytes = new byte[1732];	// the last frame, after its header

	private Object source;
	private Method read, seek, pointer, length;
	private final Header header = new Header();
	private final byte[] sync = new byte[4];
	private int headerPos = 0;

	/**
	 * Takes any object, where JLayer's Bitstream constructor takes only an InputStream; any
	 * failure during setup comes out as IllegalArgumentException.
	 */
	public Bitstream(Object source)
	{
		this.source = source;
		try
		{
			if (source instanceof InputStream && !seekable(source))
			{
				if (!((InputStream)source).markSupported())
					this.source = new java.io.BufferedInputStream((InputStream)source);
				((InputStream)this.source).mark(16);
			}
			else
			{
				read = method("read", byte[].class, int.class, int.class);
				seek = method("seek", long.class);
				pointer = method("getFilePointer");
				length = method("length");
			}
			byte[] id3 = new byte[10];
			if (readFully(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
				headerPos = 10 + (((id3[6] & 0x7f) << 21) | ((id3[7] & 0x7f) << 14) | ((id3[8] & 0x7f) << 7) | (id3[9] & 0x7f)) + ((id3[5] & 0x10) != 0 ? 10 : 0);
			if (seek == null)
			{
				((InputStream)this.source).reset();
				((InputStream)this.source).skip(headerPos);
			}
			else
				seek(headerPos);
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean seekable(Object o)
	{
		try
		{
			o.getClass().getMethod("seek", long.class);
			return true;
		}
		catch (NoSuchMethodException e)
		{
			return false;
		}
	}

	private Method method(String name, Class<?>... types) throws NoSuchMethodException
	{
		Method m = source.getClass().getMethod(name, types);
		try
		{
			m.setAccessible(true);
		}
		catch (RuntimeException e)
		{
		}
		return m;
	}

	private Object call(Method m, Object... args) throws IOException
	{
		try
		{
			return m.invoke(source, args);
		}
		catch (Exception e)
		{
			throw new IOException(e.getCause() != null ? e.getCause() : e);
		}
	}

	private int readFully(byte[] b, int off, int len) throws IOException
	{
		int done = 0;
		while (done < len)
		{
			int n = read == null ? ((InputStream)source).read(b, off + done, len - done) : (Integer)call(read, b, off + done, len - done);
			if (n <= 0)
				break;
			done += n;
		}
		return done;
	}

	// (an InputStream source cannot seek)
	private void seek(long pos) throws IOException
	{
		if (seek != null)
			call(seek, pos);
	}

	// the next frame (its body in frame_bytes) or null at the end of the stream
	public Header readFrame() throws IOException
	{
		if (readFully(sync, 0, 4) < 4)
			return null;
		int h;
		while ((h = MP3BufferedDecoder.syncHeader((byte)0, sync, null)) == 0)
		{
			System.arraycopy(sync, 1, sync, 0, 3);
			if (readFully(sync, 3, 1) < 1)
				return null;
		}
		MP3BufferedDecoder.decodeHeader(h, 0, header.hd);
		framesize = MP3BufferedDecoder.calculateFrameSize(header.hd);
		if (framesize < 0)
			framesize = 0;
		if (frame_bytes.length < framesize)
			frame_bytes = new byte[framesize];
		int got = readFully(frame_bytes, 0, framesize);
		if (got < framesize)
			return null;
		header.readVbr(frame_bytes, framesize);
		return header;
	}

	/**
	 * Does nothing here, so framesize keeps the last frame's size; JLayer's closeFrame resets its
	 * frame state.
	 */
	public void closeFrame()
	{
	}

	// back to the first frame
	public void rewind()
	{
		try
		{
			seek(headerPos);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	// bytes before the first frame (ID3v2 tag)
	public int header_pos()
	{
		return headerPos;
	}

	// bytes of the ID3v1 tag at the end (128 or 0)
	public int tail_size() throws IOException
	{
		if (length == null)
			return 0;
		long len = ((Number)call(length)).longValue();
		if (len < 128)
			return 0;
		long pos = ((Number)call(pointer)).longValue();
		byte[] tag = new byte[3];
		seek(len - 128);
		int n = readFully(tag, 0, 3);
		seek(pos);
		return n == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G' ? 128 : 0;
	}

	/**
	 * Leaves the source open, unlike JLayer's close, which closes its input stream.
	 */
	public void close() throws IOException
	{
	}
}
