package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;

/**
 * Condition on path elements.
 */
public interface IPathElementPredicate {

  boolean evaluate( IPathElement element );

  /**
   * Shared constants that accept every element or none. They hold no state, so one instance serves
   * all callers.
   */
  IPathElementPredicate TRUE_PREDICATE = new IPathElementPredicate() {
    @Override
    public boolean evaluate( IPathElement element ) {
      return true;
    }
  };

  IPathElementPredicate FALSE_PREDICATE = new IPathElementPredicate() {
    @Override
    public boolean evaluate( IPathElement element ) {
      return false;
    }
  };
}
