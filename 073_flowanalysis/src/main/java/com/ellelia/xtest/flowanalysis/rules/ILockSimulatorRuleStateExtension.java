package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;

/**
 * Part of a rule state that follows the locks held on a path (see {@link LockSimulator}).
 */
public interface ILockSimulatorRuleStateExtension extends IDeepCloneable {

  /**
   * Sets the path the extension was last used on; <code>null</code> forgets it.
   */
  void setLastPath( FlowPath path );

  /**
   * Null when no path was set, or after setLastPath(null).
   */
  FlowPath getLastPath();

  LockSimulator getLockSimulator();
}
