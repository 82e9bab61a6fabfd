package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;

import java.util.ArrayList;

/**
 * Execution environment groups all non-heap spaces like local variables and runtime stack.
 */
public interface IEnvironment extends ISimpleLValueTable {

  /**
   * Returns holder for global variables.
   */
  ISimpleLValueTable globals();

  /**
   * Returns method arguments stacks.
   */
  ArrayList<IMethodVariables> getCallsStackVariables();

  /**
   * Visits {@link LocalizedReference}s binded to the given region.
   */
  void visitLocalizedReferences( ILocalizedReferenceVisitor vis, Region r );
}
