/*
 * Supplies Serena-specific answers to the generic source control helper. Items must be checked out
 * before editing, and annotation goes through the annotate calculator. Repository path strings are
 * parsed as SDPath, with a plain RepositoryPath as the fallback.
 */
package com.ellelia.xtest.scontrol.internal.serena;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;
import com.ellelia.xtest.scontrol.RepositoryPath;
import com.ellelia.xtest.scontrol.api.IRepositoryPath;

/**
 * Provide functionality specific for Serena.
 */
public class SDHelper extends AbstractSourceControlHelper {

  @Override
  public String getBranchName( String sRevision ) {
    // The branch is the text before the first '#', or else before the last '.'. For example,
    // "REL#3" gives "REL" and "1.2.3" gives "1.2", while "7" or "#4" stay "HEAD".
    String sResult = "HEAD";
    int idx = sRevision.indexOf( '#' );
    if( idx < 0 ) {
      idx = sRevision.lastIndexOf( '.' );
    }
    if( idx > 0 ) {
      sResult = sRevision.substring( 0, idx );
    }
    return sResult;
  }

  @Override
  public boolean needsCheckoutBeforeEdit() {
    return true;
  }

  @Override
  public IRepositoryPath toRepositoryPath( String sRepositoryPath ) throws IllegalArgumentException {
    IRepositoryPath result = SDPath.parse( sRepositoryPath );
    if( result != null ) {
      return result;
    }
    // A string that cannot be parsed is logged and wrapped generically instead of being rejected.
    Logger.getLogger().warn( "Cannot parse serena repository path: " + sRepositoryPath );
    return new RepositoryPath( sRepositoryPath );
  }

  @Override
  public boolean isUsingAnnotateCalculator() {
    return true;
  }

}
