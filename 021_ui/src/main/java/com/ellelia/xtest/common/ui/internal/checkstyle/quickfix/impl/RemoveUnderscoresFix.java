/*
 * Strips leading underscores from a flagged name and renames every occurrence of that name. A
 * single aggregable instance acts as both factory and fix. instanceFor returns it only when the
 * token, read with ChangeNameFix.RemoveSemicolonExtractor, starts with an underscore, and returns
 * null otherwise. run rechecks each violation and collects all renames into one shared result
 * through QuickfixUtil.replaceAllWords.
 */
package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.ICheckstyleQuickfix;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.quickfix.IQuickfixStatus;

import java.util.List;

public class RemoveUnderscoresFix extends AbstractCheckstyleTextFix implements ICheckstyleQuickfix.Factory
{

  /** Creates a new instance of this object. */
  public RemoveUnderscoresFix()
  {
    super();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Imported interfaces
  // <editor-fold defaultstate="collapsed">

  public ICheckstyleQuickfix instanceFor( IViolation problem )
  {
    if( willWork( problem ) ) {
      return this;
    }
    return null;
  }

  @Override
  protected synchronized String getTextToken( IViolation problem )
  {
    return getTextToken( problem, new ChangeNameFix.RemoveSemicolonExtractor() );
  }

  private boolean willWork( IViolation problem )
  {
    String sContent = getTextToken( problem );
    return sContent.startsWith( "_" ); //$NON-NLS-1$
  }

  public boolean isAggregable()
  {
    return true;
  }

  public String getGroupLabel()
  {
    return "Remove the starting '_' from the name"; //$NON-NLS-1$
  }

  public String getLabel( IViolation violation )
  {
    return getGroupLabel();
  }

  public String getProposal( IViolation problem )
  {
    String sResult = getTextToken( problem );
    // Removes every leading underscore, so "__count" becomes "count" and "___" becomes an empty
    // string.
    while( sResult.startsWith( "_" ) ) { //$NON-NLS-1$
      sResult = sResult.substring( 1 );
    }
    return sResult;
  }

  public IQuickfixStatus run( List<IViolation> problems, IProgressMonitor monitor ) 
  {
    CheckstyleQuickfixResult result = new CheckstyleQuickfixResult();
    for( IViolation problem : problems ) {
      if( !willWork( problem ) ) {
        // One non-applicable violation aborts the whole run with a fresh Failed result, and the
        // changes already gathered in result are dropped.
        Logger.getLogger().warn( "Quickfix not applicable to " + problem ); //$NON-NLS-1$
        return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
      }

      IResultLocation location = problem.getResultLocation();
      String sChanged = getProposal( problem );
      String sWord = getTextToken( problem );
      // Each rename is added to the same result object, so a run over several violations returns
      // them together.
      QuickfixUtil.replaceAllWords( sWord, sChanged, location.getTestableInput(), result );
    }

    return result;
  }

  // </editor-fold>
}
