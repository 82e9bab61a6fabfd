package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.models.CorrectValueMethodDescriptor;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;

/**
 * Follows whether the last lock taken on a path succeeded. A lock function whose model gives the
 * condition its returned value meets on success (for example "== 0") leaves the lock taken only on
 * the paths where that condition can hold: when the path later shows the returned value breaks it
 * (the path went through the branch handling the failure), the lock was not taken.
 */
public class LockSimulator {

  /**
   * Records the lock taken at the exit of the lock function: the path at that point, the value the
   * function returned and the condition of success from its model.
   */
  public static void setConstraints( MethodExit methodExit, ModelMethodDescriptor descriptor,
                                     ILockSimulatorRuleStateExtension extension, FlowPath pathAtLock ) {
    // The path is recorded for any extension, even one that cannot hold the result below.
    extension.setLastPath( pathAtLock );
    if( !(extension instanceof LockSimulatorRuleStateExtension) ) {
      return;
    }
    LockSimulatorRuleStateExtension lockExtension = (LockSimulatorRuleStateExtension)extension;
    // The previous result is cleared first, so every early return below leaves no value or
    // condition from an earlier lock, and the check then treats the lock as taken.
    lockExtension.setLockResult( null, null );
    ILValueConstraint successConstraint = descriptor instanceof CorrectValueMethodDescriptor
      ? ((CorrectValueMethodDescriptor)descriptor).getReturnValueConstraint() : null;
    ILValue result = methodExit.getMethodCall() != null ? methodExit.getMethodCall().getDefinedVariable() : null;
    if( successConstraint == null || result == null || pathAtLock == null || pathAtLock.getSimulationState() == null ) {
      return;
    }
    // The returned value is read from the state at the lock, so later paths are checked against
    // this symbolic value and not a reassigned variable.
    Value returnedValue = USimulationStateReading.getValue( pathAtLock.getSimulationState(), result );
    lockExtension.setLockResult( returnedValue, successConstraint );
  }

  /**
   * @return <code>true</code> when the path shows the last recorded lock was not taken; the lock is
   *         then forgotten
   */
  public boolean wasLastLockUnsuccessful( ILockSimulatorRuleStateExtension extension, FlowPath currentPath,
                                          PathBuildingEnvironment environment ) {
    // No recorded path means no lock is pending.
    if( !(extension instanceof LockSimulatorRuleStateExtension) || extension.getLastPath() == null ) {
      return false;
    }
    LockSimulatorRuleStateExtension lockExtension = (LockSimulatorRuleStateExtension)extension;
    Value returnedValue = lockExtension.getReturnedValue();
    ILValueConstraint successConstraint = lockExtension.getSuccessConstraint();
    State state = currentPath.getState();
    // Without a value and its condition the outcome is unknown, so the lock counts as taken.
    if( returnedValue == null || successConstraint == null || !(state instanceof SimulationBasedRuleEnforcer.RuleState) ) {
      return false;
    }
    // Only a condition the path proves broken counts. Forgetting the lock makes one failed lock
    // answer true only once.
    if( ULValueConstraint.isConstraintBroken( (SimulationBasedRuleEnforcer.RuleState)state, returnedValue, successConstraint ) ) {
      extension.setLastPath( null );
      lockExtension.setLockResult( null, null );
      return true;
    }
    return false;
  }
}
