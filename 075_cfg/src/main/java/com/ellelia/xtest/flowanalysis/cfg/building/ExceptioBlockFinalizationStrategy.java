package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;

/**
 * Implementation of finalization strategy where only mandatory parts of graph are created.
 */
public class ExceptioBlockFinalizationStrategy implements IExceptioBlockFinalizationStrategy {

  /**
   * Constructor.
   */
  private ExceptioBlockFinalizationStrategy() {
    // use _INSTANCE
  }

  /*
   * Sets leaders and terminals of the scope block and its finally block and appends the finally graph.
   * @see com.ellelia.xtest.flowanalysis.cfg.building.IExceptioBlockFinalizationStrategy#
   * finalizeScopeBlock(com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock,
   * com.ellelia.xtest.flowanalysis.cfg.IRWCfg, com.ellelia.xtest.flowanalysis.cfg.IRWCfg)
   */
  @Override
  public void finalizeScopeBlock( ScopeBlock scopeBlock, IRWCfg mainGraph, IRWCfg finallyGraph ) {

    // The cast assumes every scope block given here already has a FinallyBlock; a missing or other
    // kind fails here.
    FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();

    // Leader and terminals must be read before the append below, since appending the finally graph
    // changes what the main graph ends in.
    scopeBlock.setLeader( mainGraph.getLeader() );
    scopeBlock.addTerminals( mainGraph.getTerminalsCollection() );

    finallyBlock.setLeader( finallyGraph.getLeader() );
    finallyBlock.addTerminals( finallyGraph.getTerminalsCollection() );

    // After this the finally code follows the main code, while the finally block keeps its own
    // leader and terminals for later lookup.
    mainGraph.append( finallyGraph );
  }

  /*
   * Doesn't append additional elements to TryBlock.
   * @see com.ellelia.xtest.flowanalysis.cfg.building.IExceptioBlockFinalizationStrategy#
   * finalizeTryBlock(com.ellelia.xtest.flowanalysis.cfg.element.TryBlock,
   * com.ellelia.xtest.flowanalysis.cfg.IRWCfg)
   */
  @Override
  public void finalizeTryBlock( TryBlock tryBlock, IRWCfg tryGraph ) {

    // Only the inner graph is attached; no extra exceptional edges or copies are built by this
    // strategy.
    tryBlock.append( tryGraph );

  }

  /*
   * Doesn't append additional elements to CatchBlock.
   * @see com.ellelia.xtest.flowanalysis.cfg.building.IExceptioBlockFinalizationStrategy#
   * finalizeCatchBlock(com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock,
   * com.ellelia.xtest.flowanalysis.cfg.IRWCfg)
   */
  @Override
  public void finalizeCatchBlock( CatchBlock catchBlock, IRWCfg catchGraph ) {

    catchBlock.append( catchGraph );

  }

  /*
   * Doesn't append additional elements to FinallyBlock.
   * @see com.ellelia.xtest.flowanalysis.cfg.building.IExceptioBlockFinalizationStrategy#
   * finalizeFinallyBlock(com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock,
   * com.ellelia.xtest.flowanalysis.cfg.IRWCfg)
   */
  @Override
  public void finalizeFinallyBlock( FinallyBlock finallyBlock, IRWCfg finallyGraph ) {

    finallyBlock.append( finallyGraph );

  }

  /**
   * Associated instance.
   */
  public static final ExceptioBlockFinalizationStrategy _INSTANCE = new ExceptioBlockFinalizationStrategy();

}
