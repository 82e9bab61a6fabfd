package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.ICheckstyleQuickfix;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.LocationSourceChange;
import com.ellelia.xtest.results.api.quickfix.IQuickfixStatus;

import java.util.List;

public class RemoveWhiteSpaceFix extends AbstractCheckstyleTextFix implements ICheckstyleQuickfix.Factory
{

  /** Creates a new instance of this object. */
  public RemoveWhiteSpaceFix()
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

  private boolean willWork( IViolation problem )
  {
    String sContent = getTextToken( problem );
    // A null token makes the fix inapplicable here instead of failing later in getProposal.
    if( sContent != null && sContent.startsWith( " " ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  @Override
  protected synchronized String getTextToken( IViolation problem )
  {
    return getTextToken( problem, new WSExtractorImpl() );
  }

  public boolean isAggregable()
  {
    return true;
  }

  public String getLabel( IViolation violation )
  {
    return getGroupLabel();
  }

  public String getGroupLabel()
  {
    return "Remove space character"; //$NON-NLS-1$
  }

  public String getProposal( IViolation problem )
  {
    String sResult = getTextToken( problem );
    // For example, the token "  =" yields "=".
    while( sResult.startsWith( " " ) ) { //$NON-NLS-1$
      sResult = sResult.substring( 1 );
    }
    return sResult;
  }

  public IQuickfixStatus run( List<IViolation> problems, IProgressMonitor monitor )
  {
    CheckstyleQuickfixResult result = new CheckstyleQuickfixResult();
    for( IViolation problem : problems ) {
      if( !willWork( problem ) ) {
        Logger.getLogger().warn( "Quickfix not applicable to " + problem ); //$NON-NLS-1$
        return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
      }

      IResultLocation location = problem.getResultLocation();
      if( location != null ) {
        String sChanged = getProposal( problem );
        String sOriginalToken = getTextToken( problem );
        // The length difference is minus the number of removed spaces. For example, "  =" (3
        // chars) becoming "=" (1 char) gives -2, so the range is adjusted by the spaces the
        // extractor walked over.
        ISourceRange srcRange = SourceRangeUtil.shiftRange( location.getSourceRange(), sChanged.length() - sOriginalToken.length(), 0 );
        LocationSourceChange change = new LocationSourceChange( location.getTestableInput(),
                                                                srcRange, sChanged );
        result.addChange( change );
      }
    }
    return result;
  }

  // </editor-fold>
  //////////////////////////////////////////////////////////////////////////////
  // Inner classes
  // <editor-fold defaultstate="collapsed">

  private static final class WSExtractorImpl implements AbstractCheckstyleTextFix.ITokenExtractor
  {

    /** Creates a new instance of this object. */
    public WSExtractorImpl()
    {
      super();
    }

    public String getToken( String[] code, ISourceRange location )
    {
      // Start lines are 1-based while the array is 0-based. Only the start line is read, and the
      // end offset is applied to that same line.
      String sLine = code[location.getStartLine() - 1];
      int startIdx = location.getStartLineOffset();
      // Walks left while the preceding character is a plain space, so a tab stops the walk. In "a
      // = b" with start offset 3 and end offset 4, the index falls to 1 and the token is "  =".
      while( startIdx > 0 ) {
        if( sLine.charAt( startIdx - 1 ) == ' ' ) {
          --startIdx;
        } else {
          break;
        }
      }
      return sLine.substring( startIdx, location.getEndLineOffset() );
    }

  }
  // </editor-fold>
}
