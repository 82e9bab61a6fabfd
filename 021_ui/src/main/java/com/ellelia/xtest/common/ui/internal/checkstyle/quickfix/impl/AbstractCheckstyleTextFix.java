package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.common.SourceRangeUtil;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.ICheckstyleQuickfix;
import com.ellelia.xtest.results.api.IResultLocation;
import com.ellelia.xtest.results.api.IViolation;

/**
 * Base of the fixes that work on the source text of the violation: the text token at the
 * violation's location is found by an {@link ITokenExtractor}.
 */
public abstract class AbstractCheckstyleTextFix implements ICheckstyleQuickfix {

  /** Id of the provider of these fixes. */
  public static final String PROVIDER_ID = "checkstyle"; //$NON-NLS-1$

  /**
   * Only subclasses create these fixes.
   */
  protected AbstractCheckstyleTextFix() {
  }

  /**
   * Finds the text token of a location in the source lines.
   */
  public interface ITokenExtractor {

    /**
     * @param code the source lines, without line terminators
     * @param location the range (lines counted from 1)
     */
    String getToken( String[] code, ISourceRange location );
  }

  /**
   * The text of the whole range.
   */
  public static class DefaultExtractor implements ITokenExtractor {

    @Override
    public String getToken( String[] code, ISourceRange location ) {
      return SourceRangeUtil.getRangeText( code, location );
    }
  }

  /**
   * @return the text of the violation's range
   */
  protected synchronized String getTextToken( IViolation problem ) {
    // A new extractor per call; it returns the text of the whole range.
    return getTextToken( problem, new DefaultExtractor() );
  }

  /**
   * @return the token the extractor finds at the violation's location, <code>null</code> if the
   *         source cannot be read
   */
  protected String getTextToken( IViolation problem, ITokenExtractor extractor ) {
    IResultLocation location = problem.getResultLocation();
    // Lines are read from the file each time, so the token reflects what is saved on disk.
    String[] asLines = QuickfixUtil.readLines( location.getTestableInput() );
    // Null when the input is not a file or cannot be read.
    if( asLines == null ) {
      return null;
    }
    return extractor.getToken( asLines, location.getSourceRange() );
  }

  @Override
  public String getProviderId() {
    return PROVIDER_ID;
  }

  @Override
  public boolean onlyRunPhase() {
    return false;
  }
}
