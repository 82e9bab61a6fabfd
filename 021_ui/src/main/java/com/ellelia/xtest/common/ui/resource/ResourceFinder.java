package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.PathUtil;
import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.text.StringIgnoreCase;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;
import com.ellelia.xtest.resource.api.IProjectContainer;
import com.ellelia.xtest.resource.api.IResource;
import com.ellelia.xtest.resource.api.IResourceContainer;
import com.ellelia.xtest.resource.api.IWorkspace;
import com.ellelia.xtest.resource.api.ResourceException;
import com.ellelia.xtest.resource.api.util.ResourceTraverser;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves workspace-relative or repository paths to workspace files, caching directory children
 * and a name-to-files index until resetCaches is called.
 */
public class ResourceFinder {
	/** Workspace. */
	private final IWorkspace _workspace;

	/**
	 * Keyed by container path; filled lazily by getChildren and never refreshed, so stale listings
	 * persist until resetCaches.
	 */
	private final Map<StringIgnoreCase, IResource[]> _cachedPathChildren;
	/**
	 * Name index built by one full traversal the first time it is needed; an empty map means "not
	 * built yet".
	 */
	private final Map<StringIgnoreCase, List<IFile>> _fileNames;
	/** Container the name index was built from. */
	private IResourceContainer _fileNamesRoot;
	/**
	 * Decides whether cache keys compare names case-insensitively, matching the host file system.
	 */
	private final boolean _bIgnoreCase = PathUtil.caseInsensitiveFileSystem();

	/**
	 * Creates new object.
	 * 
	 * @param workspace Workspace to find in
	 */
	public ResourceFinder(IWorkspace workspace) {
		_workspace = workspace;
		_cachedPathChildren = new HashMap<StringIgnoreCase, IResource[]>();
		_fileNames = new HashMap<StringIgnoreCase, List<IFile>>();
	}

	/**
	 * Call after workspace changes; otherwise lookups keep returning the children and file lists
	 * seen earlier.
	 */
	public void resetCaches() {
		_cachedPathChildren.clear();
		_fileNames.clear();
	}

	/**
	 * Returns file in workspace for given path.
	 */
	public IFile[] findFiles(String sWorkspacePath, IRepositoryPath path) {
		return findFiles(sWorkspacePath, path, true);
	}

	/**
	 * Returns file in workspace for given path.
	 * @param sWorkspacePath Path to resource in workspace
	 * @param path Repository path object
	 * @param bScanWorkspace flag to indicate if whole workspace should be scanned
	 * @return Found files for given path and path file name, never null
	 */
	public IFile[] findFiles(String sWorkspacePath, IRepositoryPath path, boolean bScanWorkspace) {
		if (!_workspace.isOpen()) {
			return NO_FILES;
		}
		String sRepositoryPath = path != null ? path.toExternalForm() : null;
		String sRepositoryFileName = path != null ? path.getFileName() : null;
		return findFiles(sWorkspacePath, sRepositoryPath, sRepositoryFileName, bScanWorkspace);
	}

	/**
	 * Lookup order: workspace path with the first segments as project, then workspace-name and
	 * nested-folder project path, then repository path, then a name scan. A direct hit returns
	 * exactly one file.
	 */
	public IFile[] findFiles(String sWorkspacePath, String sRepositoryPath, String sRepositoryFileName, boolean bScanWorkspace) {
		if (!_workspace.isOpen()) {
			return NO_FILES;
		}
		String sFileName = null;
		IFile file = null;
		// Per-call cache, so a project name tried at several steps is resolved only once per
		// lookup.
		Map<String, IProject> projectCache = new HashMap<String, IProject>();
		if (UString.isNonEmptyTrimmed(sWorkspacePath)) {
			String[] asPathSegments = PathUtil.splitPath(sWorkspacePath);
			if (asPathSegments.length > 0) {
				sFileName = asPathSegments[asPathSegments.length - 1];
				file = findByWorkspacePath(_workspace, asPathSegments, projectCache);
				if (file == null) {
					// try again with hierarchical projects
					file = findByFullWorkspacePath(_workspace, asPathSegments, projectCache);
				}
			}
		}
		if (file == null && UString.isNonEmpty(sRepositoryPath)) {
			// try again with repository path
			sFileName = sRepositoryFileName;
			// Skipped when the repository path equals the workspace path, since that path has
			// already been tried.
			if (!sRepositoryPath.equalsIgnoreCase(sWorkspacePath)) {
				// Convert repository URL to a path
				int index = sRepositoryPath.indexOf("://"); //$NON-NLS-1$
				if (index > 0) {
					// Convert to URL and get a path
					try {
						sRepositoryPath = (new URL(sRepositoryPath)).getPath();
					} catch (MalformedURLException e) {
						Logger.getLogger().warn(e);
					}
				}
				String[] asPathSegments = PathUtil.splitPath(sRepositoryPath);
				file = findByWorkspacePath(_workspace, asPathSegments, projectCache);
			}
		}
		if (file != null) {
			return new IFile[] { file };
		}

		if (bScanWorkspace && sFileName != null) {
			Logger.getLogger().info(
					MessageFormat.format("Scanning workspace for file name: {0}", //$NON-NLS-1$
							sFileName));
			// The scan is narrowed to the project named by the first segment when that project is
			// open; otherwise the whole workspace is scanned.
			String sPathToScan = (sWorkspacePath != null) ? sWorkspacePath : sRepositoryPath;
			if (sPathToScan != null) {
				IResourceContainer root = _workspace;
				String[] asPathSegments = PathUtil.splitPath(sPathToScan);
				if (asPathSegments.length > 0) {
					IProject project = getProjectForPath(_workspace, asPathSegments[0], projectCache);
					if (project != null && project.isOpen()) {
						Logger.getLogger().info(
								"Scanning limited to project: " //$NON-NLS-1$
										+ project.getName());
						root = project;
					}
				}
				// Find all files in the workspace (or the project specified)
				// with the same name
				IFile[] aFiles = findAllFilesWithName(root, sFileName);
				if (aFiles != null) {
					// Sorted against the scanned path, so closer matches come first.
					Arrays.sort(aFiles, new ResourceComparator(sPathToScan, aFiles));
					return aFiles;
				}
			}
		}

		return NO_FILES;
	}

