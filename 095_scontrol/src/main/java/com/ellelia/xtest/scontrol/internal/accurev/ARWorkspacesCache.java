package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowWorkspaces;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARShowWorkspaces.ARWorkspaceInfo;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUtil;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * This class covers caching of the workspaces. 
 */
public class ARWorkspacesCache {

	private final IScmPreferences _preferences;
	private final RepositoryDescription _description;

	private List <ARWorkspaceInfo> _workspaces = null;
	
	public ARWorkspacesCache(RepositoryDescription desc, IScmPreferences prefs) {
		_description = desc;
		_preferences = prefs;
	}
	
	/**
	 * This method finds the workspace info for a given file
	 * by comparing this file path with paths of all
	 * existing workspaces.
	 */
	public ARShowWorkspaces.ARWorkspaceInfo getWorkspaceInfo(File file) throws SourceControlException {
		 return getWorkspaceInfo(file, true);
	}
	
	/**
	 * This method finds the workspace info
	 * by name
	 */
	public ARShowWorkspaces.ARWorkspaceInfo getWorkspaceForName(String sName) throws SourceControlException {
		 return getWorkspaceForName(sName, true);
	}
	
	/**
	 * This method finds the workspace info by comparing
	 * the given name with names of all existing workspaces.
	 * 
	 * The result value can be null if no workspace found that
	 * matches the name.
	 * 
	 * @param bUpdateCache If true then the flag forces cache update 
	 * if workspace info was not found.
	 */
	ARShowWorkspaces.ARWorkspaceInfo getWorkspaceForName(String sName, 
			boolean bUpdateCache) throws SourceControlException
	{
		ARWorkspaceInfo result = null;
		boolean bCacheUpdated = false;
		
		// The first lookup loads the list and marks it as fresh so the retry below is skipped.
		if (_workspaces == null) {
			this._workspaces = queryWorkspaces();
			bCacheUpdated = true;
		}
		
		for (Iterator<ARWorkspaceInfo> iter = _workspaces.iterator(); iter.hasNext();) {
			ARWorkspaceInfo info = iter.next();
			if(info.getName().equals(sName)) {
				result = info;
				break;
			}
		}
		// We haven't found the workspace but we have just downloaded
		// the data any way, so there is no need to repeat the download
		if (result == null && !bCacheUpdated && bUpdateCache) {
			this._workspaces = queryWorkspaces();
			result = getWorkspaceForName(sName, false);
		}
		return result;
	}	
	
	/**
	 * This method finds the workspace info for a given file
	 * by comparing this file path with paths of all
	 * existing workspaces.
	 * 
	 * The result value can be null if no workspace found that
	 * matches the path.
	 * 
	 * @param bUpdateCache If true then the flag forces cache update 
	 * if workspace info was not found.
	 */
	private ARShowWorkspaces.ARWorkspaceInfo getWorkspaceInfo(File file, 
			boolean bUpdateCache) throws SourceControlException
	{
		ARWorkspaceInfo result = null;
		boolean bCacheUpdated = false;
		
		if (_workspaces == null) {
			this._workspaces = queryWorkspaces();
			bCacheUpdated = true;
		}

		// Relative paths are canonicalized; if that fails the absolute path is kept and only a
		// warning is logged.
		String sLocalPath = file.getAbsolutePath();
		if (!file.isAbsolute()) {
			try {
				sLocalPath = file.getCanonicalPath();
			} catch (IOException e) {
				Logger.getLogger().warn(e);
			}
		}

		for (Iterator<ARWorkspaceInfo> iter = _workspaces.iterator(); iter.hasNext();) {
			ARWorkspaceInfo info = iter.next();
			String sWSPath = info.getLocalPath();
			// The first workspace whose local path contains the file wins, so with nested
			// workspaces the result depends on list order.
			if(ARUtil.isChildFolder(sWSPath, sLocalPath)) {
				result = info;
				break;
			}
		}
		// We haven't found the workspace but we have just downloaded
		// the data any way, so there is no need to repeat the download
		if (result == null && !bCacheUpdated && bUpdateCache) {
			this._workspaces = queryWorkspaces();
			// Pass false to prevent more then one download
			result = getWorkspaceInfo(file, false);
		}
		return result;
	}
	
	public void resetCache() {
		// Setting the field to null makes the next lookup query the workspaces again.
		if (_workspaces != null) {
			this._workspaces.clear();
			this._workspaces = null;
		}
	}
	
	protected List <ARWorkspaceInfo> queryWorkspaces() throws SourceControlException
	{		
		ARShowWorkspaces showCmd = new ARShowWorkspaces(_description, _preferences);
		return showCmd.getWorkspaces(false);
	}


}
