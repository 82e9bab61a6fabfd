/*
 * Describes a thrown exception by its optional cause, type name, path of ThrowablePathElement
 * entries and message. relocate rebuilds it with a new path and keeps the other values.
 */
package com.ellelia.xtest.results.violations;

import com.ellelia.xtest.results.api.AbstractThrowable;
import com.ellelia.xtest.results.api.IPathElement;
import com.ellelia.xtest.results.api.IThrowable;

public class ThrowableImpl extends AbstractThrowable {

  public ThrowableImpl( String sType, ThrowablePathElement[] aPath, String sMsg ) {
    // Without a cause argument, the cause is passed on as null.
    this( null, sType, aPath, sMsg );
  }

  public ThrowableImpl( IThrowable tCause, String sType, ThrowablePathElement[] aPath, String sMsg ) {
    super( tCause, sType, aPath, sMsg );
  }

  /**
   * Every element must be a ThrowablePathElement. At the first element that is not, for example
   * the second of two, an error is logged and this unchanged instance is returned instead of a
   * copy.
   */
  public ThrowableImpl relocate( IPathElement[] aPath ) {
    ThrowablePathElement[] aThrPathElems = new ThrowablePathElement[aPath.length];
    for( int i = 0; i < aThrPathElems.length; i++ ) {
      if( !(aPath[i] instanceof ThrowablePathElement) ) {
        Logger.getLogger().error( "Failed to recreate ThrowableImpl. " + //$NON-NLS-1$
            "Child path element of illegal instance received." ); //$NON-NLS-1$
        return this;
      }
      aThrPathElems[i] = (ThrowablePathElement)aPath[i];
    }
    return new ThrowableImpl( getCause(), getType(), aThrPathElems, getMessage() );
  }
}
