package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;

/**
 * A change of the source code of a given testable input.
 */
public class LocationSourceChange extends SourceChange {

  private final ITestableInput _testableInput;

  /**
   * @param testableInput the changed input
   * @param sourceRange the replaced range
   * @param sText the new text
   */
  public LocationSourceChange( ITestableInput testableInput, ISourceRange sourceRange, String sText ) {
    // The superclass holds range and text; this class adds only the input, so the range refers to
    // positions in that input.
    super( sourceRange, sText );
    _testableInput = testableInput;
  }

  /**
   * Returns the changed input.
   */
  public ITestableInput getTestableInput() {
    return _testableInput;
  }

}
