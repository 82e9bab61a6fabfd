package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.ui.application.UUIApplication;
import com.ellelia.xtest.common.ui.dialogs.DialogAnswer;
import com.ellelia.xtest.common.ui.dialogs.IXDialogsFactory;
import com.ellelia.xtest.common.ui.dialogs.IXTextInputDialog;
import com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.ICheckstyleQuickfix;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;
import com.ellelia.xtest.results.api.quickfix.IQuickfixStatus;

import java.util.List;

public final class ChangeNameFix extends AbstractCheckstyleTextFix
{

  /**
   * Factory which creates single problem fixes.
   */
  public static class FactoryImpl implements ICheckstyleQuickfix.Factory
  {

    public ICheckstyleQuickfix instanceFor( IViolation problem )
    {
      return new ChangeNameFix( problem );
    }
  }

  /**
   * The single violation this instance was created for; run compares the passed violation against
   * it by reference.
   */
  private final IViolation _violation;

  private ChangeNameFix( IViolation violation )
  {
    _violation = violation;
  }

  //////////////////////////////////////////////////////////////////////////////
  // Imported interfaces
  // <editor-fold defaultstate="collapsed">

  @Override
  protected synchronized String getTextToken( IViolation problem )
  {
    return getTextToken( problem, new RemoveSemicolonExtractor() );
  }

  public boolean isAggregable()
  {
    return false;
  }

  public String getGroupLabel()
  {
    return "Rename ..."; //$NON-NLS-1$
  }

  public String getLabel( IViolation violation )
  {
    // Uses the stored violation rather than the argument, so the label names this fix's own
    // element whatever is passed in.
    return "Rename " + getTextToken( _violation ); //$NON-NLS-1$
  }

  @SuppressWarnings( "unused" )
  public String getProposal( IViolation problem )
  {
    // There is no proposal text up front, because the replacement name only becomes known from the
    // dialog in run.
    return null;
  }

  public IQuickfixStatus run( List<IViolation> problems, IProgressMonitor monitor )
  {
    if( problems.size() != 1 ) {
      Logger.getLogger().warn( "Fix was created for single violation: " + _violation //$NON-NLS-1$
                               + ", not: " + problems ); //$NON-NLS-1$
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }

    IViolation v = problems.get( 0 );

    // Compared by reference, not by equals.
    if( v != _violation ) {
      Logger.getLogger().warn( "Fix was created for single violation: " + _violation //$NON-NLS-1$
                               + ", not: " + v ); //$NON-NLS-1$
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }

    String sName = getTextToken( _violation );

    if( !isIdentifier( sName ) ) {
      Logger.getLogger().warn( "Invalid identifier: " + sName ); //$NON-NLS-1$
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }

    IXDialogsFactory dlgFact = UUIApplication.get().getXDialogsFactory();
    IXTextInputDialog dlg = dlgFact.createTextInputDialog();
    dlg.setTitle( getLabel( _violation ) );
    dlg.setMessage( "Enter new name for the element" ); //$NON-NLS-1$
    dlg.setInitialText( sName );

    // Any answer other than OK leaves the source untouched and reports Failed.
    if( dlg.open() != DialogAnswer.OK ) {
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }

    IResultLocation location = _violation.getResultLocation();
    if( location == null ) {
      return new CheckstyleQuickfixResult( IQuickfixStatus.Status.Failed );
    }

    // The status produced by the word replacement is returned directly as this fix's result.
    return QuickfixUtil.replaceAllWords( sName, dlg.getText(), location.getTestableInput() );
  }

  /**
   * Verify given name is non-empty and consists only of Java identifier characters.
   * @param  sName
   * @return true if all characters may be part of a Java identifier
   */
  private static boolean isIdentifier( String sName )
  {
    // An empty token is rejected, for example when the extracted text was only a semicolon.
    if( sName.length() == 0 ) {
      return false;
    }
    for( char c : sName.toCharArray() ) {
      // Each character is tested only with isJavaIdentifierPart, so "my_var" and "$x" pass while
      // "a-b" or "a b" fail.
      if( !Character.isJavaIdentifierPart( c ) ) {
        return false;
      }
    }
    return true;
  }

  // </editor-fold>
  //////////////////////////////////////////////////////////////////////////////
  // Inner classes
  // <editor-fold defaultstate="collapsed">

  /**
   * Extracts the trimmed token and removes a semicolon at the end.
   */
  static final class RemoveSemicolonExtractor extends AbstractCheckstyleTextFix.DefaultExtractor
  {

    @Override
    public String getToken( String[] code, ISourceRange location )
    {
      // Example: a token "  count; " is trimmed to "count;" and then loses its semicolon, giving
      // "count". Only one trailing semicolon is removed, so "x;;" becomes "x;".
      String sToken = super.getToken( code, location ).trim();
      if( sToken.endsWith( ";" ) ) { //$NON-NLS-1$
        sToken = sToken.substring( 0, sToken.length() - 1 );
      }
      return sToken;
    }

  }
  // </editor-fold>
}
