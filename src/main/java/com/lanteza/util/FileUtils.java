/*
 * Static helpers over java.io.File and java.nio.file for walking and deleting folder trees,
 * copying files and choosing file names. None keeps state between calls.
 */
package com.lanteza.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils
{
	// calls process.onFile for every file and folder below dir (dir included)
	public static void traverseDirectory(File dir, IFileProcess process)
	{
		// The folder is reported before its contents; a null listFiles (not a folder, or
		// unreadable) just ends that branch.
		process.onFile(dir);
		if (dir.isDirectory())
		{
			File[] children = dir.listFiles();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
					traverseDirectory(children[i], process);
			}
		}
	}

	public static boolean deleteDirectory(File dir)
	{
		if (dir.isDirectory())
		{
			File[] children = dir.listFiles();
			if (children != null)
			{
				for (int i = 0; i < children.length; i++)
					deleteDirectory(children[i]);
			}
		}
		// Children go first because File.delete removes only empty folders. Failures below show
		// only as dir.delete returning false.
		return dir.delete();
	}

	public static void copyFile2(File src, File dst) throws IOException
	{
		// An existing dst is overwritten.
		Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	// moves an existing file out of the way: name.ext becomes name_N.ext (first free N)
	public static File versionFile(File file)
	{
		if (!file.exists())
			return null;
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		// Splits at the last dot, so clip.v2.mp4 gives base clip.v2 and ext .mp4. With clip_0.mp4
		// already taken, the file becomes clip_1.mp4.
		String base = dot >= 0 ? name.substring(0, dot) : name;
		String ext = dot >= 0 ? name.substring(dot) : "";
		File versioned;
		int index = 0;
		do
		{
			versioned = new File(file.getParentFile(), base + '_' + index + ext);
			index++;
		}
		while (versioned.exists());
		// A failed rename gives null, as does a missing file.
		return file.renameTo(versioned) ? versioned : null;
	}

	// replaces the characters no file system takes in a name
	public static String toValidFilename(String name)
	{
		if (name == null)
			return null;
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < name.length(); i++)
		{
			char c = name.charAt(i);
			// Characters below 32 and the nine reserved characters each become one underscore, so
			// the length is kept: a:b?.txt becomes a_b_.txt.
			sb.append(c < 32 || "\\/:*?\"<>|".indexOf(c) >= 0 ? '_' : c);
		}
		return sb.toString();
	}
}
