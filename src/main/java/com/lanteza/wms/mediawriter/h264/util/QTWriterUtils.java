/*
 * Builds the atom tree of a QuickTime-style movie in a RandomAccessFile. For append mode, it also
 * reads an existing file's movie atom back so new samples can continue its media data. Each atom
 * is written the same way: startAtom reserves an 8-byte header, the payload is written, and
 * stopAtom back-patches size and type. Container atoms keep their reserved position on a stack in
 * QTWriterContext between a writeStart and a writeStop call, so those calls must nest. The
 * loadForAppend methods copy the old movie atom into a temp file and register its tables as blocks
 * in two phases; the table writers then merge those blocks with new ones.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * Every method is static and takes the file and writer context as arguments, so state between
 * calls lives only in QTWriterContext and its tracks. The void writers catch every exception, log
 * it with the output path and return normally. The parse methods and flush methods return a
 * boolean instead.
 */
public class QTWriterUtils
{

    /**
     * Phase value passed to the loadForAppendParse methods while loadForAppend reads the copied
     * movie atom. Only branches guarded by it run then: movie and media headers, handler type,
     * track header size, sample descriptions, the time-to-sample and sample-to-chunk tables, and
     * the creation of track contexts.
     */
    public static final int PARSETEMP_OPEN = 0;
    /**
     * Phase value used by flushForAppend after new samples are written. It runs the branches that
     * register the old sync-sample, sample-size, composition-offset and chunk-offset tables with
     * the STSS, STSZ, CTTS and STCO writers, just before those tables are merged with new data.
     */
    public static final int PARSETEMP_CLOSE = 1;

    /**
     * Buffer size for copying the old movie atom into the temp file, 49,152 bytes per read; a
     * 100,000-byte atom is copied as 49,152 + 49,152 + 1,696 bytes.
     */
    public static final int MOOVCOPYBUFFERSIZE = 48 * 1024;

