/*
 * Pairs a file with the project it belongs to and with its path inside that project; equality and
 * hash code use the file alone, so two infos for the same file are equal even when their projects
 * or paths differ.
 */
package com.ellelia.xtest.cpp.util.scope;

import java.io.File;

public class FileProjectInfo
{
  private final ProjectInfo _projectInfo;
  private final String _sProjectRelativeFilePath;
  private final File _originalFile;

  public FileProjectInfo( final File originalFile, final ProjectInfo projectInfo,
    final String sProjectRelativeFilePath)
  {
    _originalFile = originalFile;
    _projectInfo = projectInfo;
    _sProjectRelativeFilePath = sProjectRelativeFilePath;
  }
  
  public ProjectInfo getProjectInfo() {
    return _projectInfo;
  }
  
  public String getProjectRelativeFilePath() {
    return _sProjectRelativeFilePath;
  }
  
  public File getFile() {
    return _originalFile;
  }

  @Override
  public int hashCode(){
    return getFile().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof FileProjectInfo) {
      return ((FileProjectInfo)obj).getFile().equals(getFile());
    }
    return false;
  }
}
