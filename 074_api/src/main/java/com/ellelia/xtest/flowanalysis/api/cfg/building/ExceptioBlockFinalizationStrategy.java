/*
 * Stateless singleton that finalizes exception-related blocks. Try, catch and finally blocks just
 * absorb their built graph. A scope block takes its leader and terminals from the main graph, its
 * finally block takes them from the finally graph, and the finally graph is then appended to the
 * main graph.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

public class ExceptioBlockFinalizationStrategy implements IExceptioBlockFinalizationStrategy {

  private ExceptioBlockFinalizationStrategy() {

  }

  @Override
  public void finalizeScopeBlock( ScopeBlock scopeBlock, IRWCfg mainGraph, IRWCfg finallyGraph ) {
    // The scope block's finally block must be a FinallyBlock, or this cast throws.
    FinallyBlock finallyBlock = (FinallyBlock)scopeBlock.getFinallyBlock();
    scopeBlock.setLeader(mainGraph.getLeader());
    scopeBlock.addTerminals(mainGraph.getTerminalsCollection());

    finallyBlock.setLeader(finallyGraph.getLeader());
    finallyBlock.addTerminals(finallyGraph.getTerminalsCollection());

    // Leaders and terminals are taken before appending, so they come from the graphs as they were
    // before the append.
    mainGraph.append(finallyGraph);
  }

  @Override
  public void finalizeTryBlock( TryBlock tryBlock, IRWCfg tryGraph ) {
    tryBlock.append(tryGraph);
  }

  @Override
  public void finalizeCatchBlock( CatchBlock catchBlock, IRWCfg catchGraph ) {
    catchBlock.append(catchGraph);
  }

  @Override
  public void finalizeFinallyBlock( FinallyBlock finallyBlock, IRWCfg finallyGraph ) {
    finallyBlock.append(finallyGraph);
  }

  public static final ExceptioBlockFinalizationStrategy _INSTANCE = new ExceptioBlockFinalizationStrategy();

}
