/*
 * Queries a list of project data computers in list order, so earlier computers take priority: the
 * first non-null FileProjectInfo is returned and later computers are not asked.
 */
package com.ellelia.xtest.cpp.util.scope;

import java.io.File;
import java.util.List;

/**
 * Combines several project data computers; the first one that knows a file wins.
 */
public class AggregatedProjectDataComputer implements IProjectDataComputer
{
  // //////////////////////////////////////////////////////////////////////////
  // Fields

  private final List<IProjectDataComputer> _computers;

  // //////////////////////////////////////////////////////////////////////////
  // Ctors

  public AggregatedProjectDataComputer(
    final List<IProjectDataComputer> computers )
  {
    // The list is stored, not copied, so later changes to it alter the search.
    _computers = computers;
  }

  // //////////////////////////////////////////////////////////////////////////
  // Methods

  @Override
  public boolean hasAnyProjectDefined()
  {
    // True as soon as any computer reports a project; an empty list yields false.
    for ( final IProjectDataComputer computer : _computers )
    {
      if ( computer.hasAnyProjectDefined() )
      {
        return true;
      }
    }

    return false;
  }

  // ///////////////////////////////////////////////////////////////////////

  @Override
  public FileProjectInfo getFileProjectInfo( final File file )
  {
    FileProjectInfo fileProjectInfo = null;
    for ( final IProjectDataComputer computer : _computers )
    {
      // When every computer returns null, or the list is empty, the result is null.
      fileProjectInfo = computer.getFileProjectInfo( file );
      if ( fileProjectInfo != null )
      {
        break;
      }
    }

    return fileProjectInfo;
  }

}
