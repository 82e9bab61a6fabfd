/*
 * Wraps a workspace file as a testable input. File questions are answered from the file itself,
 * and project questions from the project it belongs to. Attributes added by callers are kept in a
 * local map and read back by name. When the file has no project, each project accessor logs a
 * warning and returns a fallback: an empty id or name, a null location, or "/" as the path.
 * getProjectRelativePath builds on getProjectPath by stripping that prefix from the file's own
 * path.
 */
package com.ellelia.xtest.resource.api.util;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.resource.api.IFile;
import com.ellelia.xtest.resource.api.IPath;
import com.ellelia.xtest.resource.api.IProject;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Simple adapter for in-workspace files to {@link IProjectFileTestableInput}.
 */
public class TestableInputAdapter implements IProjectFileTestableInput
{
// Members
  private final IFile _file;
  /**
   * Maps each attribute name to its latest value, so adding an existing name replaces it.
   * getAttributeNames returns the map's live key view.
   */
  private final Map<String,String> _attrs = new HashMap<String,String>();


// Constructors

  /**
   * Construct a new adapter.
   * @param file the file to adapt.
   */
  public TestableInputAdapter( IFile file )
  {
    _file = file;
  }


// Implementation: IFileTestableInput

  @Override
  public File getFileLocation()
  { return _file.getFile(); }


  /**
   * No encoding is reported; null is returned for every file.
   */
  @Override
  public String getEncoding()
  { return null; }
  
  @Override
  public String getName() 
  { return _file.getName(); }

  
  @Override
  public void addAttribute( String sName, String sValue )
  { _attrs.put( sName, sValue ); }


// Implementation: IProjectFileTestableInput

  @Override
  public Set<String> getAttributeNames()
  { return _attrs.keySet(); }


  @Override
  public String getAttribute( String sName )
  { return _attrs.get( sName ); }


  @Override
  public String getProjectId()
  {
    IProject project = _file.getProject();
    if(project != null) {
      return project.getProjectId();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return "";
  }

  
  @Override
  public String getProjectName()
  {
    IProject project = _file.getProject();
    if(project != null) {
      return project.getName();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return "";
  }


  @Override
  public File getProjectLocation()
  {
    IProject project = _file.getProject();
    if(project != null) {
      return project.getFile();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    return null;
  }


  @Override
  public String getProjectPath()
  {
    IProject project = _file.getProject();
    if(project != null) {
      IPath path = project.getPath();
      return path.toExternalForm();
    }
    Logger.getLogger().warn( "Null project for IFile: " + _file.getPath().toOSString() );
    // With no project the path is "/", so getProjectRelativePath strips only the leading
    // separator; for example, "/src/A.java" gives "src/A.java".
    return "/";
  }


  @Override
  public String getProjectRelativePath()
  {
    IPath path = _file.getPath();
    String sRelPath = path.toExternalForm();
    String sProjectPath = getProjectPath();
    // The extra character skipped is the separator after the project path, unless the project
    // path already ends with one; for example
    // "/p/src/A.java" with project "/p" gives "src/A.java".
    if(sRelPath.startsWith(sProjectPath)) {
      sRelPath = sRelPath.substring( sProjectPath.endsWith( "/" ) ? sProjectPath.length() : sProjectPath.length() + 1 );
    }
    // A file path that does not start with the project path is returned unchanged, still in
    // external form.
    return sRelPath;
  }


}
