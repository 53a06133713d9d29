/*
 * Answers username and password lookups from a text file that is held in an in-memory map. A line
 * that reaches parsing is split at its first space, or at its first tab if it has no space, into a
 * trimmed name and password; a line with neither becomes a name with a null password. Each lookup
 * first compares the file's modification time and length with the values recorded at the last load
 * and rebuilds the map if either differs. The synchronized lookups keep a reload and a read from
 * overlapping.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase
{
	/**
	 * -1 means not loaded yet; each load attempt overwrites both values with the file's current
	 * stats.
	 */
	private long lastModifiedTime = -1L;
	private long fileLength = -1L;
	private File file = null;
	private Map<String,String> passwords = new HashMap<String,String>();
	
	
	public AuthenticationPasswordFile(File file)
	{
		this.file = file;
		// Loads eagerly so the first lookup already finds a populated map.
		loadPasswords();
	}
	
	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.regionMatches("",33*35)+file.getAbsolutePath());
		// Because the map is cleared first, a read error leaves only the entries read before it.
		passwords.clear();
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(this.file));
	        String line;
	        while ((line = br.readLine()) != null) 
			{
	        	line = line.trim();
				if (line.startsWith("") || line.length() == 0)
					continue;
				
				String name = null;
				String pass = null;
				// A space wins over a tab: "bob\tpa ss" splits into "bob\tpa" and "ss", since trim
				// removes only outer whitespace.
				int idx = line.indexOf(" ");
				if (idx < 0)
					idx = line.indexOf("\t");
				if (idx >=  0)
				{
					name = line.substring(0, idx).trim();
					pass = line.substring(idx+1).trim();
				}
				else
					name = line.trim();
				// A duplicate name keeps the password from its later line.
				passwords.put(name, pass);
			}
			br.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(FileChunk.getChars(-42+46,"")+e.toString());
		}

		// Stats are recorded even after a failed read, so the file is not read again until its
		// time or length changes.
		this.lastModifiedTime = this.file.lastModified();
		this.fileLength = this.file.length();
	}
	
	private final void reloadIfChanged()
	{
		// File.lastModified and File.length return 0 for a missing file, so a deleted file also
		// differs from the recorded stats and triggers a reload.
		if (this.lastModifiedTime != this.file.lastModified() || this.fileLength != this.file.length())
			loadPasswords();
	}
	
	@Override
	public synchronized boolean userExists(String useranme)
	{
		reloadIfChanged();
		return passwords.containsKey(useranme);
	}
	
	@Override
	public synchronized String getPassword(String username)
	{
		reloadIfChanged();
		return passwords.get(username);
	}
}
