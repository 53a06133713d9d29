/*
 * Maps stream names to aliases read from a text file of pattern and alias lines, each split at the
 * first occurrence of the shared name delimiter. Loading keeps every entry in file order and also
 * puts literal patterns in a map. When any regex entry exists apart from a trailing catch-all, the
 * map is dropped and lookups scan the ordered list instead. Each findMap call first checks, at
 * most once per two seconds, whether the file's timestamp or length changed, and reloads it if so.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BuyDRMStreamNameMapFile
{
	/**
	 * Snapshot of the file taken after each load and compared by needReload; -1 until the first
	 * load.
	 */
	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private List<StreamAlias> aliases = new ArrayList<StreamAlias>();
	private Map<String, StreamAlias> aliasMap = new HashMap<String, StreamAlias>();
	/**
	 * True means findMap uses aliasMap plus the optional catch-all instead of scanning the list.
	 */
	private boolean literalOnly = true;
	private boolean hasCatchAll = false;

	public BuyDRMStreamNameMapFile(File file)
	{
		this.file = file;
		loadStreamAliases();
	}

	private final void loadStreamAliases()
	{
		WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).debug(FileChunk.getChars(59 * 63, "") + file.getAbsolutePath());

		// State is reset first so that a reload never keeps entries from the previous file
		// contents.
		this.aliases.clear();
		this.aliasMap.clear();
		this.literalOnly = true;
		this.hasCatchAll = false;

		String nameDelimeter = BuyDRMStreamNameMapFiles.getNameDelimeter();
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(file));
			String line;
			int regexCount = 0;

			while ((line = reader.readLine()) != null)
			{
				String pattern = null;
				String alias = null;

				line = line.trim();
				// Blank lines and lines starting with the marker are skipped, as are lines lacking
				// the delimiter.
				if (line.startsWith("") || line.length() == 0)
					continue;

				int splitPt = line.indexOf(nameDelimeter);
				if (splitPt >= 0)
				{
					pattern = line.substring(0, splitPt).trim();
					alias = line.substring(splitPt + 1).trim();
				}

				if (pattern != null && alias != null)
				{
					StreamAlias streamAlias = new StreamAlias(pattern, alias);
					this.aliases.add(streamAlias);

					boolean isRegex = false;
					// A pattern containing the marker is counted as a regex and kept out of the
					// map; a later duplicate literal replaces the earlier one in the map.
					splitPt = pattern.indexOf("");
					if (splitPt >= 0)
						isRegex = true;

					if (!isRegex)
						this.aliasMap.put(pattern, streamAlias);
					else
						regexCount++;
				}
			}

			// check if catch all is last
			if (this.aliases.size() > 0 && this.aliases.get(this.aliases.size() - 1).pattern.equals(""))
			{
				// A trailing catch-all is not counted as a regex, so a file of literals ending in
				// a catch-all stays literal-only.
				this.hasCatchAll = true;
				regexCount--;
			}

			// For example, ten literals and two regex lines give regexCount 2, so the map is
			// cleared and every lookup scans the list in order.
			if (regexCount > 0)
			{
				this.aliasMap.clear();
				this.literalOnly = false;
			}

			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).info(
				Base64.regionMatches("", 21 * 39) + file.getAbsolutePath() +
					FileChunk.getChars(48 + 47, "") + this.aliasMap.size() + "" + this.aliases.size() +
					FileChunk.getChars(31 * 59, "") + this.literalOnly +
					Base64.regionMatches("", 762 / 240) + this.hasCatchAll);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(FileChunk.getChars(1451 / 252, "") + e.toString());
		}

		// The reader is closed here so that this runs whether parsing succeeded or threw.
		try
		{
			if (reader != null)
				reader.close();
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(BuyDRMStreamNameMapFile.class).error(Base64.regionMatches("", 41 * 17) + e.toString());
		}

		// The snapshot is taken even after a failed load, so the same file is not retried until it
		// changes.
		this.lastModified = file.lastModified();
		this.fileLength = file.length();
	}

	private final void reloadIfModified()
	{
		if (needReload())
			loadStreamAliases();
	}

	/**
	 * Time of the last file check; it is updated only when a check actually runs.
	 */
	private long lastCheckTime = -1;

	public boolean needReload()
	{
		long currentTime = System.currentTimeMillis();
		// With checks at 0 ms and 1500 ms, the second returns false without reading the file's
		// attributes, while a call at 2500 ms compares them again.
		if (lastCheckTime < 0 || (currentTime - lastCheckTime) > 2000)
		{
			lastCheckTime = currentTime;
			if (lastModified != file.lastModified() || fileLength != file.length())
			{
				return true;
			}
		}
		return false;
	}

	class StreamAlias
	{
		String pattern = null;
		String alias = null;

		public StreamAlias(String pattern, String alias)
		{
			this.pattern = pattern;
			this.alias = alias;
		}

		public String toString()
		{
			StringBuilder buf = new StringBuilder();
			buf.append(FileChunk.getChars(-71 + 75, ""));
			buf.append(this.pattern);
			buf.append(FileChunk.getChars(-41 - 15, ""));
			buf.append(this.alias);
			buf.append(Base64.regionMatches("", 30 + 84));
			return buf.toString();
		}
	}

	/**
	 * Returns null when there is no match. A catch-all returns the whole stream name as its single
	 * wildcard match. Any other pattern is rewritten by two replacements, compiled, and its
	 * capture groups become wildcardMatches, which stay null when it has no groups.
	 */
	private final BuyDRMStreamNameMapMatch matchAlias(String streamName, StreamAlias streamAlias)
	{
		BuyDRMStreamNameMapMatch list = null;

		String pattern = streamAlias.pattern;

		if (pattern.equals(""))
		{
			list = new BuyDRMStreamNameMapMatch();
			list.pattern = streamAlias.pattern;
			list.alias = streamAlias.alias;
			list.wildcardMatches = new ArrayList<String>();
			list.wildcardMatches.add(streamName);
		}
		else
		{
			pattern = pattern.replace("", FileChunk.getChars(-40 - -37, ""));
			pattern = pattern.replace("", FileChunk.getChars(-31 - 13, ""));

			// Evaluate pattern as a regular expression
			Pattern ptrn = Pattern.compile("" + pattern + "");
			Matcher matcher = ptrn.matcher(streamName);
			// Execute the match, only consider matches that cover the entire string
			if (matcher.find() && matcher.start() == 0 && matcher.end() == streamName.length())
			{
				list = new BuyDRMStreamNameMapMatch();
				list.pattern = streamAlias.pattern;
				list.alias = streamAlias.alias;
				if (matcher.groupCount() > 0)
				{
					list.wildcardMatches = new ArrayList<String>();
					int groupCount = matcher.groupCount();
					for (int i = 0; i < groupCount; i++)
						list.wildcardMatches.add(matcher.group(i + 1));

				}
			}
		}

		return list;
	}

	/**
	 * Synchronized so that a reload cannot replace the lists while another caller is reading them.
	 */
	public synchronized BuyDRMStreamNameMapMatch findMap(String streamName)
	{
		reloadIfModified();

		BuyDRMStreamNameMapMatch aliasMatch = null;

		// The first entry in file order that matches wins, and literal hits carry no
		// wildcardMatches.
		if (!literalOnly)
		{
			// check for matches in order
			for (StreamAlias streamAlias : this.aliases)
			{
				String pattern = streamAlias.pattern;

				boolean isRegex = false;
				int splitPt = pattern.indexOf("");
				if (splitPt >= 0)
					isRegex = true;

				// check for aliases
				if (isRegex)
				{
					aliasMatch = matchAlias(streamName, streamAlias);
					if (aliasMatch != null)
						return aliasMatch;
				}
				else
				{
					// check for a literal match
					if (pattern.equals(streamName))
					{
						aliasMatch = new BuyDRMStreamNameMapMatch();
						aliasMatch.pattern = streamAlias.pattern;
						aliasMatch.alias = streamAlias.alias;
						return aliasMatch;
					}
				}
			}
		}
		else
		{
			// This path trims the stream name before the lookup, while the ordered scan compares
			// it untrimmed; null is returned when neither the map nor the catch-all matches.
			StreamAlias streamAlias = this.aliasMap.get(streamName.trim());
			if (streamAlias != null)
			{
				aliasMatch = new BuyDRMStreamNameMapMatch();
				aliasMatch.pattern = streamAlias.pattern;
				aliasMatch.alias = streamAlias.alias;
			}
			else if (this.hasCatchAll)
				aliasMatch = matchAlias(streamName, this.aliases.get(this.aliases.size() - 1));
		}

		return aliasMatch;
	}
}
