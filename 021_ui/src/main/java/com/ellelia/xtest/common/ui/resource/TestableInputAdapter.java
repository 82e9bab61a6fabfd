package com.ellelia.xtest.common.ui.resource;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Testable input adapter for IFile.
 */
public class TestableInputAdapter implements IProjectFileTestableInput {
	private final IFile _file;
	private final Map<String, String> _attrs = new HashMap<String, String>();

	public TestableInputAdapter(IFile file) {
		_file = file;
	}

	/**
	 * Each getter below reads the file's current project; when there is none it logs a warning and
	 * returns a fallback.
	 */
	public File getFileLocation() {
		return _file.getFile();
	}

	public String getEncoding() {
		// Null means no encoding is specified for this input.
		return null;
	}

	public String getName() {
		return _file.getName();
	}

	public void addAttribute(String sName, String sValue) {
		_attrs.put(sName, sValue);
	}

	public Set<String> getAttributeNames() {
		return _attrs.keySet();
	}

	public String getAttribute(String sName) {
		return _attrs.get(sName);
	}

	@Override
	public String getProjectId() {
		IProject project = _file.getProject();
		if (project != null) {
			return project.getProjectId();
		}
		Logger.getLogger().warn("Null project for IFile: " + _file.getPath().toOSString()); //$NON-NLS-1$
		return ""; //$NON-NLS-1$
	}

	public String getProjectName() {
		IProject project = _file.getProject();
		if (project != null) {
			return project.getName();
		}
		Logger.getLogger().warn("Null project for IFile: " + _file.getPath().toOSString()); //$NON-NLS-1$
		return ""; //$NON-NLS-1$
	}

	public File getProjectLocation() {
		IProject project = _file.getProject();
		if (project != null) {
			return project.getFile();
		}
		Logger.getLogger().warn("Null project for IFile: " + _file.getPath().toOSString()); //$NON-NLS-1$
		return null;
	}

	@Override
	public String getProjectPath() {
		IProject project = _file.getProject();
		if (project != null) {
			IPath path = project.getPath();
			return path.toExternalForm();
		}
		Logger.getLogger().warn("Null project for IFile: " + _file.getPath().toOSString()); //$NON-NLS-1$
		// "/" is the fallback when there is no project, so getProjectRelativePath then strips only
		// the leading slash.
		return "/"; //$NON-NLS-1$
	}

	@Override
	public String getProjectRelativePath() {
		IPath path = _file.getPath();
		String sRelPath = path.toExternalForm();
		String sProjectPath = getProjectPath();
		// The extra character dropped is the separator after the project path, unless the project
		// path already ends with one, e.g. "/proj/src/A.java" becomes "src/A.java".
		if (sRelPath.startsWith(sProjectPath)) {
			sRelPath = sRelPath.substring(sProjectPath.endsWith("/") ? sProjectPath.length() : sProjectPath.length() + 1); //$NON-NLS-1$
		}
		return sRelPath;
	}
}