	public IFile[] findAllFilesWithName(String sFileName) {
		if (!_workspace.isOpen()) {
			return NO_FILES;
		}

		return findAllFilesWithName(_workspace, sFileName);
	}

	/**
	 * Find all files with a given name in the workspace
	 * @param root Container to search in
	 * @param sFileName File name to search for
	 * @return Array of found files, never <code>null</code>
	 */
	private IFile[] findAllFilesWithName(IResourceContainer root, String sFileName) {
		List<IFile> result = null;
		try {
			// The index is built from the root scanned and rebuilt when a different root is
			// requested.
			synchronized (_fileNames) {
				if (_fileNames.isEmpty() || !root.equals(_fileNamesRoot)) {
					_fileNames.clear();
					_fileNamesRoot = root;
					final AppFileCollector collector = new AppFileCollector(_fileNames, _bIgnoreCase);
					final ResourceTraverser resourceTraverser = new ResourceTraverser(collector);
					resourceTraverser.traverse(root);
				}

				result = _fileNames.get(new StringIgnoreCase(sFileName, _bIgnoreCase));
			}
		} catch (ResourceException re) {
			Logger.getLogger().error(re);
		}
		if (result != null) {
			return result.toArray(new IFile[result.size()]);
		} else {
			return NO_FILES;
		}
	}

	/** Number of leading path segments checked as possible project names. */
	public static final int PROJECT_SEARCH_DEPTH = 3;

	private IFile findByWorkspacePath(IWorkspace workspace, String[] asPathSegments, Map<String, IProject> projectsCache) {
		IFile file = null;
		try {
			// check each of the first PROJECT_SEARCH_DEPTH segments as a possible project
			int limit = Math.min(PROJECT_SEARCH_DEPTH, asPathSegments.length);
			for (int i = 0; i < limit; i++) {
				IProject project = getProjectForPath(workspace, asPathSegments[i], projectsCache);
				if (project != null && project.isOpen()) {
					String sFilePath = join(asPathSegments, i + 1);
					file = findFile(project, sFilePath);
					if (file != null) {
						break;
					}
				}
			}
		} catch (IllegalArgumentException iae) {
			Logger.getLogger().warn(iae);
		}
		return file;
	}

	private IFile findByFullWorkspacePath(IWorkspace workspace, String[] asPathSegments, Map<String, IProject> projectsCache) {
		IFile file = null;
		String[] asFullProjectPath = getFullProjectPath(workspace, asPathSegments);
		if (!UArrays.isEmpty(asFullProjectPath)) {
			String sProjectPath = join(asFullProjectPath, 1);
			IProject project = getProjectForPath(workspace, sProjectPath, projectsCache);
			if (project != null && project.isOpen()) {
				String sFilePath = join(asPathSegments, asFullProjectPath.length);
				file = findFile(project, sFilePath);
			}

		}
		return file;
	}

	/**
	 * Returns the workspace name, the nested workspace folders, and the first segment that is no
	 * folder, assumed to be the project; null if the first segment is not the workspace name or no
	 * segment remains for the project.
	 */
	private static String[] getFullProjectPath(IWorkspace workspace, String[] asPathComponents) {
		if (UArrays.isEmpty(asPathComponents)) {
			return null;
		}

		String sWorkspaceName = workspace.getName();

		// Check if the path begins with the workspace name
		if (!asPathComponents[0].equalsIgnoreCase(sWorkspaceName)) {
			return null;
		}

		int projectIndex = 1;
		IProjectContainer[] folders = workspace.getWorkspaceFolders();

		for (int i = 1; i < asPathComponents.length; i++) {
			final IProjectContainer folder = getFolder(folders, asPathComponents[i]);
			if (folder == null) {
				// stop at IProject path, good chance this was the last folder
				projectIndex = i;
				break;
			}

			folders = folder.getWorkspaceFolders();
		}

		// Example: "ws/f1/proj/A.java" with folder f1 gives projectIndex 2 and ["ws","f1","proj"].
		final String[] asPath = new String[1 + projectIndex];
		// If every segment matched a folder, projectIndex stays 1, so only a path of at least two
		// segments gets a result.
		if (asPath.length > asPathComponents.length) {
			return null;
		}
		System.arraycopy(asPathComponents, 0, asPath, 0, asPath.length);
		return asPath;
	}

