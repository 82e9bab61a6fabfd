package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;

/**
 * Facts visitor.
 */
public interface IFactVisitor {
  /**
   * Visits the given fact.
   */
  void visit( IFact fact );
}
