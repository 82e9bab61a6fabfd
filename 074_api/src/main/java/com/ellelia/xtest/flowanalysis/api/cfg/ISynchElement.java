package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

/**
 * Element that acquires or releases a lock; getLocked may resolve through the original expression.
 */
public interface ISynchElement extends ISimpleFlowElement, IPathElement {
  /**
   * Returns the lock object
   * @return The lock object. Can be null if the lock cannot be statically known
   */
  ISimpleExpression getLocked();

  /**
   * Get the object which was originally specified within package
   * java.util.concurrent.locks (like Lock, ReentrantLock).
   * It is usually only an intermediate step for getLocked() to resolve
   * to the lock directly.
   *
   * @return The lock object. Can be null if the lock cannot be statically known
   */
  ISimpleExpression getOriginalLockedExpression();
}
