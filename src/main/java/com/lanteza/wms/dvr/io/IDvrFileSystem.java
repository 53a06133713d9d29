/*
 * Storage under DVR: init gives it an application, a base path and a current stream container, and
 * the other methods test, create, list, rename, move and delete containers and the files in them,
 * reporting success as a boolean. Per-file calls come in two forms, one naming a container and one
 * without.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

public interface IDvrFileSystem
{
	/**
	 * Fixed separator for DVR paths, whatever the host platform uses.
	 */
	public static final String separator = "/";

	public abstract void init(IApplicationInstance appInstance, String fsPath, String streamContainer);
	public abstract String getStreamContainer();
	public abstract String getBasePath();
	public abstract String getAbsolutePath(String pathname);
	public abstract boolean doesFileSystemExist();
	public abstract boolean createFileSystem();
	public abstract boolean deleteFileSystem();
	public abstract boolean moveFileSystem(String newStreamContainer);
	public abstract boolean doesStreamContainerExist(String streamContainer);
	public abstract boolean exists(String pathname);
	public abstract boolean exists(String streamContainer, String pathname);
	public abstract boolean delete(String pathname);
	public abstract boolean delete(String streamContainer, String pathname);
	public abstract String[] listContainers();
	public abstract String[] listContainerArtifacts(String streamContainer);
	public abstract boolean createContainer(String streamContainer);
	public abstract boolean rename(String oldStreamContainer, String newStreamContainer);
	public abstract long getSize(String pathname);
}
