/*
 * Keeps a process-wide cache, reached through getInstance, keyed by absolute path so that
 * different spellings of the same file share one entry.
 */
package com.lanteza.wms.authentication.file;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

// One shared AuthenticationPasswordFile for each password file path
public class AuthenticationPasswordFiles
{
	private static final AuthenticationPasswordFiles instance = new AuthenticationPasswordFiles();

	private Map<String, AuthenticationPasswordFile> passwordFiles = new HashMap<String, AuthenticationPasswordFile>();

	public static AuthenticationPasswordFiles getInstance()
	{
		return instance;
	}

	public synchronized AuthenticationPasswordFile getPasswordFile(File file)
	{
		String path = file.getAbsolutePath();
		AuthenticationPasswordFile passwordFile = passwordFiles.get(path);
		// Synchronized, so two threads asking for a new path cannot create two objects; an entry
		// is created once and is never replaced or removed here.
		if (passwordFile == null)
		{
			passwordFile = new AuthenticationPasswordFile(file);
			passwordFiles.put(path, passwordFile);
		}
		return passwordFile;
	}
}
