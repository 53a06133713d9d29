/*
 * Renders a tree of IAtom nodes as indented text, one line per atom, either printed to standard
 * output or returned as a string. The plain form uses each atom's toString. For atoms whose id
 * matches a fixed string, it adds a name chosen by comparing the first 16 data bytes with GUID
 * constants from the fragment writer and DVR chunk classes. The detailed form passes recognised
 * atoms to AtomDetailParser and prints its result instead. Both forms recurse through getAtoms and
 * prepend a fixed string to the indent at each level.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

/*
 * A utility class for helping with iso atoms
 */
public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom header)
	{
		System.out.println(formatAtomTree(header));
	}
	
	public static String formatAtomTree(IAtom header)
	{
		return formatAtomTree(header, "");
	}
	
	/**
	 * Builds the text depth-first: the atom's own line comes before its children. Each child's
	 * indent is a fixed string prepended to the parent's, so deeper atoms are indented further.
	 */
	public static String formatAtomTree(IAtom atom, String indent)
	{
		String atomStr = indent + describeAtom(atom) + "\n";
		for(IAtom child : atom.getAtoms())
		{
			atomStr += formatAtomTree(child, FileChunk.getChars(536 / 114, "") + indent);
		}
		return atomStr;
	}
	
	private static String describeAtom(IAtom atom)
	{
		String atomStr = atom.toString();
		String atomId = atom.getId();
		
		if (FileChunk.getChars(41 * 63, "").equals(atomId))
		{
			// Replaces every occurrence of one fixed string in the toString text with another
			// fixed string followed by the GUID type name.
			atomStr = atomStr.replace(FileChunk.getChars(35 * 21, ""), FileChunk.getChars(940 / 143, "") + guidTypeName(atom));
		}
		
		return atomStr;
	}
	
	/**
	 * Copies the first 16 data bytes, so data shorter than 16 bytes makes System.arraycopy throw
	 * IndexOutOfBoundsException. The first GUID constant that matches sets the name; with no match
	 * the default string stays.
	 */
	private static String guidTypeName(IAtom uuidAtom)
	{
		String typeName = Base64.regionMatches("", 55 + 74);
		
		byte uuid[] = new byte[16];
		System.arraycopy(uuidAtom.getData(), 0, uuid, 0, 16);
		
		if (BufferUtils.startsWith(uuid, MP4FragmentWriter.DURATION_GUID_BYTES))
			typeName = Base64.regionMatches("", 57 * 9);
		else if (BufferUtils.startsWith(uuid, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			typeName = FileChunk.getChars(49 * 43, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			typeName = Base64.regionMatches("", 112 - 83);
		else if (BufferUtils.startsWith(uuid, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			typeName = FileChunk.getChars(29 + 87, "");
		else if (BufferUtils.startsWith(uuid, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			typeName = FileChunk.getChars(48 - 7, "");
		
		return typeName;
	}
	
	public static void dumpDetailedAtomTree(String prefix, IAtom header)
	{
		System.out.println(prefix + "" + formatDetailedAtomTree(header));
	}
	
	public static String formatDetailedAtomTree(IAtom header)
	{
		return formatDetailedAtom(header, "");
	}
	
	/**
	 * Uses the same depth-first layout as formatAtomTree, but each line comes from
	 * describeDetailedAtom.
	 */
	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		String atomStr = indent + describeDetailedAtom(atom) + "\n";
		for(IAtom child : atom.getAtoms())
		{
			atomStr += formatDetailedAtom(child, FileChunk.getChars(1241 / 228, "") + indent);
		}
		return atomStr;
	}
	
	/**
	 * Returns early with the parser's description for the first case that matches; atoms matching
	 * no case fall through to their plain toString.
	 */
	private static String describeDetailedAtom(IAtom atom)
	{
		String atomStr = atom.toString();
		String atomId = atom.getId();
		byte[] data = atom.getData();
		
		// For the GUID-typed atom, the checks run on the full data array in a fixed order and the
		// first match wins. Unknown GUIDs get the toString text with one fixed substring removed.
		if (FileChunk.getChars(9 * 25, "").equals(atomId))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				return AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				return AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				return AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				return AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			
			return atom.toString().replace(FileChunk.getChars(29 + 83, ""), "");
		}
		if (FileChunk.getChars(827 / 233, "").equals(atomId))
			return AtomDetailParser.parseMfhdAtom(atom).toString();
		if (FileChunk.getChars(1105 / 191, "").equals(atomId))
			return AtomDetailParser.parseTfhdAtom(atom).toString();
		if (Base64.regionMatches("", 1040 / 220).equals(atomId))
			return AtomDetailParser.parseTrunAtom(atom).toString();
		if (FileChunk.getChars(735 / 193, "").equals(atomId))
			return AtomDetailParser.parseSdtpAtom(atom).toString();

		
		return atomStr;
	}
}
