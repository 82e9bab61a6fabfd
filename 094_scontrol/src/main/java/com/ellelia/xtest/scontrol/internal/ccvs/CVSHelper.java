/*
 * Supplies the CVS answers for the source-control helper: editing needs no prior checkout, no
 * annotate calculator is used, and a branch name comes from a revision number.
 */
package com.ellelia.xtest.scontrol.internal.ccvs;

import com.ellelia.xtest.scontrol.AbstractSourceControlHelper;

public class CVSHelper extends AbstractSourceControlHelper {

  @Override
  public boolean needsCheckoutBeforeEdit() {
    return false;
  } // needsCheckoutBeforeEdit

  @Override
  public String getBranchName( String sRevision ) {
    int idx = sRevision.lastIndexOf( '.' );
    if( idx <= 0 ) {
      Logger.getLogger().warn( "Invalid CVS version number: " + sRevision );
      return "HEAD";
    }
    return sRevision.substring( 0, idx );
  } // getBranchName

  @Override
  public boolean isUsingAnnotateCalculator() {
    return false;
  } // isUsingAnnotateCalculator
  
} // CVSHelper
