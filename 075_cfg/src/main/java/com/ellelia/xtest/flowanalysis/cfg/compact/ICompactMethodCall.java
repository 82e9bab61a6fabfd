/*
 * Describes a call site by string ids of its target and its enclosing block id; being Comparable
 * lets instances fill ICompactCfg's sorted call set.
 */
package com.ellelia.xtest.flowanalysis.cfg.compact;

/**
 * Reduced method call description in compact CFG.
 */
public interface ICompactMethodCall extends ICompactControlFlowElement, Comparable<ICompactMethodCall> {

  public long getFlags();

  public String getTargetBinaryMethodUniqueId();

  public String getTargetSourceMethodUniqueId();

  public String getTargetObjectTypeId();

  public int getContainingBlockId();

}
