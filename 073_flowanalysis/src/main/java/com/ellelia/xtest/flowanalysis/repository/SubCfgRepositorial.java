package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;

import java.io.Serializable;

/**
 * Holds a (sub)graph kept in a repository, for example the graph of a method model.
 */
public abstract class SubCfgRepositorial implements Serializable {

  private static final long serialVersionUID = 1L;

  private final IRWCfg _graph;

  protected SubCfgRepositorial( IRWCfg graph ) {
    _graph = graph;
  }

  /**
   * Final, and the graph is set only in the constructor, so every subclass returns that same
   * graph.
   */
  public final IRWCfg getGraph() {
    return _graph;
  }
}
