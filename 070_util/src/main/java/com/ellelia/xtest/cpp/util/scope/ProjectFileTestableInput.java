/*
 * Adapts a FileProjectInfo to the project-file input interface: file and project queries are
 * passed to the wrapped info and its ProjectInfo, while a private Properties holds free-form
 * string attributes. Two inputs are equal when their file locations are equal, whatever their
 * projects or attributes.
 */
package com.ellelia.xtest.cpp.util.scope;

import com.ellelia.xtest.common.api.IProjectFileTestableInput;
import com.ellelia.xtest.cpp.util.FileEncodingUtil;

import java.io.File;
import java.util.Properties;
import java.util.Set;

public class ProjectFileTestableInput implements IProjectFileTestableInput
{

  private final FileProjectInfo _fileProjectInfo;
  /**
   * Each instance has its own attribute table, not shared with other inputs for the same file.
   */
  private final Properties _attributes = new Properties();
  
  public ProjectFileTestableInput( final FileProjectInfo fileProjectInfo )
  {
    _fileProjectInfo = fileProjectInfo;
  }
  
  public ProjectInfo getProjectInfo() {
    return _fileProjectInfo.getProjectInfo();
  }
  
  @Override
  public File getFileLocation() {
    return _fileProjectInfo.getFile();
  }

  @Override
  public String getName() {
    // The name is the last element of the file location.
    return getFileLocation().getName();
  }
  
  @Override
  public String getProjectId() {
    return _fileProjectInfo.getProjectInfo().getProjectId();
  }

  @Override
  public File getProjectLocation() {
    return _fileProjectInfo.getProjectInfo().getProjectLocation();
  }

  @Override
  public String getProjectName() {
    return _fileProjectInfo.getProjectInfo().getProjectName();
  }

  @Override
  public String getProjectPath() {
    return _fileProjectInfo.getProjectInfo().getProjectPath();
  }
  
  @Override
  public int hashCode()
  {
    return getFileLocation().hashCode();
  }
  
  @Override
  public boolean equals( final Object obj )
  {
    return (obj instanceof ProjectFileTestableInput) &&
      ( getFileLocation().equals( ((ProjectFileTestableInput) obj).getFileLocation() ) );
  }
  
  @Override
  public void addAttribute( final String sKey, final String sValue )
  {
    // A null value removes the key, since Properties, like Hashtable, rejects null values; a null
    // key throws NullPointerException on either path.
    if ( sValue == null ) {
      _attributes.remove( sKey );
      return;
    }

    _attributes.setProperty(  sKey, sValue );
  }
  
  @Override
  public String getAttribute( final String sKey ) {
    return _attributes.getProperty( sKey );
  }

  @Override
  public Set<String> getAttributeNames() {
    //stringPropertyNames allows to avoid check for null
    return _attributes.stringPropertyNames();
  }

  @Override
  public String getProjectRelativePath()
  {
    return _fileProjectInfo.getProjectRelativeFilePath();
  }

  @Override
  public String getEncoding()
  {
    // FileEncodingUtil.getFileEncoding takes no argument, so the answer does not depend on this
    // file.
    return FileEncodingUtil.getFileEncoding();
  }
}
