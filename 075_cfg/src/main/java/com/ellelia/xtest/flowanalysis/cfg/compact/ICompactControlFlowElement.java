package com.ellelia.xtest.flowanalysis.cfg.compact;

/**
 * Part of compact CFG representation.
 */
public interface ICompactControlFlowElement {

  /**
   * Back reference to the owning graph, set after construction by setCompactCfg.
   */
  public ICompactCfg getCompactCfg();

  public void setCompactCfg( ICompactCfg compactCfg );

  /**
   * Position of this element in its compact CFG, the number used in edges.
   */
  public int getIndex();
}