    /**
     * Finishes an atom opened by startAtom. atomSizeStart is the position startAtom returned, just
     * past the 8 reserved bytes, and the file pointer must sit at the end of the payload. On
     * return the pointer is back at that end, so the next atom can follow directly. Nested atoms
     * must be closed innermost first, because each size is measured from its own start to the
     * current pointer.
     */
    public static void stopAtom(RandomAccessFile fd, QTWriterContext writerCtx, String atomType, long atomSizeStart)
    {

        try
        {
            // Payload length only; the reserved header lies before atomSizeStart. Example:
            // startAtom called at position 100 returns 108, 20 payload bytes move the pointer to
            // 128, so atomLen is 20.
            long atomLen = fd.getFilePointer() - atomSizeStart;

            // Header bytes are assembled in the context's shared scratch array, so it must hold at
            // least 16 bytes and its contents are overwritten on every call.
            byte intData[] = writerCtx.getWorkBuffer();

            // if 64 bit atom
            if (atomLen + 8 > 4294967295L)
            {
                // A total above 4,294,967,295 cannot fit the 32-bit size field, so a 16-byte
                // header is needed and the extra 8 bytes come from whatever lies directly before
                // the reserved slot. This seek lands at atomSizeStart - 12, the type field of
                // those preceding 8 bytes.
                fd.seek(fd.getFilePointer() - atomLen - 16 + 4);

                byte atomTypeBuf[] = new byte[4];
                fd.read(atomTypeBuf, 0, 4);
                String atomTypeStr = FileChunk.getChars(-15 - 1, "");
                try
                {
                    // If decoding with the charset name from FileChunk.getChars throws, the
                    // fallback value assigned above stays in place and the type comparison below
                    // decides with it.
                    atomTypeStr = new String(atomTypeBuf, FileChunk.getChars(59 * 53, ""));
                }
                catch (Exception ex)
                {
                }

                // The read left the pointer at atomSizeStart - 8; stepping back 8 more reaches
                // atomSizeStart - 16, where the 16-byte header must start.
                fd.seek(fd.getFilePointer() - 8);


                // Only a preceding atom of one of the two accepted types may be overwritten.
                // writeNewFileHeader places the empty atom from writeAtomWIDE directly before the
                // mdat slot, which is the slot this path takes over when its type matches.
                if (atomTypeStr.equals(Base64.regionMatches("", 24 - 10)) || atomTypeStr.equals(Base64.regionMatches("", -26 - 61)))
                {
                    // The new header is size 1, the type, then a 64-bit size at bytes 8-15 that
                    // counts the whole 16-byte header: a 5,000,000,000-byte payload is recorded as
                    // 5,000,000,016.
                    BufferUtils.intToByteArray(1, intData, 0, 4);
                    System.arraycopy(atomType.getBytes(), 0, intData, 4, 4);
                    BufferUtils.longToByteArray(atomLen + 16, intData, 8, 8);

                    fd.write(intData, 0, 16);

                    // The 16 bytes were written from atomSizeStart - 16, so skipping atomLen lands
                    // exactly on the payload end again.
                    fd.seek(fd.getFilePointer() + atomLen);
                }
                else
                {
                    // The reserved header is left as written by startAtom; only the pointer is
                    // moved back to the payload end before the warning naming the output path and
                    // the type found.
                    fd.seek(fd.getFilePointer() + atomLen + 16);
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 24 + 32) + writerCtx.getOutPath() + FileChunk.getChars(-36 - 58, "") + atomTypeStr);
                }
            }
            else
            {
                // Usual path: go back to atomSizeStart - 8 and fill the reserved slot. With the
                // example above: seek to 128 - 20 - 8 = 100, write size 28 and the type, then skip
                // 20 to land on 128.
                fd.seek(fd.getFilePointer() - atomLen - 8);

                BufferUtils.intToByteArray((int) (atomLen + 8), intData, 0, 4);
                // Only the first four bytes of atomType.getBytes() are copied, so atomType must
                // encode to at least four bytes; a shorter one throws and is logged by the catch
                // below.
                System.arraycopy(atomType.getBytes(), 0, intData, 4, 4);

                fd.write(intData, 0, 8);

                fd.seek(fd.getFilePointer() + atomLen);
            }
        }
        catch (Exception e)
        {

            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 73 + 63) + writerCtx.getOutPath() + Base64.regionMatches("", 21 + 6) + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Reserves an 8-byte header by writing a zero long and returns the position right after it.
     * Callers pass that value to stopAtom or push it on the context stack. If the write throws,
     * the error is logged and 0 is returned.
     */
    public static long startAtom(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        long atomLenPos = 0;
        try
        {
            fd.writeLong(0);
            // Read after the write, so the returned value already points past the reserved bytes;
            // stopAtom relies on this to find the slot 8 bytes earlier.
            atomLenPos = fd.getFilePointer();
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 691 / 203) + writerCtx.getOutPath() + FileChunk.getChars(-13 - 27, "") + e.toString());
            e.printStackTrace();
        }

        return atomLenPos;
    }

    /**
     * Writes the file-type atom: the major brand's bytes, its version as a 4-byte integer and each
     * compatible brand in array order, then closes it with stopAtom. With four-character brands
     * and two compatible brands the atom is 8 + 4 + 4 + 8 = 24 bytes.
     */
    public static void writeAtomFTYP(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(writerCtx.getMajorBrand().getBytes());

            fd.write(BufferUtils.intToByteArray(writerCtx.getMajorBrandVersion()));

            String[] brands = writerCtx.getCompatibleBrands();
            for (int i = 0; i < brands.length; i++)
            {
                fd.write(brands[i].getBytes());
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 116 - 87), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(111 - 95, "") + writerCtx.getOutPath() + FileChunk.getChars(-19 - 3, "") + e.toString());
        }
    }

    /**
     * Writes an atom with an empty payload, 8 bytes in all. Placed by writeNewFileHeader directly
     * before the mdat slot, it gives stopAtom room to grow the media atom's header to 16 bytes
     * when the data outgrows 32 bits.
     */
    public static void writeAtomWIDE(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            stopAtom(fd, writerCtx, FileChunk.getChars(105 + 9, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 50 - -48) + writerCtx.getOutPath() + FileChunk.getChars(115 + 121, "") + e.toString());
        }
    }

    /**
     * Opens the media data atom and leaves it open. Its start is pushed on the context stack for
     * writeStopMDAT, and the position where sample data begins is stored as the mdat location.
     */
    public static void writeStartMDAT(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
            writerCtx.setMdatLocation(fd.getFilePointer());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1289 / 231, "") + writerCtx.getOutPath() + Base64.regionMatches("", 1046 / 186) + e.toString());
        }
    }

    /**
     * In append mode, rewrites the size of the media data atom found in the existing file so it
     * spans everything up to the current pointer, then puts the pointer back. With no stored atom
     * only the pointer restore runs.
     */
    public static void writeAppendMDAT(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {

            long curLoc = fd.getFilePointer();

            QTAtom mdatAtom = writerCtx.getMdatAppendAtom();
            if (mdatAtom != null)
            {

                // The stored offset is the header start, so this length includes the header.
                // Example: header at 40 and pointer at 1,000,040 give atomLen 1,000,000.
                long atomLen = curLoc - mdatAtom.getOffset();

                // a 64 bit atom
                if (mdatAtom.getHeaderSize() > 8)
                {

                    // The old header already has the 16-byte form, so only its 64-bit size at
                    // offset + 8 is replaced.
                    fd.seek(mdatAtom.getOffset() + 8);

                    byte[] atomLenBytes = new byte[8];
                    BufferUtils.longToByteArray(atomLen, atomLenBytes, 0, 8);

                    fd.write(atomLenBytes);

                }
                else if (atomLen > 4294967295L)
                {

                    // A 32-bit atom that has grown past 4,294,967,295 bytes needs 8 more header
                    // bytes, taken from the 8 bytes before it. This reads their type field at
                    // offset - 4 to see whether they may be overwritten.
                    fd.seek(mdatAtom.getOffset() - 4);

                    byte atomTypeBuf[] = new byte[4];
                    fd.read(atomTypeBuf, 0, 4);

                    String atomTypeStr = FileChunk.getChars(39 * 45, "");
                    try
                    {
                        atomTypeStr = new String(atomTypeBuf, Base64.regionMatches("", 47 - 61));
                    }
                    catch (Exception ex)
                    {
                    }

                    byte[] atomLenBytes = new byte[16];
                    // After the read the pointer is at the atom's offset; 8 back is where the
                    // 16-byte header will start.
                    fd.seek(fd.getFilePointer() - 8);

                    if (atomTypeStr.equals(FileChunk.getChars(307 / 97, "")) || atomTypeStr.equals(FileChunk.getChars(791 / 163, "")))
                    {
                        // int atom size 1
                        BufferUtils.intToByteArray(1, atomLenBytes, 0, 4);

                        // move the mdat atom header to the left by 8 bytes
                        System.arraycopy(Base64.regionMatches("", 8 + 59).getBytes(), 0, atomLenBytes, 4, 4);

                        // set the actual atom size to the long size field
                        BufferUtils.longToByteArray(atomLen + 8, atomLenBytes, 8, 8);

                        // The header now begins 8 bytes earlier, hence atomLen + 8: a span of
                        // 5,000,000,000 bytes from the old offset is recorded as 5,000,000,008.
                        fd.write(atomLenBytes, 0, 16);

                    }
                    else
                    {
                        // An unaccepted preceding type leaves the 32-bit size untouched; the
                        // condition is only logged as a warning with the type found.
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 42 - -27) + writerCtx.getOutPath() + Base64.regionMatches("", 62 + 118) + atomTypeStr);
                    }
                }
                else
                {
                    // Usual path: the 4-byte size field at the atom's start gets atomLen, which
                    // fits 32 bits here.
                    fd.seek(mdatAtom.getOffset());
                    byte[] atomLenBytes = new byte[4];
                    BufferUtils.longToByteArray(atomLen, atomLenBytes, 0, 4);
                    fd.write(atomLenBytes);
                }
            }

            // Restores the position so writing continues at the end of the media data instead of
            // inside a header.
            fd.seek(curLoc);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(1200 / 244, "") + writerCtx.getOutPath() + Base64.regionMatches("", -26 - 9) + e.toString());
        }

    }

    /**
     * Closes the media data atom with the position popped from the context stack, so it must pair
     * with writeStartMDAT with nothing else left pushed in between.
     */
    public static void writeStopMDAT(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            stopAtom(fd, writerCtx, FileChunk.getChars(-60 - -15, ""), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(3 + 47, "") + writerCtx.getOutPath() + Base64.regionMatches("", 37 * 53) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens the movie atom by pushing its start; every track container opened after this must be
     * closed before writeStopMOOV pops it.
     */
    public static void writeStartMOOV(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 27 * 43) + writerCtx.getOutPath() + Base64.regionMatches("", 464 / 78) + e.toString());
        }
    }

    /**
     * Pops the movie atom's start and back-patches its size, which then covers its header and all
     * track atoms written since writeStartMOOV.
     */
    public static void writeStopMOOV(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            stopAtom(fd, writerCtx, Base64.regionMatches("", 396 / 87), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 19 * 47) + writerCtx.getOutPath() + Base64.regionMatches("", 33 * 55) + e.toString());
        }
    }

    /**
     * Writes the movie header from the context's time, movie timescale, duration and next track
     * ID. Version 0 stores times and duration in 4 bytes each, version 1 in 8, so the atom is 108
     * bytes in version 0 and 120 in version 1.
     */
    public static void writeAtomMVHD(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);
            long startTime = writerCtx.getTime();
            long duration = writerCtx.getDuration();

            // Version 1 is chosen only when the duration needs more than 32 bits: 4,294,967,295
            // keeps version 0, 4,294,967,296 switches to 1. updateHighestAtomVersion records it so
            // writeMOOVAtom can warn afterwards.
            int atomVersion = duration >= 0x100000000L ? 1 : 0;
            writerCtx.updateHighestAtomVersion(atomVersion);
            // RandomAccessFile.write(int) writes a single byte, so this is the one-byte version
            // field ahead of the 3 flag bytes.
            fd.write(atomVersion);

            fd.write(BufferUtils.intToByteArray(0/*Flags*/, 3));

            if (atomVersion > 0)
            {
                // The same context time is written as both creation and modification time.
                fd.write(BufferUtils.longToByteArray(startTime));
                fd.write(BufferUtils.longToByteArray(startTime));
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(startTime, 4));
                fd.write(BufferUtils.longToByteArray(startTime, 4));
            }

            // The long timescale is cast to int before being written as 4 bytes, so only its low
            // 32 bits reach the file.
            fd.write(BufferUtils.intToByteArray((int) writerCtx.getTimescale()));

            if (atomVersion > 0)
                fd.write(BufferUtils.longToByteArray(duration));
            else
                fd.write(BufferUtils.longToByteArray(duration, 4));

            // Rate 65536 is 1.0 in 16.16 fixed point; volume 256 is 1.0 in 8.8; then 2 reserved
            // bytes.
            fd.write(BufferUtils.intToByteArray(65536));

            fd.write(BufferUtils.intToByteArray(256, 2));

            fd.write(BufferUtils.intToByteArray(0, 2));



            // Two zero ints complete the 10 reserved bytes. The following nine values form the
            // identity matrix: 65536 is 1.0 in 16.16 fixed point, and 1073741824 is 1.0 in the
            // 2.30 form of the last column.
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(65536));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(65536));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(1073741824));

            // Six zero ints fill the 24 bytes between the matrix and the next track ID.
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));

            fd.write(BufferUtils.intToByteArray(writerCtx.getNextTrackId()));

            stopAtom(fd, writerCtx, FileChunk.getChars(63 * 3, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -55 - 56) + writerCtx.getOutPath() + FileChunk.getChars(485 / 130, "") + e.toString());
        }
    }

    /**
     * Opens a track atom on the context stack; everything up to writeStopTRAK, including the media
     * and sample table containers, becomes part of it.
     */
    public static void writeStartTRAK(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(49 * 35, "") + writerCtx.getOutPath() + FileChunk.getChars(450 / 119, "") + e.toString());
        }
    }

    public static void writeStopTRAK(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(fd, writerCtx, Base64.regionMatches("", -58 - -33), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -5 + 52) + writerCtx.getOutPath() + FileChunk.getChars(61 * 51, "") + e.toString());
        }
    }

    /**
     * Writes the track header. trackId is the zero-based position among written tracks and is
     * stored as trackId + 1, so IDs start at 1. The duration is converted to the movie timescale,
     * the version rule matches writeAtomMVHD, and a version-0 atom is 92 bytes.
     */
    public static void writeAtomTKHD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track, int trackId)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);
            long startTime = writerCtx.getTime();
            long duration = track.getDuration(writerCtx.getTimescale());

            int atomVersion = duration >= 0x100000000L ? 1 : 0;
            writerCtx.updateHighestAtomVersion(atomVersion);
            fd.write(atomVersion);// Version

            // Bit 0 is always set; track types 0 and 1 also get bits 1 and 2, giving flags 7,
            // while every other type keeps 1.
            int flags = 1;
            if (track.getTrackType() == 0 || track.getTrackType() == 1)
                flags |= (1 << 1) | (1 << 2);
            // Flags are three bytes, completing the 4-byte version/flags word started by the
            // single version byte.
            fd.write(BufferUtils.intToByteArray(flags, 3));

            if (atomVersion > 0)
            {
                fd.write(BufferUtils.longToByteArray(startTime));// CreationTime
                fd.write(BufferUtils.longToByteArray(startTime));// LastModfiedTime
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(startTime, 4));// CreationTime
                fd.write(BufferUtils.longToByteArray(startTime, 4));// LastModfiedTime
            }

            // Matches the trackId + 1 numbering that writeAtomSTSD also uses for the ES_ID, so
            // both name the same track.
            fd.write(BufferUtils.intToByteArray(trackId + 1));// TrackID
            fd.write(BufferUtils.intToByteArray(0));// Reseved

            if (atomVersion > 0)
            {
                fd.write(BufferUtils.longToByteArray(duration));// Duration
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(duration, 4));// Duration
            }

            // Twelve zero bytes sit between the duration and the volume; the volume written next
            // is 256, 1.0 in 8.8, for every track type.
            fd.write(BufferUtils.intToByteArray(0));// Reseved
            fd.write(BufferUtils.intToByteArray(0));// Reseved
            fd.write(BufferUtils.intToByteArray(0));// Reseved

            fd.write(BufferUtils.intToByteArray(256, 2));// Volume
            fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

            // Identity matrix with the same values as in writeAtomMVHD.
            fd.write(BufferUtils.intToByteArray(65536));

            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));

            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(65536));

            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(0));
            fd.write(BufferUtils.intToByteArray(1073741824));
            // Only track type 0 carries a size. Width and height go in 16.16 fixed point, so 1280
            // x 720 becomes 0x05000000 and 0x02D00000; other types write zeros.
            if (track.getTrackType() == 0)
            {

                int tw = track.getWidth();
                int th = track.getHeight();

                fd.write(BufferUtils.intToByteArray(tw << 16));// Width of trak
                fd.write(BufferUtils.intToByteArray(th << 16));// Height of trak
            }
            else
            {
                fd.write(BufferUtils.intToByteArray(0));// Width of trak
                fd.write(BufferUtils.intToByteArray(0));// Height of trak
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 59 - 24), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(184 / 60, "") + writerCtx.getOutPath() + FileChunk.getChars(823 / 181, "") + e.toString());
        }
    }

    /**
     * Opens the media container on the stack; its header, handler and media information atoms
     * follow before writeStopMDIA.
     */
    public static void writeStartMDIA(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 33 - 10) + writerCtx.getOutPath() + FileChunk.getChars(17 - -3, "") + e.toString());
        }
    }

    public static void writeStopMDIA(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(fd, writerCtx, FileChunk.getChars(112 - 14, ""), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 3 - 57) + writerCtx.getOutPath() + FileChunk.getChars(19 + 107, "") + e.toString());
        }
    }

    /**
     * Writes the media header with the track's own timescale and its duration in that timescale,
     * unlike writeAtomTKHD, which converts to the movie timescale. The version follows the same
     * 32-bit rule and also feeds updateHighestAtomVersion; version 0 gives a 32-byte atom.
     */
    public static void writeAtomMDHD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);
            long startTime = writerCtx.getTime();
            long duration = track.getDuration();

            int atomVersion = duration >= 0x100000000L ? 1 : 0;
            writerCtx.updateHighestAtomVersion(atomVersion);
            fd.write(atomVersion);// Version
            fd.write(BufferUtils.intToByteArray(0/*Flags*/, 3));

            if (atomVersion > 0)
            {
                fd.write(BufferUtils.longToByteArray(startTime));// CreationTime
                fd.write(BufferUtils.longToByteArray(startTime));// ModificationTime
            }
            else
            {
                fd.write(BufferUtils.longToByteArray(startTime, 4));// CreationTime
                fd.write(BufferUtils.longToByteArray(startTime, 4));// ModificationTime
            }

            // The track timescale is cast to int before the 4-byte write, just as the movie
            // timescale is in writeAtomMVHD.
            fd.write(BufferUtils.intToByteArray((int) track.getTimescale()));// TimeScale for trak

            if (atomVersion > 0)
                fd.write(BufferUtils.longToByteArray(duration));// Duration of trak
            else
                fd.write(BufferUtils.longToByteArray(duration, 4));// Duration of trak

            // The language value is the same fixed value for every track.
            fd.write(BufferUtils.intToByteArray(5575, 2));// Language

            fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

            stopAtom(fd, writerCtx, FileChunk.getChars(3 * 53, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 7 * 37) + writerCtx.getOutPath() + FileChunk.getChars(207 / 34, "") + e.toString());
        }
    }

    /**
     * Writes the handler atom: version and flags, a zero int, a 4-byte handler type chosen by
     * track type, 12 zero bytes, a name string and a closing zero byte. loadForAppendParseMDIA
     * reads the handler type back from offset 8 of this payload.
     */
    public static void writeAtomMDIAHDLR(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags
            fd.write(BufferUtils.intToByteArray(0));// Reseved

            // Track types 0 and 1 each have their own handler string; every other value, type 2
            // included, takes the default one.
            switch (track.getTrackType())
            {
                case 0:
                    fd.write(FileChunk.getChars(-53 - -9, "").getBytes());
                    break;
                case 1:
                    fd.write(FileChunk.getChars(822 / 208, "").getBytes());
                    break;
                default:
                    fd.write(FileChunk.getChars(55 * 35, "").getBytes());
                    break;
            }

            fd.write(BufferUtils.intToByteArray(0));// Reseved
            fd.write(BufferUtils.intToByteArray(0));// Reseved
            fd.write(BufferUtils.intToByteArray(0));// Reseved

            // The name string is written with its bytes only, and the zero byte that follows ends
            // it.
            fd.write(Base64.regionMatches("", 53 * 49).getBytes());

            fd.write(0);

            stopAtom(fd, writerCtx, FileChunk.getChars(39 * 21, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 23 - -14) + writerCtx.getOutPath() + Base64.regionMatches("", 484 / 116) + e.toString());
        }
    }

    public static void writeStartMINF(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(95 + 36, "") + writerCtx.getOutPath() + FileChunk.getChars(11 * 19, "") + e.toString());
        }
    }

    public static void writeStopMINF(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(fd, writerCtx, Base64.regionMatches("", 125 - 7), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 16 - 1) + writerCtx.getOutPath() + Base64.regionMatches("", 51 * 17) + e.toString());
        }
    }

    /**
     * Writes a sound media header: version, flags, a zero balance and 2 reserved bytes, an 8-byte
     * payload. writeMOOVAtom uses it for track type 1.
     */
    public static void writeAtomMINFSMHD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0); // Version
            fd.write(BufferUtils.intToByteArray(0/*Flags*/, 3));// Flags
            fd.write(BufferUtils.intToByteArray(0, 2));// Balance
            fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

            stopAtom(fd, writerCtx, Base64.regionMatches("", -30 - 46), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(47 * 33, "") + writerCtx.getOutPath() + Base64.regionMatches("", 1202 / 226) + e.toString());
        }
    }

    /**
     * Media header for track type 0: flags 1 followed by four zero 2-byte fields, a 12-byte
     * payload.
     */
    public static void writeAtomMINFVMHD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0); // Version
            fd.write(BufferUtils.intToByteArray(1/*Flags*/, 3));// Flags
            fd.write(BufferUtils.intToByteArray(0, 2));// RedColor
            fd.write(BufferUtils.intToByteArray(0, 2));// GreenColor
            fd.write(BufferUtils.intToByteArray(0, 2));// BlueColor
            fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

            stopAtom(fd, writerCtx, FileChunk.getChars(94 + 107, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 1469 / 232) + writerCtx.getOutPath() + FileChunk.getChars(1037 / 201, "") + e.toString());
        }
    }

    /**
     * Media header for track type 2, holding only version and flags, 12 bytes with its header.
     */
    public static void writeAtomMINFNMHD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0); // Version
            fd.write(BufferUtils.intToByteArray(0, 3/*Flags*/));// Flags

            stopAtom(fd, writerCtx, Base64.regionMatches("", 31 * 47), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -20 - -35) + writerCtx.getOutPath() + Base64.regionMatches("", 557 / 171) + e.toString());
        }
    }

    /**
     * Writes three nested atoms in one call: an outer container, a reference list with one entry,
     * and that entry with flag 1, which marks the media data as kept in the same file. They close
     * innermost first because each stopAtom measures from its own start: entry 12 bytes, list 8 +
     * 8 + 12 = 28, container 36.
     */
    public static void writeAtomMINFDINF(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart1 = startAtom(fd, writerCtx);
            long atomSizeStart2 = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0/*Flags*/, 3));// Flags
            fd.write(BufferUtils.intToByteArray(1));// Entry count

            long atomSizeStart3 = startAtom(fd, writerCtx);
            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(1/*Flags*/, 3));// Flags
            stopAtom(fd, writerCtx, FileChunk.getChars(944 / 188, ""), atomSizeStart3);
            // Closing the list after the entry makes its size include the 12-byte entry; reversing
            // these two calls would measure the wrong spans.
            stopAtom(fd, writerCtx, Base64.regionMatches("", 111 + 126), atomSizeStart2);
            stopAtom(fd, writerCtx, FileChunk.getChars(32 - -55, ""), atomSizeStart1);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 47 * 27) + writerCtx.getOutPath() + Base64.regionMatches("", -27 - -17) + e.toString());
        }
    }

    /**
     * Opens the sample table on the stack; writeMOOVAtom writes every table atom between this call
     * and writeStopSTBL.
     */
    public static void writeStartSTBL(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            writerCtx.pushStartLoc(startAtom(fd, writerCtx));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -14 - -19) + writerCtx.getOutPath() + Base64.regionMatches("", 55 - -42) + e.toString());
        }
    }

    public static void writeStopSTBL(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            stopAtom(fd, writerCtx, Base64.regionMatches("", -24 - 10), writerCtx.popStartLoc());
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(104 + 72, "") + writerCtx.getOutPath() + Base64.regionMatches("", 63 + 94) + e.toString());
        }
    }

    /**
     * Writes the sample description atom: a count from getCodecConfigCount, then one entry per
     * codec config, shaped by the track's sample type. trackId is the zero-based index; audio
     * entries store trackId + 1 as their ES_ID.
     */
    public static void writeAtomSTSD(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track, int trackId)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0/*Flags*/, 3));// Flags
            fd.write(BufferUtils.intToByteArray(track.getCodecConfigCount()));// Count

            int cfgCnt = 0;
            Iterator<QTWriterContextTrackCodecConfig> it = track.getCodecConfigs().iterator();
            while (it.hasNext())
            {
                QTWriterContextTrackCodecConfig codecConfig = it.next();
                // Null configs are skipped without advancing cfgCnt, so data reference indexes
                // stay consecutive over the entries actually generated.
                if (codecConfig == null)
                    continue;

                // Preformatted configs already hold a complete entry, header included, and are
                // copied as they are; like null ones they bypass the cfgCnt increment at the end
                // of the loop.
                if (codecConfig.isPreFormatted())
                {
                    fd.write(codecConfig.getBytes());
                    continue;
                }

                // Sample types 3 and 4 get one minimal entry per data type name: 6 reserved bytes
                // and the data reference index, 16 bytes each with the header.
                if (track.getSampleType() == 3 || track.getSampleType() == 4)
                {
                    for (String atomName : codecConfig.getDataTypes())
                    {
                        long atomSizeStart1 = startAtom(fd, writerCtx);

                        fd.write(BufferUtils.intToByteArray(0));// Reseved1

                        fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                        fd.write(BufferUtils.intToByteArray(cfgCnt + 1, 2));// DataRefIdx

                        stopAtom(fd, writerCtx, atomName, atomSizeStart1);
                    }
                }
                else if (track.getSampleType() == 0)
                {
                    // Sample type 0: a visual entry with the config's width and height, 72 dpi in
                    // 16.16 fixed point, one frame per sample, depth 24 and color table 0xFFFF (-1
                    // as a signed 16-bit value). A nested atom carrying the H.264 configuration
                    // bytes follows.
                    String atomName = FileChunk.getChars(121 - 61, "");

                    long atomSizeStart1 = startAtom(fd, writerCtx);

                    fd.write(BufferUtils.intToByteArray(0));// Reseved1

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    fd.write(BufferUtils.intToByteArray(cfgCnt + 1, 2));// DataRefIdx

                    fd.write(BufferUtils.intToByteArray(0, 2));// Version
                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved2

                    fd.write(BufferUtils.intToByteArray(0));// Reseved3
                    fd.write(BufferUtils.intToByteArray(0));// Reseved4
                    fd.write(BufferUtils.intToByteArray(0));// Reseved5

                    // Width and height come from the codec config, not from the track, so they can
                    // differ from the 16.16 size that writeAtomTKHD writes.
                    fd.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));// VideoWidth
                    fd.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));// VideoHeight

                    fd.write(BufferUtils.intToByteArray(72 * 65536));// XResolution

                    fd.write(BufferUtils.intToByteArray(72 * 65536));// YResolution

                    fd.write(BufferUtils.intToByteArray(0));// Reseved

                    fd.write(BufferUtils.intToByteArray(1, 2));// Frame Count

                    // The compressor name is stored as a counted string in a 32-byte field: byte 0
                    // holds the length, the characters follow, and the rest stays zero. The name
                    // must be at most 31 bytes to fit the array.
                    String compressorName = Base64.regionMatches("", 739 / 170);
                    byte []bs = new byte[32];
                    bs[0] = (byte)(compressorName.length() & 0xff);
                    System.arraycopy(compressorName.getBytes(), 0, bs, 1, compressorName.length());
                    fd.write(bs);

                    fd.write(BufferUtils.intToByteArray(24, 2));// Depth

                    fd.write(BufferUtils.intToByteArray(0xFFFF, 2));// ColorTable

                    // The configuration atom is opened and closed inside the entry, so its size is
                    // already counted when the entry itself is closed.
                    long atomSizeStart2 = startAtom(fd, writerCtx);
                    fd.write(codecConfig.getH264CodecConfig());
                    stopAtom(fd, writerCtx, Base64.regionMatches("", -17 - 58), atomSizeStart2);

                    stopAtom(fd, writerCtx, atomName, atomSizeStart1);

                }
                else if (track.getSampleType() == 1)
                {
                    // Sample type 1: an audio entry followed by a nested atom holding 4 zero bytes
                    // and a descriptor chain built from the AAC configuration and the track's
                    // buffer size and bit rates.
                    String atomName = FileChunk.getChars(42 - 49, "");

                    long atomSizeStart1 = startAtom(fd, writerCtx);

                    fd.write(BufferUtils.intToByteArray(0));// Reseved1

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    fd.write(BufferUtils.intToByteArray(cfgCnt + 1, 2));// DataRefIdx

                    // sound header
                    fd.write(BufferUtils.intToByteArray(0, 2));// Version
                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved2

                    fd.write(BufferUtils.intToByteArray(0));// Reseved3

                    // Channel count and sample rate come from the codec config, while the sample
                    // size is fixed at 16.
                    fd.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));// AudioChannelCount

                    fd.write(BufferUtils.intToByteArray(16, 2));// SampleSize

                    fd.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));// AudioSampleRate

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    // The timescale as 2 bytes plus the 2 zero bytes after it reads as a 16.16
                    // value equal to the timescale: 44100 is written as 0xAC440000.
                    fd.write(BufferUtils.intToByteArray((int) track.getTimescale(), 2)); // TimeScale

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    long atomSizeStart2 = startAtom(fd, writerCtx);

                    fd.write(BufferUtils.intToByteArray(0));// resevd

                    byte[] audioCodecConfigData = codecConfig.getAACCodecConfig();

                    // Bytes added by the decoder-specific descriptor, tag and length included; 0
                    // when no AAC config is present, in which case that descriptor is left out.
                    int tagAudSpecificConfigCnt = audioCodecConfigData != null ? getDescriptorSize(audioCodecConfigData.length) : 0;

                    // The ES descriptor (tag 0x03) holds 3 bytes of its own (2-byte ID, one flag
                    // byte), the decoder config descriptor and a one-byte SL config descriptor.
                    // For a 2-byte AAC config: payload 13 + 4 = 17, getDescriptorSize(17) = 19,
                    // getDescriptorSize(1) = 3, so the ES length is 3 + 19 + 3 = 25.
                    writeDescriptorHeader(fd, 0x03, 3 + getDescriptorSize(13 + tagAudSpecificConfigCnt) + getDescriptorSize(1));
                    fd.write(BufferUtils.intToByteArray(trackId + 1, 2));// track_ID
                    fd.write(0); //streamdependence,uRLFlag,streamPrio

                    // Decoder config (tag 0x04): 13 fixed bytes (object type, stream type, 3-byte
                    // buffer size, 4-byte maximum and average rates) plus the nested specific-info
                    // descriptor.
                    writeDescriptorHeader(fd, 0x04, 13 + tagAudSpecificConfigCnt);
                    fd.write(0x40); // object type
                    fd.write(0x15); // stream type
                    fd.write(BufferUtils.intToByteArray((int) track.getAudESDSBufferSize(), 3)); // buffer size
                    fd.write(BufferUtils.intToByteArray((int) track.getAudESDSMaxRate()));
                    fd.write(BufferUtils.intToByteArray((int) track.getAudESDSAvgRate()));

                    if (audioCodecConfigData != null)
                    {
                        // Decoder-specific info (tag 0x05) carries the raw AAC configuration
                        // bytes.
                        writeDescriptorHeader(fd, 0x05, audioCodecConfigData.length);
                        fd.write(audioCodecConfigData);
                    }
                    // SL config (tag 0x06) with its single value 0x02, matching the
                    // getDescriptorSize(1) counted in the ES length.
                    writeDescriptorHeader(fd, 0x06, 0x01);
                    fd.write(0x02);

                    stopAtom(fd, writerCtx, Base64.regionMatches("", -2 - -24), atomSizeStart2);

                    stopAtom(fd, writerCtx, atomName, atomSizeStart1);

                }
                else if (track.getSampleType() == 2)
                {
                    // Sample type 2: an audio entry with zero sample size and no nested atom, 36
                    // bytes in all.
                    String atomName = Base64.regionMatches("", 249 / 67);

                    long atomSizeStart1 = startAtom(fd, writerCtx);

                    fd.write(BufferUtils.intToByteArray(0));// Reseved1

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    fd.write(BufferUtils.intToByteArray(cfgCnt + 1, 2));// DataRefIdx

                    fd.write(BufferUtils.intToByteArray(0, 2));// Version
                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved2

                    fd.write(BufferUtils.intToByteArray(0));// Reseved3

                    fd.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));// AudioChannelCount

                    fd.write(BufferUtils.intToByteArray(0, 2));// SampleSize

                    fd.write(BufferUtils.intToByteArray(0, 2));// Reseved

                    fd.write(BufferUtils.intToByteArray(0, 2));// Sampling

                    fd.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2));// AudioSampleRate

                    fd.write(BufferUtils.intToByteArray(0, 2));

                    stopAtom(fd, writerCtx, atomName, atomSizeStart1);
                }

                // Counts generated entries; the next entry's data reference index is this value +
                // 1.
                cfgCnt++;
            }

            stopAtom(fd, writerCtx, FileChunk.getChars(83 - 50, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 961 / 159) + writerCtx.getOutPath() + Base64.regionMatches("", 22 + 74) + e.toString());
            e.printStackTrace();
        }
    }

    // total size of a descriptor with the given payload length, including tag and length bytes
    static int getDescriptorSize(int len)
    {
        // i counts the 7-bit length bytes needed, adding one while bits remain above 7 * i. len 2
        // gives i = 1 and a total of 4; len 200 gives i = 2, since 200 >> 7 is 1 and 200 >> 14 is
        // 0, for a total of 203.
        int i = 1;
        while ((len >> (7 * i)) > 0)
            i++;
        return len + 1 + i;
    }

    /**
     * Writes a tag byte and len in variable-length form: every length byte but the last has bit
     * 0x80 set, and the last holds the low 7 bits. Errors are logged without the output path,
     * since no context is passed in.
     */
    static void writeDescriptorHeader(RandomAccessFile fd, int tag, int len)
    {
        try
        {
            // offset is the number of continuation bytes, i - 1 from getDescriptorSize. For len
            // 200 it is 1, giving 0x81 then 0x48, which decode as 1 * 128 + 72 = 200. For len 25
            // it is 0, and a single 0x19 follows the tag.
            int offset = getDescriptorSize(len) - len - 2;

            fd.write(tag);                                // DecrTag
            while (offset > 0)
            {
                fd.write((len >> (7 * offset)) | 0x80);    // long form
                offset--;
            }
            fd.write(len & 0x7F);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(65 + 97, "") + e.toString());
        }
    }

    /**
     * Writes the time-to-sample table of 8-byte entries (sample count, sample delta), with blocks
     * registered from the old file first, then new ones. In append mode the last old entry may be
     * lengthened so the old part spans the movie duration read from the existing file.
     */
    public static void writeAtomSTTS(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags

            QTWriterContextTrackSTTS sttsWriter = track.getSTTS();

            // These carry a possible replacement for the last old block: extra8 is the adjusted
            // block, and append8 marks that it gained an entry.
            long adjustDuration = 0;
            byte[] extra8 = null;
            boolean append8 = false;

            if (writerCtx.isAppend())
            {
                // stretch the last appended sample so the track duration matches the movie duration

                if (track.getAppendSampleCount() > 0 && sttsWriter.getAppendBlockCount() > 0)
                {

                    long d1 = track.getAppendDuration();
                    // The movie's old duration is rescaled to the track timescale, multiplying
                    // before dividing: 9,000 at 1,000 becomes 9,000 * 90,000 / 1,000 = 810,000.
                    // With a track duration of 807,000, dx is 3,000; a negative gap is clamped to
                    // 0 so no entry is shortened.
                    long calcCtxDuration = writerCtx.getAppendDuration() * track.getTimescale() / writerCtx.getTimescale();
                    long dx = calcCtxDuration - d1;
                    if (dx < 0)
                        dx = 0;

                    if (dx > 0)
                    {
                        // get last block to check for count of 1
                        byte[] lastBlock = sttsWriter.getBlock(sttsWriter.getAppendBlockCount() - 1);
                        // Entries are 8 bytes, so count is the block's entry count and (count - 1)
                        // << 3 is the byte offset of its last entry.
                        int count = lastBlock.length / 8;

                        long lastCount = BufferUtils.byteArrayToLong(lastBlock, (count - 1) << 3, 4);
                        long lastCountDelta = BufferUtils.byteArrayToLong(lastBlock, ((count - 1) << 3) + 4, 4);

                        // With dx 3,000, a last entry of 5 samples at delta 3,000 becomes 4 at
                        // 3,000 plus a new entry of 1 at 6,000, so only the final sample grows. A
                        // last entry of 1 sample simply gets delta 6,000.
                        if (lastCount > 1)
                        {
                            // last count is greater than 1, decrement the count and add another entry with a count of 1
                            append8 = true;
                            // add another slot to the block
                            byte[] newBlock = new byte[lastBlock.length + 8];
                            System.arraycopy(lastBlock, 0, newBlock, 0, lastBlock.length);
                            lastBlock = newBlock;
                            // decrement count
                            BufferUtils.longToByteArray(lastCount - 1, lastBlock, ((count - 1) << 3) + 0, 4);
                            // write new slot record
                            BufferUtils.longToByteArray(1, lastBlock, (count << 3) + 0, 4);
                            BufferUtils.longToByteArray(lastCountDelta + dx, lastBlock, (count << 3) + 4, 4);
                        }
                        else
                        {
                            // modify the last count delta
                            BufferUtils.longToByteArray(lastCountDelta + dx, lastBlock, ((count - 1) << 3) + 4, 4);
                        }
                        // The adjusted block is written in place of block appendBlockCount - 1 in
                        // the loop below.
                        extra8 = lastBlock;

                    }
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 11 * 29) + writerCtx.getOutPath() + FileChunk.getChars(17 * 19, "") + d1 + "" + calcCtxDuration + "" + dx + "" + track.getTrackType());
                }

            }

            // New entries plus old ones, plus one when an entry was split above, so the count
            // matches the bytes actually written.
            int totalItems = sttsWriter.getItemCount() + sttsWriter.getAppendCount();

            if (append8)
                totalItems++;

            if (totalItems > 0)
            {

                fd.write(BufferUtils.intToByteArray(totalItems));// Count

                int blockCnt = sttsWriter.getBlockCount();
                // Index of the last block loaded from the old file, the one extra8 stands in for.
                int append8Idx = sttsWriter.getAppendBlockCount() - 1;
                for (int x = 0; x < blockCnt; x++)
                {
                    byte[] block = sttsWriter.getBlock(x);
                    if (block != null)
                    {
                        if (extra8 != null && x == append8Idx)
                            fd.write(extra8);
                        else
                            fd.write(block);
                    }
                }
            }
            else
            {
                fd.write(BufferUtils.intToByteArray(0));// Count
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 466 / 152), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-2 - -11, "") + writerCtx.getOutPath() + FileChunk.getChars(-22 - 10, "") + e.toString());
        }
    }

    /**
     * Writes the sample-to-chunk table from its blocks, old-file blocks first. Each entry is 12
     * bytes beginning with first chunk and samples per chunk, the two fields
     * loadForAppendParseSTBL reads.
     */
    public static void writeAtomSTSC(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags

            QTWriterContextTrackSTSC stscWriter = track.getSTSC();

            // Old entries are counted through getAppendCount, set when the old table was
            // registered in the OPEN phase.
            int totalItems = stscWriter.getItemCount() + stscWriter.getAppendCount();
            fd.write(BufferUtils.intToByteArray(totalItems));// Count

            if (totalItems > 0)
            {
                int blockCnt = stscWriter.getBlockCount();

                for (int x = 0; x < blockCnt; x++)
                {
                    byte[] block = stscWriter.getBlock(x);
                    if (block != null)
                    {
                        fd.write(block);
                    }
                }
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 59 * 59), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", -30 - -52) + writerCtx.getOutPath() + Base64.regionMatches("", 571 / 171) + e.toString());
        }
    }

    /**
     * Writes the sample-size table. The fixed-size field written is 0 on both paths, so every
     * sample gets its own 4-byte entry. The expand path is for an old file whose samples all had
     * one fixed size that the new samples do not share.
     */
    public static void writeAtomSTSZ(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags

            QTWriterContextTrackSTSZ stszWriter = track.getSTSZ();

            // Set by loadForAppendParseSTBL when the old table used a fixed size the new samples
            // cannot keep. The old samples then have no entries to copy, so they are listed one by
            // one here.
            if (stszWriter.isAppendNeedToExpand())
            {
                // expand the fixed size of the appended samples into a size table

                track.getSTTS();
                long fixedSize = 0;
                // New entries plus every old sample, since each old sample now gets an entry of
                // its own.
                int totalItems = (int) (stszWriter.getItemCount() + track.getAppendSampleCount());

                fd.write(BufferUtils.intToByteArray((int) fixedSize));// FixSize
                fd.write(BufferUtils.intToByteArray(totalItems));// Count of append

                // A 16 KB buffer holding 4,096 copies of the old fixed size is written repeatedly:
                // 10,000 old samples go out as 4,096 + 4,096 + 1,808 entries. With no old samples
                // the loop still runs once and writes nothing.
                long appendFixedSize = stszWriter.getAppendSampleSize();
                byte[] sizeBuffer = new byte[4096 * 4];
                for (int i = 0; i < 4096; i++)
                {
                    BufferUtils.longToByteArray(appendFixedSize, sizeBuffer, i << 2, 4);
                }

                long sampleCount = track.getAppendSampleCount();
                long curSampleCount = 0;
                do
                {
                    long writeSampelCount = sampleCount > 4096 ? 4096 : sampleCount;
                    fd.write(sizeBuffer, 0, (int) (writeSampelCount * 4));
                    curSampleCount += writeSampelCount;
                    sampleCount -= writeSampelCount;
                }
                while (sampleCount > 0);

                // New per-sample entries follow the expanded old ones, keeping sample order.
                int blockCnt = stszWriter.getBlockCount();
                for (int x = 0; x < blockCnt; x++)
                {
                    byte[] block = stszWriter.getBlock(x);
                    if (block != null)
                    {
                        fd.write(block);
                    }
                }
            }
            else
            {

                boolean fixSize = false;

                // Old entries registered in the CLOSE phase are counted through getAppendCount.
                int count = stszWriter.getItemCount() + stszWriter.getAppendCount();
                long fixedSize = 0;
                if (fixSize)
                {
                    fixedSize = stszWriter.getFixedSize();
                    count = 0;
                }
                fd.write(BufferUtils.intToByteArray((int) fixedSize));// FixSize
                fd.write(BufferUtils.intToByteArray(count));// Count

                if (count > 0)
                {
                    int blockCnt = stszWriter.getBlockCount();
                    for (int x = 0; x < blockCnt; x++)
                    {
                        byte[] block = stszWriter.getBlock(x);
                        if (block != null)
                        {
                            fd.write(block);
                        }
                    }
                }
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 1423 / 249), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-17 - 16, "") + writerCtx.getOutPath() + Base64.regionMatches("", 788 / 178) + e.toString());
        }
    }

    /**
     * Writes the chunk-offset table. When appending to a file whose offsets were 32-bit, the old
     * blocks are widened to 8-byte entries so old and new offsets share one width. The values need
     * no change, because loadForAppend truncates after the media data and leaves the old chunks in
     * place.
     */
    public static void writeAtomSTCO(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            boolean isWrite64 = true;

            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags

            QTWriterContextTrackSTCO stcoWriter = track.getSTCO();

            boolean convert64ForAppend = false;
            if (writerCtx.isAppend() && !stcoWriter.isAppend64Bit())
            {
                convert64ForAppend = true;
            }

            int totalItems = stcoWriter.getItemCount() + stcoWriter.getAppendCount();
            fd.write(BufferUtils.intToByteArray(totalItems));// Count

            if (totalItems > 0)
            {
                int blockCnt = stcoWriter.getBlockCount();
                for (int x = 0; x < blockCnt; x++)
                {
                    byte[] block = stcoWriter.getBlock(x);
                    if (block != null)
                    {
                        if (convert64ForAppend && x < stcoWriter.getAppendBlockCount())
                        {
                            // Each 4-byte offset becomes 8 bytes, so a block of 4,096 entries
                            // grows from 16 KB to 32 KB. Only the first getAppendBlockCount
                            // blocks, those from the old file, are converted.
                            int bcnt = block.length / 4;
                            byte[] newBlock = new byte[bcnt * 8];
                            for (int i = 0; i < bcnt; i++)
                            {
                                long offset = BufferUtils.byteArrayToLong(block, i << 2, 4);
                                BufferUtils.longToByteArray(offset, newBlock, i << 3, 8);
                            }
                            fd.write(newBlock);
                        }
                        else
                        {
                            fd.write(block);
                        }
                    }
                }
            }

            stopAtom(fd, writerCtx, isWrite64 ? FileChunk.getChars(53 * 41, "") : FileChunk.getChars(93 + 94, ""), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-13 - 53, "") + writerCtx.getOutPath() + Base64.regionMatches("", 58 + 97) + e.toString());
        }
    }

    /**
     * Writes the sync-sample table, one 4-byte sample number per entry, old blocks first;
     * writeMOOVAtom calls it only for video tracks.
     */
    public static void writeAtomSTSS(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            long atomSizeStart = startAtom(fd, writerCtx);

            fd.write(0);// Version
            fd.write(BufferUtils.intToByteArray(0, 3));// Flags

            QTWriterContextTrackSTSS stssWriter = track.getSTSS();

            int totalItems = stssWriter.getItemCount() + stssWriter.getAppendCount();
            fd.write(BufferUtils.intToByteArray(totalItems));// Count

            if (totalItems > 0)
            {
                int blockCnt = stssWriter.getBlockCount();
                for (int x = 0; x < blockCnt; x++)
                {
                    byte[] block = stssWriter.getBlock(x);
                    if (block != null)
                    {
                        fd.write(block);
                    }
                }
            }

            stopAtom(fd, writerCtx, Base64.regionMatches("", 55 * 61), atomSizeStart);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(-45 + 117, "") + writerCtx.getOutPath() + Base64.regionMatches("", 298 / 62) + e.toString());
        }
    }

    /**
     * Writes the composition-offset table only when old entries exist or some offset is nonzero;
     * otherwise no atom is emitted at all.
     */
    public static void writeAtomCTTS(RandomAccessFile fd, QTWriterContext writerCtx, QTWriterContextTrack track)
    {
        try
        {
            QTWriterContextTrackCTTS cttsWriter = track.getCTTS();
            if (cttsWriter.getAppendCount() != 0 || !cttsWriter.isAllZero())
            {
                long atomSizeStart = startAtom(fd, writerCtx);
                // Captured before the possible leading entry below is added to it.
                int itemCnt = cttsWriter.getItemCount() + cttsWriter.getAppendCount();

                track.getSTTS();
                boolean writeFirstEntry = false;
                // When appending to a file that had no such table but did have samples, a leading
                // entry of all old samples with offset 0 is added, so new entries fall on the
                // samples recorded after them.
                if (writerCtx.isAppend() && cttsWriter.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
                {
                    writeFirstEntry = true;
                }

                if (writeFirstEntry)
                    itemCnt++;

                // version, flags and count
                fd.write(BufferUtils.longToByteArray(itemCnt));

                if (itemCnt > 0)
                {
                    if (writeFirstEntry)
                    {
                        // Bytes 4-7 stay zero, the offset for every old sample; 600 old samples
                        // give count 600 and offset 0.
                        byte[] entry = new byte[8];
                        long sampleCount = track.getAppendSampleCount();
                        BufferUtils.longToByteArray(sampleCount, entry, 0, 4);
                        fd.write(entry);
                    }

                    int blockCnt = cttsWriter.getBlockCount();
                    for (int x = 0; x < blockCnt; x++)
                    {
                        byte[] block = cttsWriter.getBlock(x);
                        if (block != null)
                        {
                            fd.write(block);
                        }
                    }
                }
                stopAtom(fd, writerCtx, FileChunk.getChars(63 + 2, ""), atomSizeStart);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 638 / 124) + writerCtx.getOutPath() + Base64.regionMatches("", 37 * 33) + e.toString());
        }

    }

    /**
     * Walks the child atoms of a sample table copied into the temp file, from the current pointer
     * over atomDataSize bytes, and registers old table data as block references by file offset and
     * length. Which tables are read depends on parseTempType. Returns false only when an exception
     * ends the walk.
     */
    public static boolean loadForAppendParseSTBL(int parseTempType, RandomAccessFile fd, long atomDataSize, QTWriterContextTrack track)
    {

        long curPos = 0;
        boolean bStatus = true;
        try
        {
            do
            {

                QTAtom atom = QTUtils.readAtomHeader(fd);
                if (atom == null)
                    break;

                long localSize = atom.getHeaderSize();
                // curPos adds each child's header and data sizes; the walk stops once it reaches
                // atomDataSize or no further header can be read.
                curPos += localSize;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -12 - 30) + track.getContext().getOutPath() + Base64.regionMatches("", 53 * 11) + atom.toString());

                if (atom.getType().equals(FileChunk.getChars(109 + 81, "")))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        // Saved so the pointer can return to the data start, which the common skip
                        // at the end of the loop requires.
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        // number of block count
                        byte blkCnt[] = new byte[4];
                        fd.readFully(blkCnt);
                        long blockCount = BufferUtils.byteArrayToLong(blkCnt, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -41 - 28) + track.getContext().getOutPath() + FileChunk.getChars(23 - -11, "") + blockCount);

                        // extract stuff to blocks

                        QTWriterContextTrackSTTS sttsWriter = track.getSTTS();

                        // Entries are registered and read in runs of up to 4,096, each run a block
                        // whose offset is dataPointerStart plus 8 bytes per entry already covered.
                        // 5,000 entries give blocks of 4,096 at dataPointerStart and 904 at
                        // dataPointerStart + 32,768. With 0 entries one empty block is still
                        // inserted.
                        final int maxItems = 4096; // 32kb buffer (4096 items * 8 bytes)
                        long totalItems = 0;
                        int itemCounter = 0;

                        long dataPointerStart = fd.getFilePointer();
                        long sampleOffsetStart = 0;

                        long itemsLeft = blockCount;

                        byte[] buf = new byte[4096 * 8];

                        do
                        {
                            int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                            sttsWriter.insertBlock(itemCounter++, FileChunk.getChars(17 - -28, ""), dataPointerStart + (sampleOffsetStart * 8), itemsThisBlock * 8);
                            fd.readFully(buf, 0, itemsThisBlock * 8);
                            for (int i = 0; i < itemsThisBlock; i++)
                            {
                                // Summing every entry's count field gives the old track's sample
                                // count: entries of 100, 50 and 1 give 151, stored with
                                // setAppendSampleCount.
                                totalItems += BufferUtils.byteArrayToLong(buf, i << 3, 4);
                            }
                            sampleOffsetStart += itemsThisBlock;
                            itemsLeft -= itemsThisBlock;
                        }
                        while (itemsLeft > 0);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(55 - 38, "") + track.getContext().getOutPath() + Base64.regionMatches("", 75 - 33) + totalItems);
                        track.setAppendSampleCount(totalItems);
                        // The entry and block counts let writeAtomSTTS size the merged count and
                        // find the last old block.
                        sttsWriter.setAppendCount((int) sampleOffsetStart);
                        sttsWriter.setAppendBlockCount(itemCounter);

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 31 * 31)))
                {
                    // make a linkable Keyframe blocks

                    if (parseTempType == PARSETEMP_CLOSE)
                    {

                        // Sync-sample entries are 4 bytes; they are only registered, not read,
                        // because writeAtomSTSS copies them unchanged.
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        // number of block count
                        byte itemCountBuf[] = new byte[4];
                        fd.readFully(itemCountBuf);
                        long itemCount = BufferUtils.byteArrayToLong(itemCountBuf, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(225 / 41, "") + track.getContext().getOutPath() + Base64.regionMatches("", 1250 / 190) + itemCount);

                        // extract stuff to blocks

                        QTWriterContextTrackSTSS stssWriter = track.getSTSS();

                        final int maxItems = 4096; // 16kb per block (4096 items * 4 bytes)
                        int itemCounter = 0;
                        long sampleOffsetStart = 0;
                        long dataPointerStart = fd.getFilePointer();


                        long itemsLeft = itemCount;
                        do
                        {
                            int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                            // Offsets step by 4 bytes per entry: 10,000 entries give blocks at
                            // dataPointerStart, +16,384 and +32,768.
                            stssWriter.insertBlock(itemCounter++, FileChunk.getChars(345 / 65, ""), dataPointerStart + (sampleOffsetStart * 4), itemsThisBlock * 4);
                            sampleOffsetStart += itemsThisBlock;
                            itemsLeft -= itemsThisBlock;
                        }
                        while (itemsLeft > 0);

                        stssWriter.setAppendCount((int) sampleOffsetStart);
                        stssWriter.setAppendBlockCount(itemCounter);

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 46 - 58)))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        // Reads each sample entry and stores it, with a rebuilt header, as a codec
                        // config that writeAtomSTSD can emit; the first entry's type also sets the
                        // track's sample type.
                        long filePointer = fd.getFilePointer();

                        // y counts bytes consumed inside this atom, starting with the 4-byte
                        // version/flags and the 4-byte count; the loop ends once y reaches the
                        // atom's data size.
                        long y = 0;

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);
                        y += 4;

                        // number of block count
                        byte itemCountBuf[] = new byte[4];
                        fd.readFully(itemCountBuf);
                        y += 4;
                        int sampCount = BufferUtils.byteArrayToInt(itemCountBuf);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(31 + 20, "") + track.getContext().getOutPath() + Base64.regionMatches("", 25 * 45) + sampCount);

                        for (int i = 0; i < sampCount; i++)
                        {
                            QTAtom sampAtom = QTUtils.readAtomHeader(fd);
                            if (sampAtom == null)
                                break;

                            int sampSize = (int) sampAtom.getHeaderSize();
                            if (i == 0)
                            {
                                // get some more info here based on the sample entry type
                                String sampType = sampAtom.getType();

                                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(64 - 59, "") + track.getContext().getOutPath() + Base64.regionMatches("", -97 + 127) + sampType);

                                // Five entry types map to sample types 0-4, the values
                                // writeAtomSTSD switches on. Any other type leaves the sample type
                                // unchanged and logs a warning.
                                if (sampType.equals(Base64.regionMatches("", -55 + 98)))
                                {
                                    track.setSampleType(0);
                                }
                                else if (sampType.equals(Base64.regionMatches("", 493 / 116)))
                                {
                                    track.setSampleType(1);
                                }
                                else if (sampType.equals(Base64.regionMatches("", 1246 / 189)))
                                {
                                    track.setSampleType(2);
                                }
                                else if (sampType.equals(FileChunk.getChars(1 + 28, "")))
                                {
                                    track.setSampleType(3);
                                }
                                else if (sampType.equals(Base64.regionMatches("", 10 - 38)))
                                {
                                    track.setSampleType(4);
                                }
                                else
                                {
                                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 25 * 45) + track.getContext().getOutPath() + Base64.regionMatches("", 87 + 34) + sampType);
                                }
                            }

                            int chunkSize = (int) sampAtom.getDataSize();

                            // sanity check (don't want to munch up for bad data)
                            if (chunkSize > atom.getDataSize())
                            {
                                break;
                            }

                            // read atom data
                            byte chunkBuf[] = new byte[chunkSize + 8];

                            // The stored copy gets a fresh 8-byte header with size chunkSize + 8
                            // and the same type, so an 86-byte payload is stored as 94 bytes even
                            // if it was read with a longer header.
                            BufferUtils.longToByteArray(chunkSize + 8, chunkBuf, 0, 4);
                            System.arraycopy(sampAtom.getType().getBytes(), 0, chunkBuf, 4, 4);

                            // read file
                            fd.readFully(chunkBuf, 8, chunkSize);

                            y += sampSize;
                            y += chunkBuf.length;

                            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
                            codecConfig.setBytes(chunkBuf);
                            // Old entries are added to the track in file order, ahead of any
                            // config added later.
                            track.addCodecConfig(codecConfig);

                            if (y >= atom.getDataSize())
                                break;

                        }

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(FileChunk.getChars(31 * 55, "")))
                {
                    if (parseTempType == PARSETEMP_CLOSE)
                    {

                        // A nonzero fixed size means there is no per-sample list; otherwise the
                        // count follows and the 4-byte entries are registered.
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        //Byte size
                        byte fixedSizeBuf[] = new byte[4];
                        fd.readFully(fixedSizeBuf);
                        long sampleSize = BufferUtils.byteArrayToLong(fixedSizeBuf, 0, 4);

                        // number of item count
                        long itemCount = 0;
                        if (sampleSize == 0)
                        {
                            fd.readFully(fixedSizeBuf);
                            itemCount = BufferUtils.byteArrayToLong(fixedSizeBuf, 0, 4);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 579 / 109) + track.getContext().getOutPath() + Base64.regionMatches("", 57 * 11) + itemCount + "" + sampleSize);

                        // extract stuff to blocks

                        QTWriterContextTrackSTSZ stszWriter = track.getSTSZ();

                        if (sampleSize != 0)
                        {
                            // If the writer's new samples all share a size equal to the old one,
                            // no flag is set. A different size, or new samples of mixed sizes,
                            // sets the expand flag that writeAtomSTSZ checks.
                            if (stszWriter.isAllSameSize())
                            {
                                // check to make sure they are still the same on append
                                if (stszWriter.getFixedSize() != sampleSize)
                                {
                                    stszWriter.setAppendNeedToExpand(true);
                                    stszWriter.setIsAllSameSize(false);
                                }
                            }
                            else
                            {
                                stszWriter.setAppendNeedToExpand(true);
                            }
                        }
                        else
                        {
                            // Old per-sample entries exist, so the writer can no longer treat all
                            // samples as one size.
                            stszWriter.setIsAllSameSize(false);

                            final int maxItems = 4096; // 16kb per block (4096 items * 4 bytes)
                            int itemCounter = 0;
                            long sampleOffsetStart = 0;
                            long dataPointerStart = fd.getFilePointer();

                            long itemsLeft = itemCount;
                            do
                            {
                                int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                                stszWriter.insertBlock(itemCounter++, Base64.regionMatches("", 70 - 48), dataPointerStart + (sampleOffsetStart * 4), itemsThisBlock * 4);
                                sampleOffsetStart += itemsThisBlock;
                                itemsLeft -= itemsThisBlock;
                            }
                            while (itemsLeft > 0);

                            stszWriter.setAppendCount((int) sampleOffsetStart);
                            stszWriter.setAppendBlockCount(itemCounter);
                        }

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 67 + 115)))
                {
                    if (parseTempType == PARSETEMP_CLOSE)
                    {

                        // Composition-offset entries are 8 bytes and are only registered. Their
                        // count becomes the append count that writeAtomCTTS uses to decide whether
                        // to write the atom.
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        // number of item count
                        byte blkCnt[] = new byte[4];
                        fd.readFully(blkCnt);
                        long blockCount = BufferUtils.byteArrayToLong(blkCnt, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 21 * 61) + track.getContext().getOutPath() + Base64.regionMatches("", 37 * 7) + blockCount);

                        QTWriterContextTrackCTTS cttsWriter = track.getCTTS();

                        final int maxItems = 4096; // 32kb per block (4096 items * 8 bytes)
                        int itemCounter = 0;
                        long sampleOffsetStart = 0;
                        long dataPointerStart = fd.getFilePointer();

                        long itemsLeft = blockCount;
                        do
                        {
                            int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                            cttsWriter.insertBlock(itemCounter++, FileChunk.getChars(26 - -59, ""), dataPointerStart + (sampleOffsetStart * 8), itemsThisBlock * 8);
                            sampleOffsetStart += itemsThisBlock;
                            itemsLeft -= itemsThisBlock;
                        }
                        while (itemsLeft > 0);

                        cttsWriter.setAppendCount((int) sampleOffsetStart);
                        cttsWriter.setAppendBlockCount(itemCounter);

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 708 / 134)) || atom.getType().equals(Base64.regionMatches("", 63 + 102)))
                {
                    // Two chunk-offset types are accepted. is64bit sets the entry width to 8 or 4
                    // bytes, and setAppend64Bit passes it on so writeAtomSTCO knows whether to
                    // widen the old blocks.
                    boolean is64bit = atom.getType().equals(Base64.regionMatches("", 15 * 27));

                    if (parseTempType == PARSETEMP_CLOSE)
                    {
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        // number of block count
                        byte blkCnt[] = new byte[4];
                        fd.readFully(blkCnt);

                        long blockCount = BufferUtils.byteArrayToLong(blkCnt, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 16 - 42) + track.getContext().getOutPath() + Base64.regionMatches("", 67 + 34) + blockCount);

                        // extract stuff to blocks

                        QTWriterContextTrackSTCO stcoWriter = track.getSTCO();

                        final int maxItems = 4096; // 32kb per block (4096 items * 8 bytes), 16kb for 32-bit offsets
                        int itemCounter = 0;
                        long sampleOffsetStart = 0;
                        long dataPointerStart = fd.getFilePointer();

                        long itemsLeft = blockCount;
                        do
                        {
                            int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                            stcoWriter.insertBlock(itemCounter++, FileChunk.getChars(1280 / 204, ""), dataPointerStart + (sampleOffsetStart * (is64bit ? 8 : 4)), itemsThisBlock * (is64bit ? 8 : 4));
                            sampleOffsetStart += itemsThisBlock;
                            itemsLeft -= itemsThisBlock;
                        }
                        while (itemsLeft > 0);

                        stcoWriter.setAppendCount((int) sampleOffsetStart);
                        stcoWriter.setAppendBlockCount(itemCounter);
                        stcoWriter.setAppend64Bit(is64bit);

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 29 * 51)))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        // Reads the sample-to-chunk entries to learn how many old samples the runs
                        // before the last entry hold. The last run's chunk count is not stored
                        // here; loadForAppendParseMOOV derives it.
                        long filePointer = fd.getFilePointer();

                        // Version
                        // Flags
                        fd.seek(filePointer + 4);

                        // number of item count
                        byte blkCnt[] = new byte[4];
                        fd.readFully(blkCnt);

                        long blockCount = BufferUtils.byteArrayToLong(blkCnt, 0, 4);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(769 / 213, "") + track.getContext().getOutPath() + FileChunk.getChars(47 * 9, "") + blockCount);

                        // extract stuff to blocks

                        QTWriterContextTrackSTSC stscWriter = track.getSTSC();

                        final int maxItems = 4096; // 48kb buffer (4096 items * 12 bytes)
                        long totalItems = 0;
                        int itemCounter = 0;
                        long sampleOffsetStart = 0;
                        long dataPointerStart = fd.getFilePointer();

                        long itemsLeft = blockCount;

                        long lastFirstSample = -1;
                        long lastSampleCount = -1;

                        byte[] buf = new byte[maxItems * 12]; //12bytes for STSC

                        do
                        {
                            int itemsThisBlock = (int) (itemsLeft > maxItems ? maxItems : itemsLeft);
                            stscWriter.insertBlock(itemCounter++, FileChunk.getChars(-57 - 5, ""), dataPointerStart + (sampleOffsetStart * 12), itemsThisBlock * 12);

                            fd.readFully(buf, 0, itemsThisBlock * 12);
                            for (int i = 0; i < itemsThisBlock; i++)
                            {

                                long firstChunk = BufferUtils.byteArrayToLong(buf, (i * 12), 4);
                                long sampPerChunk = BufferUtils.byteArrayToLong(buf, (i * 12) + 4, 4);

                                if (lastFirstSample != -1)
                                {
                                    // Each entry closes the previous run: entries (1, 10) then (5,
                                    // 8) add (5 - 1) * 10 = 40 samples, leaving last first chunk 5
                                    // and last samples per chunk 8 for the open final run.
                                    totalItems += (firstChunk - lastFirstSample) * lastSampleCount;
                                }
                                lastFirstSample = firstChunk;
                                lastSampleCount = sampPerChunk;

                            }
                            sampleOffsetStart += itemsThisBlock;
                            itemsLeft -= itemsThisBlock;
                        }
                        while (itemsLeft > 0);

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 51 - -4) + track.getContext().getOutPath() + Base64.regionMatches("", 37 - 53) + totalItems);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(660 / 200, "") + track.getContext().getOutPath() + Base64.regionMatches("", 724 / 151) + lastSampleCount);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 23 - 34) + track.getContext().getOutPath() + FileChunk.getChars(15 - 10, "") + lastFirstSample);

                        // These values feed the chunk count computed for the track in
                        // loadForAppendParseMOOV.
                        stscWriter.setAppendCount((int) sampleOffsetStart);
                        stscWriter.setAppendBlockCount(itemCounter);
                        stscWriter.setAppendSamplesAccountedFor(totalItems);
                        stscWriter.setAppendLastSamplesPerChunk(lastSampleCount);
                        stscWriter.setAppendLastFirstChunk(lastFirstSample);

                        fd.seek(filePointer);
                    }
                }

                // Every child, handled or not, is skipped by its data size from its data start,
                // which is why each handler restores the pointer first.
                QTUtils.skipBytesLong(fd, atom.getDataSize());

                curPos += atom.getDataSize();

            }
            while (curPos < atomDataSize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 55 * 41) + track.getContext().getOutPath() + Base64.regionMatches("", 95 - 29) + e.toString());
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * Walks the children of a copied media information atom and descends only into the sample
     * table; the four other types matched here are skipped like unknown ones. The nested result is
     * not used, so a failure inside it is logged there and this walk continues with the next
     * child.
     */
    public static boolean loadForAppendParseMINF(int parseTempType, RandomAccessFile fd, long atomDataSize, QTWriterContextTrack trackCtx)
    {

        long curPos = 0;
        boolean bStatus = true;
        try
        {

            do
            {

                QTAtom atom = QTUtils.readAtomHeader(fd);
                if (atom == null)
                    break;

                long localSize = atom.getHeaderSize();
                curPos += localSize;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(252 / 67, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(15 * 11, "") + atom.toString());

                if (atom.getType().equals(FileChunk.getChars(816 / 134, "")))
                {

                }
                else if (atom.getType().equals(FileChunk.getChars(648 / 183, "")))
                {

                }
                else if (atom.getType().equals(FileChunk.getChars(98 + 19, "")))
                {

                }
                else if (atom.getType().equals(FileChunk.getChars(-1 - -23, "")))
                {

                }
                else if (atom.getType().equals(Base64.regionMatches("", 1002 / 184)))
                {
                    long filePointer = fd.getFilePointer();
                    // The pointer is restored after the nested walk so the skip below starts from
                    // this child's data start.
                    loadForAppendParseSTBL(parseTempType, fd, atom.getDataSize(), trackCtx);
                    fd.seek(filePointer);
                }
                QTUtils.skipBytesLong(fd, atom.getDataSize());

                curPos += atom.getDataSize();
            }
            while (curPos < atomDataSize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 1099 / 226) + trackCtx.getContext().getOutPath() + FileChunk.getChars(10 + 7, "") + e.toString());
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * Walks a copied media atom. In the OPEN phase it reads the track timescale and old duration
     * from the media header and the track type from the handler; in either phase it descends into
     * the media information atom.
     */
    public static boolean loadForAppendParseMDIA(int parseTempType, RandomAccessFile fd, long atomDataSize, QTWriterContextTrack trackCtx)
    {

        long curPos = 0;
        boolean bStatus = true;
        try
        {

            do
            {

                QTAtom atom = QTUtils.readAtomHeader(fd);
                if (atom == null)
                    break;

                long localSize = atom.getHeaderSize();
                curPos += localSize;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(23 + 64, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(-14 - 3, "") + atom.toString());

                if (atom.getType().equals(FileChunk.getChars(-56 - 24, "")))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        long filePointer = fd.getFilePointer();

                        // 0x01 Version
                        // 0x02 Flags

                        byte tbuf[] = new byte[8];

                        long ctime = 0;
                        long mtime = 0;

                        // The version byte sets the field widths. Version 0 skips 4 + 8 bytes
                        // (version/flags and two 4-byte times) to the timescale and reads a 4-byte
                        // duration; version 1 skips 4 + 16 and reads 8 bytes.
                        int version = (fd.read() & 0xff);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 15 * 27) + trackCtx.getContext().getOutPath() + Base64.regionMatches("", 51 * 35) + version);

                        if (version == 0)
                        {
                            fd.seek(filePointer + 4 + 8);	// Version & flags + creation and modification times

                            // TimeScale
                            fd.readFully(tbuf, 0, 4);
                            ctime = BufferUtils.byteArrayToLong(tbuf, 0, 4);

                            // Duration
                            fd.readFully(tbuf, 0, 4);
                            mtime = BufferUtils.byteArrayToLong(tbuf, 0, 4);
                        }
                        else
                        {
                            fd.seek(filePointer + 4 + 16);

                            // TimeScale
                            fd.readFully(tbuf, 0, 4);
                            ctime = BufferUtils.byteArrayToLong(tbuf, 0, 4);

                            // Duration
                            fd.readFully(tbuf, 0, 8);
                            mtime = BufferUtils.byteArrayToLong(tbuf, 0, 8);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 31 * 51) + trackCtx.getContext().getOutPath() + Base64.regionMatches("", -37 - 14) + ctime);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 33 * 13) + trackCtx.getContext().getOutPath() + FileChunk.getChars(9 * 49, "") + mtime);

                        // ctime holds the timescale and mtime the duration here. writeAtomSTTS
                        // compares this duration, via getAppendDuration, with the rescaled movie
                        // duration.
                        trackCtx.setTimescale(ctime);
                        trackCtx.setAppendDuration(mtime);


                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(FileChunk.getChars(31 * 31, "")))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        long filePointer = fd.getFilePointer();

                        // 0x00 version
                        // 0x01 flags

                        // 0x08 handler type (4 bytes)
                        fd.seek(filePointer + 8);
                        byte typeBuff[] = new byte[4];
                        fd.readFully(typeBuff);
                        // The handler type sits at offset 8, after version/flags and a 4-byte
                        // field. Three types map to track types 1, 0 and 2; any other leaves the
                        // track type as it was.
                        String rtype = BufferUtils.byteArrayToString(typeBuff);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -36 - -28) + trackCtx.getContext().getOutPath() + FileChunk.getChars(702 / 165, "") + rtype);
                        if (rtype.equals(Base64.regionMatches("", 683 / 201)))
                        {
                            trackCtx.setTrackType(1);
                        }
                        else if (rtype.equals(Base64.regionMatches("", 1175 / 207)))
                        {
                            trackCtx.setTrackType(0);
                        }
                        else if (rtype.equals(FileChunk.getChars(26 - -7, "")))
                        {
                            trackCtx.setTrackType(2);
                        }
                        else
                        {
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(21 * 27, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(14 + 34, "") + rtype);
                        }
                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(Base64.regionMatches("", 37 * 29)))
                {

                }
                else if (atom.getType().equals(FileChunk.getChars(19 * 15, "")))
                {
                    long fp = fd.getFilePointer();
                    // Descends with the child's data size as its span, then restores the pointer
                    // for the common skip.
                    loadForAppendParseMINF(parseTempType, fd, atom.getDataSize(), trackCtx);
                    fd.seek(fp);
                }

                QTUtils.skipBytesLong(fd, atom.getDataSize());

                curPos += atom.getDataSize();

            }
            while (curPos < atomDataSize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(611 / 92, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(57 * 37, "") + e.toString());
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * Walks a copied track atom. In the OPEN phase it reads width and height from the track
     * header; in either phase it descends into the media atom, where the sample tables live.
     */
    public static boolean loadForAppendParseTRAK(int parseTempType, RandomAccessFile fd, long atomDataSize, QTWriterContextTrack trackCtx)
    {

        long curPos = 0;
        boolean bStatus = true;
        try
        {

            do
            {

                QTAtom atom = QTUtils.readAtomHeader(fd);
                if (atom == null)
                    break;

                long localSize = atom.getHeaderSize();
                curPos += localSize;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(824 / 123, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(49 - 54, "") + atom.toString());

                if (atom.getType().equals(FileChunk.getChars(57 * 49, "")))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        long filePointer = fd.getFilePointer();

                        int version = (fd.read() & 0xff);
                        if (version == 0)
                        {
                            // Skips to the width field. Version 0: 4 version/flags + 8 times + 8
                            // ID and reserved + 4 duration + 8 reserved + 8 layer, group, volume
                            // and reserved + 36 matrix = 76. Version 1 uses 8-byte times and
                            // duration, giving 88.
                            fd.seek(filePointer + 4 + 8 + 8 + 4 + 8 + 8 + 36);
                        }
                        else
                        {
                            fd.seek(filePointer + 4 + 16 + 8 + 8 + 8 + 8 + 36);
                        }

                        byte[] ibuff = new byte[4];

                        // width (4 bytes)
                        fd.readFully(ibuff);
                        // 16.16 fixed point, so a right shift by 16 keeps the integer part:
                        // 0x05000000 gives 1280. Both values must be positive to be stored;
                        // otherwise the track keeps its current size.
                        long trackWidth = BufferUtils.byteArrayToLong(ibuff, 0, 4) >> 16;

                        // height (4 bytes)
                        fd.readFully(ibuff);
                        long trackHeight = BufferUtils.byteArrayToLong(ibuff, 0, 4) >> 16;

                        if (trackWidth > 0 && trackHeight > 0)
                        {
                            trackCtx.setWidth((int) trackWidth);
                            trackCtx.setHeight((int) trackHeight);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 42 + 43) + trackCtx.getContext().getOutPath() + FileChunk.getChars(955 / 210, "") + trackWidth);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(58 + 98, "") + trackCtx.getContext().getOutPath() + Base64.regionMatches("", 318 / 49) + trackHeight);
                        fd.seek(filePointer);
                    }

                }
                else if (atom.getType().equals(Base64.regionMatches("", 657 / 205)))
                {
                    long fp = fd.getFilePointer();
                    loadForAppendParseMDIA(parseTempType, fd, atom.getDataSize(), trackCtx);
                    fd.seek(fp);
                }

                QTUtils.skipBytesLong(fd, atom.getDataSize());
                curPos += atom.getDataSize();

            }
            while (curPos < atomDataSize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(5 - 32, "") + trackCtx.getContext().getOutPath() + FileChunk.getChars(529 / 105, "") + e.toString());
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * Walks the copied movie atom. It reads the movie timescale and old duration in the OPEN
     * phase. For each track atom it builds a track context, records where the track sits in the
     * temp file, parses it and registers it with the context.
     */
    public static boolean loadForAppendParseMOOV(int parseTempType, RandomAccessFile fd, long atomDataSize, QTWriterContext writerCtx)
    {

        long curPos = 0;
        boolean bStatus = true;
        try
        {

            do
            {

                // Position before the header, so the track's temp item starts at its header and
                // flushForAppend can later seek past that header to reparse it.
                long curPos2 = fd.getFilePointer();
                QTAtom atom = QTUtils.readAtomHeader(fd);
                if (atom == null)
                    break;

                long localSize = atom.getHeaderSize();
                curPos += localSize;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 43 * 47) + writerCtx.getOutPath() + Base64.regionMatches("", 1239 / 189) + atom.toString());

                if (atom.getType().equals(Base64.regionMatches("", 44 - -23)))
                {
                    if (parseTempType == PARSETEMP_OPEN)
                    {

                        long filePointer = fd.getFilePointer();

                        // 0x01 Version
                        // 0x02 Flags

                        byte tbuf[] = new byte[8];

                        long ctime = 0;
                        long mtime = 0;

                        // Same layout as the media header: version 0 has a 4-byte timescale and
                        // duration after 12 bytes, version 1 an 8-byte duration after 20.
                        int version = (fd.read() & 0xff);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(1047 / 213, "") + writerCtx.getOutPath() + FileChunk.getChars(19 - -16, "") + version);

                        if (version == 0)
                        {
                            fd.seek(filePointer + 4 + 8);	// Version & flags + creation and modification times

                            // TimeScale
                            fd.readFully(tbuf, 0, 4);
                            ctime = BufferUtils.byteArrayToLong(tbuf, 0, 4);

                            // Duration
                            fd.readFully(tbuf, 0, 4);
                            mtime = BufferUtils.byteArrayToLong(tbuf, 0, 4);
                        }
                        else
                        {
                            fd.seek(filePointer + 4 + 16);

                            // TimeScale
                            fd.readFully(tbuf, 0, 4);
                            ctime = BufferUtils.byteArrayToLong(tbuf, 0, 4);

                            // Duration
                            fd.readFully(tbuf, 0, 8);
                            mtime = BufferUtils.byteArrayToLong(tbuf, 0, 8);
                        }

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(5 * 37, "") + writerCtx.getOutPath() + Base64.regionMatches("", 35 * 7) + ctime);
                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(461 / 95, "") + writerCtx.getOutPath() + FileChunk.getChars(-16 - 17, "") + mtime);

                        // The old movie timescale and duration are what writeAtomSTTS rescales
                        // when lengthening a track's last old entry.
                        writerCtx.setTimescale(ctime);
                        writerCtx.setAppendDuration(mtime);

                        fd.seek(filePointer);
                    }
                }
                else if (atom.getType().equals(FileChunk.getChars(-57 - -60, "")) && parseTempType == PARSETEMP_OPEN)
                {

                    // Track contexts are created only in the OPEN phase; in the CLOSE phase
                    // flushForAppend reaches the same tracks through the temp item stored here.
                    QTWriterContextTrack trackCtx = new QTWriterContextTrack(writerCtx, -1);

                    QTWriterTmpItem tmpItem = new QTWriterTmpItem(FileChunk.getChars(47 * 59, ""), curPos2, (int) atom.getSize());
                    tmpItem.setHeaderSize((int) (atom.getHeaderSize()));
                    trackCtx.setTrakAtomTmpItem(tmpItem);

                    long filePointer = fd.getFilePointer();
                    loadForAppendParseTRAK(parseTempType, fd, atom.getDataSize(), trackCtx);
                    fd.seek(filePointer);

                    // A track whose type is still -1 after parsing is not added to the context.
                    if (trackCtx.getTrackType() != -1)
                    {
                        // check whether the sample count fits the chunk layout
                        QTWriterContextTrackSTSC stscWriter = trackCtx.getSTSC();

                        long appendSampleCount = trackCtx.getAppendSampleCount();
                        long appendSamplesAccountedFor = stscWriter.getAppendSamplesAccountedFor();
                        long appendLastSamplesPerChunk = stscWriter.getAppendLastSamplesPerChunk();
                        long sampleDiff = appendSampleCount - appendSamplesAccountedFor;
                        // Samples not covered by closed runs, divided by the last run's samples
                        // per chunk, give that run's chunk count: 64 samples with 40 accounted for
                        // and 8 per chunk give 24 / 8 = 3. A remainder is only logged. A zero
                        // divisor throws, ending the walk through the catch with false.
                        long issueSampleDavideRes = sampleDiff / appendLastSamplesPerChunk;
                        if (sampleDiff != (issueSampleDavideRes * appendLastSamplesPerChunk))
                        {
                            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 54 - -16) + writerCtx.getOutPath() + FileChunk.getChars(24 - 30, "") + sampleDiff + FileChunk.getChars(29 * 49, "") + issueSampleDavideRes + Base64.regionMatches("", 45 * 9) + appendLastSamplesPerChunk + FileChunk.getChars(-50 - 14, "") + appendSampleCount + Base64.regionMatches("", 85 + 89) + appendSamplesAccountedFor);
                        }
                        // Chunks are numbered from 1, so the total is last first chunk + run
                        // chunks - 1: 5 + 3 - 1 = 7 chunks in the old file.
                        long appendLastFirstChunk = stscWriter.getAppendLastFirstChunk();
                        appendLastFirstChunk += issueSampleDavideRes;
                        appendLastFirstChunk -= 1;

                        WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(29 * 3, "") + writerCtx.getOutPath() + Base64.regionMatches("", 353 / 59) + appendLastFirstChunk);

                        trackCtx.setAppendChunkCount(appendLastFirstChunk);

                        // Only tracks found here become append tracks, so the old track order is
                        // kept in getTracks.
                        writerCtx.addTrack(trackCtx);
                    }
                }

                QTUtils.skipBytesLong(fd, atom.getDataSize());
                curPos += atom.getDataSize();
            }
            while (curPos < atomDataSize);

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(53 * 29, "") + writerCtx.getOutPath() + Base64.regionMatches("", 100 + 9) + e.toString());
            bStatus = false;
        }

        return bStatus;
    }

    /**
     * Finishes writing media data, taking the append path when loadForAppend succeeded and set the
     * context's append flag.
     */
    public static boolean flush(RandomAccessFile fd, RandomAccessFile tmpFd, QTWriterContext writerCtx)
    {
        if (writerCtx.isAppend())
            return flushForAppend(fd, tmpFd, writerCtx);
        else
            return flushForNew(fd, tmpFd, writerCtx);
    }

    /**
     * Lets the context flush pending data to fd, then closes the media data atom that
     * writeNewFileHeader left open, back-patching its size. The result is always true; errors are
     * only logged.
     */
    public static boolean flushForNew(RandomAccessFile fd, RandomAccessFile tmpFd, QTWriterContext writerCtx)
    {
        writerCtx.flush(fd);
        writeStopMDAT(fd, writerCtx);
        return true;
    }

    /**
     * Flushes pending data, stretches the old media data atom's size over the new data, then
     * rewalks each old track's temp copy in the CLOSE phase. That registers the remaining old
     * tables before the movie atom is written again. Tracks without a temp item are skipped.
     */
    public static boolean flushForAppend(RandomAccessFile fd, RandomAccessFile tmpFd, QTWriterContext writerCtx)
    {
        writerCtx.flush(fd);
        writeAppendMDAT(fd, writerCtx);

        Iterator<QTWriterContextTrack> trackIt = writerCtx.getTracks().iterator();

        while (trackIt.hasNext())
        {

            QTWriterContextTrack trackCtx = trackIt.next();

            QTWriterTmpItem tmpItem = trackCtx.getTrakAtomTmpItem();
            if (tmpItem == null)
                continue;

            // load info from temp file
            try
            {
                // The temp item's offset is the track header start, so adding the header size
                // reaches the first child; size minus header size is the span to walk.
                tmpFd.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
                loadForAppendParseTRAK(PARSETEMP_CLOSE, tmpFd, tmpItem.getSize() - tmpItem.getHeaderSize(), trackCtx);
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 23 * 49) + writerCtx.getOutPath() + FileChunk.getChars(19 + 101, "") + e.toString());
            }

        }

        return true;
    }

    /**
     * Prepares an existing file for appending: finds its top-level media data and movie atoms,
     * copies the movie atom into the temp file, parses it in the OPEN phase, and truncates the
     * file right after the media data. Returns true and sets append mode only when all steps
     * succeed; otherwise the file is left untruncated.
     */
    public static boolean loadForAppend(RandomAccessFile fd, RandomAccessFile tmpFd, QTWriterContext writerCtx)
    {

        boolean bStatus = false;
        QTAtom mdatAtom = null;
        QTAtom moovAtom = null;

        try
        {

            long fileSize = fd.length();
            if (fileSize == 0)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 478 / 91) + writerCtx.getOutPath() + Base64.regionMatches("", 13 * 9));
                return bStatus;
            }

            // At most 100 top-level atoms are examined; a negative data size, a missing header or
            // reaching the file length ends the scan sooner.
            int checkCnt = 0;
            fd.seek(0);
            while (true)
            {

                QTAtom atom = QTUtils.readAtomHeader(fd);

                if (atom == null)
                    break;

                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", -22 - -57) + writerCtx.getOutPath() + Base64.regionMatches("", 31 * 53) + atom.toString());

                if (atom.getType().equals(Base64.regionMatches("", 466 / 95)))
                {
                    // The stored offset is the header start, which writeAppendMDAT later uses to
                    // rewrite the size.
                    writerCtx.setMdatAppendOffset(atom.getOffset());
                    writerCtx.setMdatAppendAtom(atom);
                    mdatAtom = atom;
                }
                else if (atom.getType().equals(FileChunk.getChars(-52 - 16, "")))
                {
                    writerCtx.setMoovAppendOffset(atom.getOffset());
                    moovAtom = atom;
                }

                if (atom.getDataSize() < 0)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 61 - 16) + writerCtx.getOutPath() + Base64.regionMatches("", 51 * 53) + atom.getDataSize());
                    break;
                }

                checkCnt++;
                if (checkCnt > 100)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(762 / 170, "") + writerCtx.getOutPath() + FileChunk.getChars(598 / 89, "") + checkCnt);
                    break;
                }

                // skip to next atom at root level
                QTUtils.skipBytesLong(fd, atom.getDataSize());

                if (!(fd.getFilePointer() < fileSize))
                    break;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(63 * 5, "") + writerCtx.getOutPath() + Base64.regionMatches("", 891 / 159) + e.toString());
        }

        if (mdatAtom == null)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(6 - -3, "") + writerCtx.getOutPath() + Base64.regionMatches("", 47 * 3));
        }
        else if (moovAtom == null)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(-15 - -40, "") + writerCtx.getOutPath() + FileChunk.getChars(-11 - -35, ""));
        }
        else if (writerCtx.isMoovAboveMDat())
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(966 / 169, "") + writerCtx.getOutPath() + Base64.regionMatches("", 57 * 31));
        }
        else
        {

            // Full size, header included, counted down during the copy. If a read throws it stays
            // above 0, which blocks the truncation below.
            long atomSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();

            // copy moov atom to the temp file and parse it
            try
            {
                fd.seek(moovAtom.getOffset());
                tmpFd.seek(tmpFd.length());
                byte atomHeader[] = new byte[8];
                // The copy is preceded by an 8-byte marker: four type bytes, then the atom size as
                // a 4-byte integer. tmpOffset is where the copied atom, with its own header,
                // begins.
                System.arraycopy(Base64.regionMatches("", 19 * 61).getBytes(), 0, atomHeader, 0, 4);
                BufferUtils.intToByteArray((int) atomSize, atomHeader, 4, 4);
                tmpFd.write(atomHeader);
                long tmpOffset = tmpFd.getFilePointer();
                int totalCopy = 0;
                byte[] buffer = new byte[MOOVCOPYBUFFERSIZE];
                // Copies in pieces of at most MOOVCOPYBUFFERSIZE bytes; readFully throws at end of
                // file instead of returning fewer bytes.
                do
                {
                    int fcopy = (int) atomSize;
                    if (fcopy > buffer.length)
                        fcopy = buffer.length;
                    fd.readFully(buffer, 0, fcopy);
                    tmpFd.write(buffer, 0, fcopy);
                    atomSize -= fcopy;
                    totalCopy += fcopy;
                }
                while (atomSize > 0);

                // totalCopy is the full atom length and the original header size is kept, so
                // parsing starts right after the copied header.
                QTWriterTmpItem tmpItem = new QTWriterTmpItem(Base64.regionMatches("", 421 / 127), tmpOffset, totalCopy);
                tmpItem.setHeaderSize((int) moovAtom.getHeaderSize());

                writerCtx.setMoovAtomTmpItem(tmpItem);
                tmpFd.seek(tmpItem.getOffset() + tmpItem.getHeaderSize());
                loadForAppendParseMOOV(PARSETEMP_OPEN, tmpFd, moovAtom.getDataSize(), writerCtx);

            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(907 / 156, "") + writerCtx.getOutPath() + Base64.regionMatches("", 951 / 203) + e.toString());
            }

            // now back to MDAT & truncate original
            try
            {
                tmpFd.seek(tmpFd.length());
            }
            catch (Exception ex)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(881 / 154, "") + writerCtx.getOutPath() + Base64.regionMatches("", 61 + 40) + ex.toString());
            }

            // make sure we could read the complete moov atom
            if (atomSize != 0)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 38 - -59) + writerCtx.getOutPath() + Base64.regionMatches("", 496 / 91));
            }
            else
            {

                // End of the media data is offset + header + data size. Cutting the file there
                // drops the old movie atom, whose content now lives in the temp file, and new
                // samples continue the media data directly.
                long writerTruncateOffset = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();

                long curFileLen = 0;
                try
                {
                    fd.seek(writerTruncateOffset);
                    fd.setLength(writerTruncateOffset);
                    curFileLen = fd.length();
                }
                catch (Exception ex)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 10 + 46) + writerCtx.getOutPath() + FileChunk.getChars(-63 - -15, "") + ex.toString());
                }

                // Append mode is enabled only when the file length now equals the cut point;
                // otherwise a warning is logged and false is returned.
                if (curFileLen != writerTruncateOffset)
                {
                    WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 1290 / 217) + writerCtx.getOutPath() + FileChunk.getChars(102 + 5, ""));
                }
                else
                {
                    writerCtx.setIsAppend(true);
                    bStatus = true;
                }

            }
        }

        return bStatus;
    }

    /**
     * Starts a new file with the file type atom, an empty spacer atom and the open media data
     * atom. The media atom's start stays on the context stack until writeStopMDAT in flushForNew.
     */
    public static void writeNewFileHeader(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {
            writeAtomFTYP(fd, writerCtx);
            writeAtomWIDE(fd, writerCtx);
            writeStartMDAT(fd, writerCtx);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 38 - 4) + writerCtx.getOutPath() + FileChunk.getChars(9 - 48, "") + e.toString());
        }
    }

    /**
     * Writes the complete movie atom for every track with samples, nesting container starts and
     * stops so each pop on the context stack matches its push. Tracks without samples are skipped
     * before trackId advances, so written track IDs run 1, 2, 3 without gaps.
     */
    public static void writeMOOVAtom(RandomAccessFile fd, QTWriterContext writerCtx)
    {
        try
        {

            writeStartMOOV(fd, writerCtx);
            writeAtomMVHD(fd, writerCtx);

            Iterator<QTWriterContextTrack> trackIterator = writerCtx.getTracks().iterator();
            int trackId = 0;
            while (trackIterator.hasNext())
            {

                QTWriterContextTrack trackCtx = trackIterator.next();

                if (trackCtx.getTotalSampleCount() <= 0)
                    continue;

                writeStartTRAK(fd, writerCtx, trackCtx);
                writeAtomTKHD(fd, writerCtx, trackCtx, trackId);

                writeStartMDIA(fd, writerCtx, trackCtx);
                writeAtomMDHD(fd, writerCtx, trackCtx);
                writeAtomMDIAHDLR(fd, writerCtx, trackCtx);

                writeStartMINF(fd, writerCtx, trackCtx);

                // Track types 0, 1 and 2 each get their own media header; any other type gets
                // none.
                switch (trackCtx.getTrackType())
                {
                    case 0:
                        writeAtomMINFVMHD(fd, writerCtx, trackCtx);
                        break;
                    case 1:
                        writeAtomMINFSMHD(fd, writerCtx, trackCtx);
                        break;
                    case 2:
                        writeAtomMINFNMHD(fd, writerCtx, trackCtx);
                        break;
                    default:
                        break;
                }

                writeAtomMINFDINF(fd, writerCtx, trackCtx);

                writeStartSTBL(fd, writerCtx, trackCtx);
                // Fixed order of the table atoms within the sample table; writeAtomCTTS may emit
                // nothing, and STSS is added only for video tracks.
                writeAtomSTSD(fd, writerCtx, trackCtx, trackId);
                writeAtomSTTS(fd, writerCtx, trackCtx);
                writeAtomCTTS(fd, writerCtx, trackCtx);
                writeAtomSTSC(fd, writerCtx, trackCtx);
                writeAtomSTSZ(fd, writerCtx, trackCtx);
                writeAtomSTCO(fd, writerCtx, trackCtx);

                if (trackCtx.isVideo())
                    writeAtomSTSS(fd, writerCtx, trackCtx);

                writeStopSTBL(fd, writerCtx, trackCtx);

                writeStopMINF(fd, writerCtx, trackCtx);
                writeStopMDIA(fd, writerCtx, trackCtx);
                writeStopTRAK(fd, writerCtx, trackCtx);

                trackId++;

            }

            writeStopMOOV(fd, writerCtx);

            // Any header written as version 1 because a duration needed more than 32 bits is
            // reported once, after the movie atom is closed.
            if (writerCtx.getHighestAtomVersion() >= 0x01)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(Base64.regionMatches("", 613 / 198) + writerCtx.getOutPath() + FileChunk.getChars(1726 / 247, ""));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(45 * 53, "") + writerCtx.getOutPath() + Base64.regionMatches("", 86 + 3) + e.toString());
        }
    }

    /**
     * Builds a codec config from an MP3 packet: the first payload byte is dropped, the rest goes
     * to extractAudioDataFromMP3Frame, and the track becomes sample type 2, the plain audio entry
     * in writeAtomSTSD. An empty payload gives a negative array length, and that exception is
     * logged.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] packetPayload, QTWriterContextTrack trackCtx)
    {
        try
        {
            int packetOffset = 1;

            byte[] data = new byte[packetPayload.length - packetOffset];
            System.arraycopy(packetPayload, packetOffset, data, 0, data.length);

            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.extractAudioDataFromMP3Frame(data);

            trackCtx.addCodecConfig(codecConfig);
            trackCtx.setSampleType(2);

            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(15 * 13, "") + codecConfig.getAudioSampleRate() + Base64.regionMatches("", 1251 / 198) + codecConfig.getAudioChannelCount());

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 53 * 17) + trackCtx.getContext().getOutPath() + FileChunk.getChars(25 - -6, "") + e.toString());
        }
    }

    /**
     * Fetches the audio codec config packet for the given frame. If the packet is at least 4
     * bytes, the payload minus its first 2 bytes is stored as the AAC configuration and the track
     * becomes sample type 1, whose entry carries the descriptor chain. A missing or shorter packet
     * leaves the track unchanged.
     */
    public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long packetFrameNumber)
    {
        try
        {
            int packetOffset = 2;

            AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(packetFrameNumber);
            if (codecConfigPacket == null || codecConfigPacket.getSize() < 4)
                return;

            byte[] packetPayload = codecConfigPacket.getData();
            byte[] data = new byte[packetPayload.length - packetOffset];
            System.arraycopy(packetPayload, packetOffset, data, 0, data.length);

            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.setAACCodecConfig(data);

            trackCtx.addCodecConfig(codecConfig);
            trackCtx.setSampleType(1);

            WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(832 / 131, "") + codecConfig.getAudioSampleRate() + Base64.regionMatches("", 91 + 73) + codecConfig.getAudioChannelCount());

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(297 / 64, "") + trackCtx.getContext().getOutPath() + Base64.regionMatches("", 47 * 41) + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Same pattern for video: the config packet must be at least 5 bytes. The first 5 payload
     * bytes are dropped, and the rest becomes the H.264 configuration that writeAtomSTSD nests in
     * a type-0 entry. A missing or shorter packet leaves the track unchanged.
     */
    public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack trackCtx, long packetFrameNumber)
    {
        try
        {
            int packetOffset = 5;

            AMFPacket codecConfigPacket = stream.getVideoCodecConfigPacket(packetFrameNumber);
            if (codecConfigPacket == null || codecConfigPacket.getSize() < 5)
                return;

            byte[] packetPayload = codecConfigPacket.getData();
            byte[] data = new byte[packetPayload.length - packetOffset];
            System.arraycopy(packetPayload, packetOffset, data, 0, data.length);

            QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
            codecConfig.setH264CodecConfig(data);

            trackCtx.addCodecConfig(codecConfig);
            // Set after the config is added, so a failed copy above leaves the sample type as it
            // was.
            trackCtx.setSampleType(0);

            H264CodecConfigInfo codecConfigInfo = codecConfig.getH264CodecConfigInfo();
            if (codecConfigInfo != null)
            {
                WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.regionMatches("", 35 * 47) + codecConfigInfo.toString());
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches("", 74 + 102) + trackCtx.getContext().getOutPath() + FileChunk.getChars(-53 + 75, "") + e.toString());
        }

    }

}
