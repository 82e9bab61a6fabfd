package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleEnforcer;

/**
 * Serializes violations of one enforcer through a {@link PathElementsSerializer}, so the elements
 * of their paths are written as references into the graphs.
 */
public class ViolationsSerializer {

  private final PathElementsSerializer _pathElementsSerializer;
  private final IRuleEnforcer _enforcer;

  public ViolationsSerializer( PathElementsSerializer pathElementsSerializer, IRuleEnforcer enforcer ) {
    _pathElementsSerializer = pathElementsSerializer;
    _enforcer = enforcer;
  }

  public BytesAndObjects serialize( IViolation[] violations ) {
    // The path elements are written as references into the graphs.
    return _pathElementsSerializer.serializeObject( violations );
  }

  /**
   * @return the violations, or <code>null</code> when they cannot be restored
   */
  public IViolation[] deserialize( BytesAndObjects data ) {
    try {
      // Any exception, including a cast failure when the data is not a violation array, is logged
      // at debug level and gives null.
      return (IViolation[])_pathElementsSerializer.deserialize( data, _enforcer );
    } catch( Exception e ) {
      Logger.INSTANCE.debug( "Cannot restore violations: " + e ); //$NON-NLS-1$
      return null;
    }
  }
}
