/*
 * Callback that FileUtils.traverseDirectory calls for each file and folder.
 */
package com.lanteza.util;

import java.io.File;

public interface IFileProcess
{
	public void onFile(File file);
}
