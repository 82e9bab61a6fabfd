package com.ellelia.xtest.scope.internal.filters;

import com.ellelia.xtest.common.TestableInputUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.encoding.FileEncodingHelper;
import com.ellelia.xtest.scope.AbstractScopeFilter;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.BitSet;

/**
 * Abstract base class for line filtering.
 */
public abstract class AbstractLinesFilter extends AbstractScopeFilter {

  /**
   * Contains BitSet and totalLines of file connected with that filter.
   */
  public static class BitSetRef {

    /**
     * Bit set with lines to save from all lines in file.
     */
    public BitSet bitSet = null;

    /**
     * Amount of all lines in the file.
     */
    public int totalLines = -1;
  }

  /** Constructor */
  public AbstractLinesFilter() {
    super();
  }

  /**
   * Returns the contents of the given file.
   * 
   * @param file - testable input whose contents should be returned
   * @param svcCtx - service context
   * @return String[] The contents of the file as an array of lines. If there are errors while
   *         reading the file, null is returned.
   */
  protected String[] getContent( ITestableInput file, IParasoftServiceContext svcCtx ) {
    return TestableInputUtil.readLines( file, new FileEncodingHelper( svcCtx ) );
  }

  /**
   * Return array with all lines numbers. If there are errors while reading the file, null is
   * returned.
   * 
   * @param file - testable input whose lines should be returned
   * @param svcCtx - service context
   * @return array with consecutive numbers from 1 to the number of lines in the file
   */
  protected int[] getLineNumbers( ITestableInput file, IParasoftServiceContext svcCtx ) {
    // A null from reading is passed on as null rather than as an empty array, so callers can tell
    // a read failure from an empty file.
    String[] asLines = getContent( file, svcCtx );
    if( asLines == null ) {
      return null;
    }

    return getLineNumbers( asLines );
  }

  /**
   * Returns numbers of lines for <code>asLines</code>.
   * 
   * @param asLines lines for which line numbers has to be returned
   * 
   * @return numbers of line for <code>asLines</code>
   */
  protected static int[] getLineNumbers( String[] asLines ) {
    // Numbers are 1-based: three lines give {1, 2, 3}, and an empty array gives an empty result.
    int[] lines = new int[asLines.length];
    for( int i = 0; i < lines.length; i++ ) {
      lines[i] = i + 1;
    }
    return lines;
  }
  
}
