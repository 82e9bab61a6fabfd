package com.ellelia.xtest.flowanalysis.cfg.element;

/**
 * Indicates lock acquisition of monitored object in section synchronized or at 
 * beginning of method enclosing within synchronized statement.
 */
public interface IAcquireLockElement extends ISynchElement {
  // NOP
}
