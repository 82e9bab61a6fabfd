/*
 * Adapts the generic source-control helper to AccuRev. Revision names are split to find their
 * stream, which serves as the branch. Depot path strings are parsed into ARPath objects, with a
 * generic path as the fallback. Fixed flags tell callers that files must be checked out before
 * editing and that no annotate calculator is used.
 */
package com.ellelia.xtest.scontrol.internal.accurev;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;
import com.ellelia.xtest.scontrol.api.SourceControlException;
import com.ellelia.xtest.scontrol.internal.accurev.cmd.ARUtil;

/**
 * AccuRev specific functionality.
 */
public class ARHelper extends AbstractSourceControlHelper{
 
  /** 
   * Extracts branch name from revision name. Revision names in AccuRev have the following form:  
   * "<i>StreamName</i>/<i>Transaction#</i>".
   * @param sRevisionName
   * @return branch name.
   */
  @Override
  public String getBranchName( String sRevisionName ) {
    // An unparsable revision name is logged and mapped to the branch "HEAD" rather than passed on
    // as an exception.
    try {
      return ARUtil.getStreamName( sRevisionName );
    }
    catch( SourceControlException e ) {
      Logger.getLogger().warn( "Invalid revision name: "+sRevisionName );
      return "HEAD";
    }
  }
  
  /** 
   * {@inheritDoc}
   */
  @Override
  public IRepositoryPath toRepositoryPath( String sRepositoryPath ) 
    throws IllegalArgumentException
  {
    // Parsing returns null when the string holds neither "\.\" nor "/./"; the caller then gets a
    // plain RepositoryPath instead of an exception.
    IRepositoryPath arpath = ARPath.parse( sRepositoryPath );
    if( arpath != null ) {
      return arpath;
    }
    Logger.getLogger().warn( "Cannot parse accurev repository path: "+sRepositoryPath );
    return new RepositoryPath( sRepositoryPath );
  }

  public boolean needsCheckoutBeforeEdit() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isUsingAnnotateCalculator() {
    return false;
  }
  
}
