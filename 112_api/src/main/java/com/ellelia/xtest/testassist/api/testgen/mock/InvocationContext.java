package com.ellelia.xtest.testassist.api.testgen.mock;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

/**
 * Holds an invocation with the optional scope method and collector used to collect nested
 * invocations up to the maximum depth.
 */
public class InvocationContext {

  /**
   * The invocation descriptor.
   */
  private final IInvocation _inv;

  /**
   * The scope method of this invocation.
   */
  private final IModelMethod _calledMethod;

  /**
   * Service to collect invocations.
   */
  private final IInvocationsCollector _collector;

  /**
   * The maximum allowed depth to collect invocations.
   */
  private final int _maxDepth;

  /**
   * Depth used when no scope method and collector are given.
   */
  public static final int NO_DEPTH = 0;

  /**
   * The depth of the default mocking.
   */
  public static final int DEFAULT_MOCKING_DEPTH = 1;

  /**
   * Without a scope method or collector, the depth is NO_DEPTH (0), so no nested invocations are
   * collected.
   */
  public InvocationContext(IInvocation inv) {
    this(inv, null, null, NO_DEPTH);
  }

  /**
   * Scope method and collector given without a depth default to DEFAULT_MOCKING_DEPTH (1).
   */
  public InvocationContext(IInvocation inv, IModelMethod calledMethod, IInvocationsCollector collector) {
    this(inv, calledMethod, collector, DEFAULT_MOCKING_DEPTH);
  }

  /**
   * Any maxDepth is stored as given; it is not checked against the scope method or collector.
   */
  public InvocationContext(IInvocation inv, IModelMethod calledMethod, IInvocationsCollector collector, int maxDepth) {
    _inv = inv;
    _calledMethod = calledMethod;
    _collector = collector;
    _maxDepth = maxDepth;
  }

  public IInvocation getInvocation() {
    return _inv;
  }

  public int getMaxDepth() {
    return _maxDepth;
  }

  public IModelMethod getScopeMethod() {
    return _calledMethod;
  }

  public IInvocationsCollector getInvocationsCollector() {
    return _collector;
  }
}
