/*
 * Adapts a resource-API file to the testable-input interface: the file location and name come
 * straight from the wrapped file, and each project getter asks that file for its project. When the
 * project is null, each project getter logs a warning and falls back to an empty id, an empty
 * name, a null location, or "/" as the project path. Attributes are kept in a per-instance map
 * that starts empty. getProjectRelativePath builds on getProjectPath, so a file without a project
 * gets its path measured from "/".
 */
package com.ellelia.xtest.common.resource;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * IProjectFileTestableInput adapter of a given IFile.
 */
public class TestableInputAdapter implements IProjectFileTestableInput {

  private final IFile _file;

  /**
   * Adding an existing name replaces its value, and getAttributeNames returns the map's live key
   * set, so later additions also show up in a set returned earlier.
   */
  private final Map<String,String> _attrs = new HashMap<String,String>();

  /**
   * Creates this adapter, which wraps a given file.
   */
  public TestableInputAdapter( IFile file ) {
    _file = file;
  }

  @Override
  public File getFileLocation() {
    return _file.getFile();
  }

  @Override
  public String getEncoding() {
    return null;
  }

  @Override
  public String getName() {
    return _file.getName();
  }

  @Override
  public void addAttribute( String sName, String sValue ) {
    _attrs.put( sName, sValue );
  }

  @Override
  public Set<String> getAttributeNames() {
    return _attrs.keySet();
  }

  @Override
  @SuppressWarnings("deprecation")
  public String getAttribute( String sName ) {
    return _attrs.get( sName );
  }

  @Override
  public String getProjectId() {
    // The project is fetched from the wrapped file on every call, so no project state is cached in
    // this adapter.
    IProject project = _file.getProject();
    if( project != null ) {
      return project.getProjectId();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return "";
  }

  @Override
  public String getProjectName() {
    IProject project = _file.getProject();
    if( project != null ) {
      return project.getName();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return "";
  }

  @Override
  public File getProjectLocation() {
    IProject project = _file.getProject();
    if( project != null ) {
      return project.getFile();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return null;
  }

  @Override
  public String getProjectPath() {
    IProject project = _file.getProject();
    if( project != null ) {
      IPath path = project.getPath();
      return path.toExternalForm();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    // With "/" as the project path, getProjectRelativePath strips just the leading separator, e.g.
    // "/proj/A.java" becomes "proj/A.java".
    return "/";
  }

  @Override
  public String getProjectRelativePath() {
    IPath path = _file.getPath();
    String sRelPath = path.toExternalForm();
    String sProjectPath = getProjectPath();
    // Strips the project path plus one separator character unless the project path already ends
    // with one, e.g. "/proj/src/A.java" with project "/proj" gives "src/A.java". If the path
    // equals the project path exactly, length + 1 runs past the end and substring throws.
    if( sRelPath.startsWith( sProjectPath ) ) {
      sRelPath = sRelPath.substring( sProjectPath.endsWith( "/" ) ? sProjectPath.length() : sProjectPath.length() + 1 );
    }
    return sRelPath;
  }
}
