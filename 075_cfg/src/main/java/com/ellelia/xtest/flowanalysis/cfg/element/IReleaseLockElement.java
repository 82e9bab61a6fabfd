package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Represents a statement/scope exit of a synchronized block/method.
 */
public interface IReleaseLockElement extends ISynchElement
{
  // empty
}
