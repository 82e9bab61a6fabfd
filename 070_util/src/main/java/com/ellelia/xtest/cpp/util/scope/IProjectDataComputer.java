package com.ellelia.xtest.cpp.util.scope;

import java.io.File;

/**
 * Interface for class which processes information about projects
 */
public interface IProjectDataComputer
{
  /**
   * @return true if information about at least one project is defined
   */
  public boolean hasAnyProjectDefined();

  //////////////////////////////////////////////////////////////////////////

  public FileProjectInfo getFileProjectInfo( final File file ) ;
}