	private static IProjectContainer getFolder(IProjectContainer[] folders, String sName) {
		if (UArrays.isEmpty(folders)) {
			return null;
		}

		for (IProjectContainer folder : folders) {
			if (sName.equalsIgnoreCase(folder.getName())) {
				return folder;
			}
		}

		return null;
	}

	private static IProject getProjectForPath(IWorkspace workspace, String sProjectPath, Map<String, IProject> projectsCache) {
		if (UString.isEmptyTrimmed(sProjectPath)) {
			return null;
		}

		// Keys are lower-cased, so names differing only in case share one cached result, including
		// a cached null.
		String sCacheKey = sProjectPath.toLowerCase();

		if (projectsCache.containsKey(sCacheKey)) {
			return projectsCache.get(sCacheKey);
		}

		IProject project = workspace.getProjectForPath(sProjectPath);
		projectsCache.put(sCacheKey, project);

		return project;
	}

	/**
	 * Joins segments from fromIndex onward with the file separator; gives "" when fromIndex is at
	 * or past the end.
	 */
	private static String join(String[] asComponents, int fromIndex) {
		StringBuilder buffer = new StringBuilder(64);
		for (int i = fromIndex; i < asComponents.length; i++) {
			if (i > fromIndex) {
				buffer.append(IStringConstants.FILE_SEPARATOR);
			}

			buffer.append(asComponents[i]);
		}

		return buffer.toString();
	}

	/**
	 * Find a file resource by project relative path
	 * @param project Project
	 * @param sRelativePath Path relative to project
	 * @return File resource
	 */
	private IFile findFile(IResourceContainer project, String sRelativePath) {
		IFile result = null;
		IResourceContainer dir = project;
		String[] asComponents = PathUtil.splitPath(sRelativePath);

		try {
			for (int i = 0; i < asComponents.length; i++) {
				// An empty or missing child list ends the walk with no result.
				IResource[] aResources = getChildren(dir);
				if (aResources == null) {
					break;
				}
				IResource child = getResource(aResources, asComponents[i]);
				if (child == null) {
					break;
				}
				// Only the last segment may be a file; a file in the middle, or a folder at the
				// end, gives null.
				if (i == (asComponents.length - 1) && child instanceof IFile) {
					result = (IFile) child;
					break;
				} else if (child instanceof IResourceContainer) {
					dir = (IResourceContainer) child;
				}
			}
		} catch (ResourceException re) {
			Logger.getLogger().warn(re);
		}

		return result;
	}

	/**
	 * Gets children from IResourceContainer. Optimization - cache of children array
	 * @param dir IResourceContainer
	 * @return cached array of children
	 * @throws ResourceException
	 */
	private IResource[] getChildren(IResourceContainer dir) throws ResourceException {
		IPath path = dir.getPath();
		if (path == null) {
			Logger.getLogger().warn("IRescourceContainer path was null"); //$NON-NLS-1$
			return new IResource[0];
		}
		StringIgnoreCase containerKey = new StringIgnoreCase(path.toExternalForm(), _bIgnoreCase);
		IResource[] aCached = _cachedPathChildren.get(containerKey);
		if (aCached != null) {
			return aCached;
		}
		IResource[] aResources = dir.getChildren();
		_cachedPathChildren.put(containerKey, aResources);
		return aResources;
	}

	/**
	 * Exact, case-sensitive match, unlike the case handling of the cache keys.
	 */
	private static IResource getResource(IResource[] aResources, String sName) {
		for (IResource aResource : aResources) {
			if (sName.equals(aResource.getName())) {
				return aResource;
			}
		}

		return null;
	}

	/**
	 * Groups every visited file under its name, keeping duplicates from different folders in one
	 * list.
	 */
	private static final class AppFileCollector implements ResourceTraverser.IFileVisitor {

		private final Map<StringIgnoreCase, List<IFile>> _result;
		private final boolean _bIgnoreCase;

		private AppFileCollector(Map<StringIgnoreCase, List<IFile>> result, boolean bIgnoreCase) {
			_result = result;
			_bIgnoreCase = bIgnoreCase;
		}

		@Override
		public void visit(IFile file) {
			final String sName = file.getName();
			StringIgnoreCase key = new StringIgnoreCase(sName, _bIgnoreCase);
			List<IFile> files = _result.get(key);
			if (files == null) {
				files = new ArrayList<IFile>();
				_result.put(key, files);
			}
			files.add(file);
		}
	}

	private static final IFile[] NO_FILES = new IFile[0];
}
