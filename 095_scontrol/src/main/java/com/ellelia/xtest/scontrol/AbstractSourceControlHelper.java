package com.ellelia.xtest.scontrol;

import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.ISourceControlHelper;

/**
 * Version Control Specific interface for handling operations dependent on implementation of Version
 * Control System.
 */
public abstract class AbstractSourceControlHelper implements ISourceControlHelper
{

  /**
   * Converts Source Control System Repository native path specification into internal
   * representation from the native form.
   * Native representation depends on implementation of certain Version Control System
   * such as Synergy, CVS, Subversion, ClearCase ...
   * @param sRepositoryPath Repository path in native form
   * @return Repository path in internal representation
   */
  @Override
  public IRepositoryPath toRepositoryPath( String sRepositoryPath )
    throws IllegalArgumentException
  {
    // Each call builds a new RepositoryPath straight from the native string; subclasses override
    // this when their native form needs conversion.
    return new RepositoryPath( sRepositoryPath );
  }

  /**
   * Converts Version Control System revision name to it's user readable form. The default
   * implementation returns name as is. This method has to be overridden in case of version
   * control systems where revision name can be encoded.
   * @param sRevision Revision name
   * @return Revision name ready for displaying to the user
   */
  public String getDisplayName( String sRevision ) {
    return sRevision;
  }

}
