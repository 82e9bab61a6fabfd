package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.models.ILValueConstraint;

import java.util.IdentityHashMap;

/**
 * The last lock taken on a path, as recorded by {@link LockSimulator}: the path at the lock, the
 * value the lock function returned and the condition that value meets when the lock is taken.
 */
public class LockSimulatorRuleStateExtension implements ILockSimulatorRuleStateExtension {

  /**
   * One simulator serves every extension, since it keeps no fields and all lock data lives in the
   * extension.
   */
  private static final LockSimulator _SIMULATOR = new LockSimulator();

  private FlowPath _lastPath;
  private Value _returnedValue;
  private ILValueConstraint _successConstraint;

  @Override
  public void setLastPath( FlowPath path ) {
    _lastPath = path;
  }

  @Override
  public FlowPath getLastPath() {
    return _lastPath;
  }

  @Override
  public LockSimulator getLockSimulator() {
    return _SIMULATOR;
  }

  /**
   * The value and its condition are always set together as one pair.
   */
  void setLockResult( Value returnedValue, ILValueConstraint successConstraint ) {
    _returnedValue = returnedValue;
    _successConstraint = successConstraint;
  }

  Value getReturnedValue() {
    return _returnedValue;
  }

  ILValueConstraint getSuccessConstraint() {
    return _successConstraint;
  }

  /**
   * The recorded path and value are shared by the copies: they describe the past of the path.
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    // Returning the clone already made keeps one copy per extension when several objects refer to
    // it.
    Object existing = clones.get( this );
    if( existing != null ) {
      return (IDeepCloneable)existing;
    }
    LockSimulatorRuleStateExtension clone = new LockSimulatorRuleStateExtension();
    clone._lastPath = _lastPath;
    clone._returnedValue = _returnedValue;
    clone._successConstraint = _successConstraint;
    clones.put( this, clone );
    return clone;
  }
}
