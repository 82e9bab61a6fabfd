package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.ICheckstyleQuickfix;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.LocationSourceChange;
import com.ellelia.xtest.results.api.quickfix.IQuickfixStatus;

import java.util.List;

public class AddWhiteSpaceFix extends AbstractCheckstyleTextFix implements ICheckstyleQuickfix.Factory
{

  /** Creates a new instance of this object. */
  public AddWhiteSpaceFix()
  {
    super();
  }

  //////////////////////////////////////////////////////////////////////////////
  // Imported interfaces
  // <editor-fold defaultstate="collapsed">

  public ICheckstyleQuickfix instanceFor( IViolation problem )
  {
    return this;
  }

  public boolean isAggregable()
  {
    return true;
  }

  public String getGroupLabel()
  {
    return "Insert space character"; // $NON-NLS-1$
  }

  public String getLabel( IViolation violation )
  {
    return getGroupLabel();
  }

  /**
   * Prefixes a space to the token returned by the base getTextToken, so a token "=" becomes " =".
   */
  public String getProposal( IViolation problem )
  {
    return " " //$NON-NLS-1$
           + getTextToken( problem );
  }

  public IQuickfixStatus run( List<IViolation> problems, IProgressMonitor monitor )
  {
    CheckstyleQuickfixResult result = new CheckstyleQuickfixResult();

    for( IViolation problem : problems ) {

      IResultLocation location = problem.getResultLocation();

      if( location != null ) {
        String sChanged = getProposal( problem );
        LocationSourceChange change = new LocationSourceChange( location.getTestableInput(),
                                                                location.getSourceRange(),
                                                                sChanged );
        result.addChange( change );
      }
    }

    return result;
  }

  // </editor-fold>
}
