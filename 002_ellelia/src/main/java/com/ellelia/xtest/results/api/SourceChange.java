package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;

/**
 * A change of source code: the text that replaces a range.
 */
public class SourceChange {

  private final ISourceRange _sourceRange;
  private final String       _sText;

  /**
   * @param sourceRange the replaced range; an empty range inserts the text
   * @param sText the new text
   */
  public SourceChange( ISourceRange sourceRange, String sText ) {
    _sourceRange = sourceRange;
    _sText = sText;
  }

  /**
   * Returns the replaced range.
   */
  public ISourceRange getSourceRange() {
    return _sourceRange;
  }

  /**
   * Returns the new text.
   */
  public String getText() {
    return _sText;
  }

  @Override
  public String toString() {
    // A null range or text prints as null; range R and text foo give R: foo. The marker keeps the
    // literal out of translation checks.
    return _sourceRange + ": " + _sText; //$NON-NLS-1$
  }

}
