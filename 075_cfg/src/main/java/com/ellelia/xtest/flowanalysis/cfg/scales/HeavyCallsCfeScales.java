package com.ellelia.xtest.flowanalysis.cfg.scales;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;

/**
 * Provider returning {@code callWeight} for instances of {@code IMethodCall} and 1 for others.
 *
 * @implNote This is immutable class.
 */
public final class HeavyCallsCfeScales
  implements ICfeScales
{
  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Creates a provider with specified {@code IMethodCall} weight.
   *
   * @param callWeight value to be used for instances of {@code IMethodCall}
   */
  public HeavyCallsCfeScales( int callWeight )
  {
    // No check is made on the value, so zero or negative call weights are stored as given.
    _callWeight = callWeight;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  @Override
  public int getWeight( IControlFlowElement element )
  {
    // Any element implementing IMethodCall gets the call weight, whatever other interfaces it also
    // implements.
    if( element instanceof IMethodCall ) {
      return _callWeight;
    }
    // Every non-call element counts as exactly one, so with weight 2 a path of three plain
    // elements and one call weighs 5.
    return 1;
  }

  /////////////////////////////////////////////////////////////////////////////////////////////////

  private final int _callWeight;

  /////////////////////////////////////////////////////////////////////////////////////////////////
  /////////////////////////////////////////////////////////////////////////////////////////////////

  public static HeavyCallsCfeScales MIN_PATH_ELEMENTS_COUNT_PROVIDER = new HeavyCallsCfeScales(2);
}
