/*
 * Defers finishing exception blocks in bytecode graphs: each strategy callback only records a
 * finalizer on the leading basic block. BasicBlockInfo.bindBasicBlocks runs these finalizers after
 * every block body is finalized. setLeadingBlock must be called before any callback, or
 * _basicBlock is still null. When a finalizer runs, it sets the exception block's leader to the
 * first element inside that block on the leading block's chain. It also adds the terminals found
 * from there.
 */
package com.ellelia.xtest.flowanalysis.bytecode;

import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptioBlockFinalizationStrategy;
import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;

import java.util.Collection;

/**
 * Exception block finalization strategy for bytecode CFGs.
 */
public class BytecodeExceptionBlockFinalizationStrategy implements IExceptioBlockFinalizationStrategy {

  private BasicBlockInfo _basicBlock = null;

  @Override
  public void finalizeScopeBlock(
    ScopeBlock scopeBlock,
    IRWCfg mainGraph,
    IRWCfg finallyGraph ) {
    // The finally graph is held so that ScopeBlockFinalizer can append it once the basic blocks
    // are bound.
    _basicBlock.addExceptionBlockFinalizer( new ScopeBlockFinalizer( scopeBlock, finallyGraph ) );
  }

  @Override
  public void finalizeTryBlock( TryBlock tryBlock, IRWCfg tryGraph ) {
    _basicBlock.addExceptionBlockFinalizer( new SimpleFinalizer( tryBlock ) );
  }

  @Override
  public void finalizeCatchBlock( CatchBlock catchBlock, IRWCfg catchGraph ) {
    _basicBlock.addExceptionBlockFinalizer( new SimpleFinalizer( catchBlock ) );
  }

  @Override
  public void finalizeFinallyBlock( FinallyBlock finallyBlock, IRWCfg finallyGraph ) {
    _basicBlock.addExceptionBlockFinalizer( new SimpleFinalizer( finallyBlock ) );
  }

  public void setLeadingBlock( BasicBlockInfo basicBlock ) {
    _basicBlock = basicBlock;
  }

  private static class SimpleFinalizer implements IExceptionBlockFinalizer {

    private final ExceptionBlock _exceptionBlock;

    SimpleFinalizer( ExceptionBlock exceptionBlock ) {
      _exceptionBlock = exceptionBlock;
    }

    @Override
    public void apply( BasicBlockInfo basicBlock ) {
      // findLeader follows only the first possible successor from the body's leader, so the leader
      // is null if no element on that path lies inside the block.
      _exceptionBlock.setLeader( basicBlock.findLeader( _exceptionBlock ) );
      _exceptionBlock.addTerminals( basicBlock.findTerminals( _exceptionBlock ) );
    }
  }

  private static class ScopeBlockFinalizer implements IExceptionBlockFinalizer {

    private final ScopeBlock _scopeBlock;
    private final IRWCfg _finallyGraph;

    ScopeBlockFinalizer( ScopeBlock scopeBlock, IRWCfg finallyGraph ) {
      _scopeBlock = scopeBlock;
      _finallyGraph = finallyGraph;
    }

    @Override
    public void apply( BasicBlockInfo basicBlock ) {
      FinallyBlock finallyBlock = (FinallyBlock)_scopeBlock.getFinallyBlock();
      _scopeBlock.setLeader( basicBlock.findLeader( _scopeBlock ) );
      _scopeBlock.addTerminals( basicBlock.findTerminals( _scopeBlock ) );

      // The finally graph always goes into the FinallyBlock; for a scope nested inside a finally
      // block it is also appended to the single terminal block's body below.
      finallyBlock.append( _finallyGraph );

      if( isInFinallyBlock( _scopeBlock ) ) {
        // a scope block is inside a finally block:
        // append the finally graph to the end of the terminal basic block,
        // but only if there is exactly one terminal block
        Collection<BasicBlockInfo> terminalBlocks = basicBlock.findTerminalBlocks( _scopeBlock );
        // With zero terminal blocks or with several of them there is no single end to attach to,
        // so only the FinallyBlock receives the graph.
        if( terminalBlocks.size() == 1 ) {
          BasicBlockInfo terminalBlock = terminalBlocks.iterator().next();
          terminalBlock.getBody().append( _finallyGraph );
        }
      }
    }

    private boolean isInFinallyBlock( IExceptionBlock block ) {
      // The walk starts at the scope itself and moves outward through containing blocks, so a
      // FinallyBlock at any level counts.
      for( IExceptionBlock current = block; current != null; current = current.getContainingBlock() ) {
        if( current instanceof FinallyBlock ) {
          return true;
        }
      }
      return false;
    }
  }

}
