/*
 * Weighs method calls at a fixed cost and every other element at 1. With
 * MIN_PATH_ELEMENTS_COUNT_PROVIDER's weight of 2, a path of one call and one plain element weighs
 * 3.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;

public final class HeavyCallsCfeScales implements ICfeScales {

  public HeavyCallsCfeScales( int callWeight ) {
    _callWeight = callWeight;    
  }
      
  @Override
  public int getWeight( IControlFlowElement element ) {
    if( element instanceof IMethodCall ) {
      return _callWeight;
    }
    else {
      return 1;
    }
  }  

  private final int _callWeight;
  
  public static HeavyCallsCfeScales MIN_PATH_ELEMENTS_COUNT_PROVIDER = new HeavyCallsCfeScales( 2 );
}
