package com.ellelia.xtest.flowanalysis.incremental;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.rules.RuleEnforcer;

/**
 * Imitates an enforcer from stored hot spot data: it tells which elements the enforcer may process,
 * restores the suspicious path of a hot spot and gives the beginnings of the violations found
 * before.
 */
public abstract class RuleEnforcerImitator implements IRuleEnforcerImitator {

  protected abstract RuleEnforcer getEnforcer();

  /**
   * Restores the enforcer state for the suspicious path of a stored hot spot.
   */
  protected abstract void restoreSuspiciousPath( IControlFlowElement[] suspiciousPath );

  /**
   * @return factory of the beginnings of the violations stored with the hot spot, or
   *         <code>null</code> when they are not available
   */
  protected abstract IViolationBeginningProviderFactory createViolationBeginningProviderFactory( HotSpotData hotSpotData,
                                                                                                  boolean skipDepthFirstPathBuilder );

  /**
   * Restores the state of the enforcer from the hot spot data.
   *
   * @return the factory of the stored violation beginnings, or <code>null</code>
   */
  public IViolationBeginningProviderFactory restore( HotSpotData hotSpotData, boolean skipDepthFirstPathBuilder ) {
    IControlFlowElement[] suspiciousPath = hotSpotData.getSuspiciousPath();
    // Restoring the path is skipped for an empty path, but the factory is still created. The hot
    // spot data must not return a null path.
    if( suspiciousPath.length > 0 ) {
      restoreSuspiciousPath( suspiciousPath );
    }
    return createViolationBeginningProviderFactory( hotSpotData, skipDepthFirstPathBuilder );
  }

  /**
   * Asks the enforcer whether the element can be a suspicious point.
   */
  @Override
  public Boolean imitate( IControlFlowElement cfe ) {
    RuleEnforcer enforcer = getEnforcer();
    // The result has three states. Null means the imitator cannot tell, because there is no
    // enforcer or the element is not a path element. It is not the same as false.
    if( enforcer == null || !(cfe instanceof IPathElement) ) {
      return null;
    }
    return Boolean.valueOf( enforcer.canBeSuspiciousPoint( (IPathElement)cfe ) );
  }
}
