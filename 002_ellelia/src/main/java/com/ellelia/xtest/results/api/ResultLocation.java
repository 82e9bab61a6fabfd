package com.ellelia.xtest.results.api;

import com.ellelia.xtest.common.api.FileTestableInput;
import com.ellelia.xtest.common.api.ISourceRange;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.SourceRange;

import java.io.File;

/**
 * Basic implementation of {@link IResultLocation}.
 */
public class ResultLocation implements IResultLocation {

  private final ITestableInput _testableInput;
  private final ISourceRange   _sourceRange;

  /**
   * @param testableInput the testable input
   * @param sourceRange the range in the input, or <code>null</code> for the whole input
   */
  public ResultLocation( ITestableInput testableInput, ISourceRange sourceRange ) {
    _testableInput = testableInput;
    _sourceRange = sourceRange;
  }

  /**
   * Creates a location of a whole line.
   * 
   * @param testableInput the testable input
   * @param iLine the line
   */
  public ResultLocation( ITestableInput testableInput, int iLine ) {
    // Builds the range from the line alone, so the location covers that whole line.
    this( testableInput, new SourceRange( iLine ) );
  }

  /**
   * Creates a location of a whole line of a file.
   * 
   * @param file the file
   * @param iLine the line
   */
  public ResultLocation( File file, int iLine ) {
    this( new FileTestableInput( file ), iLine );
  }

  public ITestableInput getTestableInput() {
    return _testableInput;
  }

  public ISourceRange getSourceRange() {
    return _sourceRange;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == this ) {
      return true;
    }
    // Any IResultLocation can be equal, not only this class; null fails instanceof, so
    // equals(null) returns false.
    if( !(obj instanceof IResultLocation) ) {
      return false;
    }
    IResultLocation location = (IResultLocation)obj;
    return equals( _testableInput, location.getTestableInput() ) && equals( _sourceRange, location.getSourceRange() );
  }

  @Override
  public int hashCode() {
    int result = _testableInput == null ? 0 : _testableInput.hashCode();
    // Null fields count as 0; e.g. input hash 2 and range hash 5 give 31*2+5 = 67.
    return 31 * result + (_sourceRange == null ? 0 : _sourceRange.hashCode());
  }

  @Override
  public String toString() {
    return String.valueOf( _testableInput ) + ':' + _sourceRange;
  }

  /**
   * Two nulls are equal, while null and non-null are not.
   */
  private static boolean equals( Object obj1, Object obj2 ) {
    return obj1 == obj2 || (obj1 != null && obj1.equals( obj2 ));
  }

}
