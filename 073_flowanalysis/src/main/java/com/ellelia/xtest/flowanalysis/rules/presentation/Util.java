package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Small helpers of the presentation code.
 */
public final class Util {

  private Util() {}

  /**
   * A prefix check: every class whose name starts with it counts, including subpackages.
   */
  private static final String _OWN_PACKAGE_PREFIX = "com.ellelia."; //$NON-NLS-1$

  /**
   * Returns the first stack trace line of the product's own code, or "" when there is none.
   */
  public static String getFirstParasoftStackTraceLine( StackTraceElement[] aStackTrace ) {
    // A null stack trace gives "" like one without a matching line.
    if( aStackTrace != null ) {
      for( StackTraceElement element : aStackTrace ) {
        if( element.getClassName().startsWith( _OWN_PACKAGE_PREFIX ) ) {
          return "at " + element; //$NON-NLS-1$
        }
      }
    }
    return ""; //$NON-NLS-1$
  }

  /**
   * Returns the path elements from number <code>from</code> to number <code>to</code> (both
   * counted from the start of the path, inclusive); <code>to</code> = -1 means the last element.
   */
  public static List<IPathElement> createElements( FlowPath path, int from, int to ) {
    // Any negative to means the last element, and a too large one is cut to it. Example: size 5,
    // from -2, to 10 gives elements 0 to 4; from 3, to 1 gives an empty list.
    int last = to < 0 ? path.getSize() - 1 : Math.min( to, path.getSize() - 1 );
    List<IPathElement> result = new ArrayList<IPathElement>();
    for( int i = Math.max( from, 0 ); i <= last; i++ ) {
      result.add( path.getElementPointer( i ).getPathElement() );
    }
    return result;
  }
}
