package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;

import java.util.IdentityHashMap;

/**
 * Lets the detectors of the sub-rules of a composite rule, simulated on the path of the main rule,
 * enter the method bodies the main rule's listener enters.
 */
public class EnteringMethodExtension implements IDeepCloneable, Cloneable {

  private RuleListener _mainListener;

  public EnteringMethodExtension( RuleListener mainListener ) {
    _mainListener = mainListener;
  }

  /**
   * Returns the decision of the main listener, or null when there is none.
   */
  public Boolean shouldProcessMethodBody() {
    return _mainListener != null ? _mainListener.shouldProcessMethodBody() : null;
  }

  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // The copy shares the listener reference at this point. Below, it is replaced by the
    // listener's own clone, so the copy follows the cloned rule state and not the original one.
    EnteringMethodExtension clone = (EnteringMethodExtension)clone();
    // Registered before the listener is cloned, so the map already holds this clone while the
    // listener's objects are copied.
    clones.put( this, clone );
    if( _mainListener != null ) {
      clone._mainListener = UDeepCloning.getClone( clones, _mainListener );
    }
    return clone;
  }
}
