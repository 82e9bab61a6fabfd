package com.ellelia.xtest.flowanalysis.cfg.building;

import com.ellelia.xtest.flowanalysis.cfg.IRWCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.CatchBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.FinallyBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.ScopeBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.TryBlock;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;

/**
 * This interface defines a strategy of ExceptionBlocks' graph creation.
 */
public interface IExceptioBlockFinalizationStrategy {

  /**
   * Assigns required blocks to given {@link ScopeBlock} and constructs proper graph.
   * 
   * @param scopeBlock The block to finalize.
   * @param mainGraph Graph containing inner code of this block.
   * @param finallyGraph Graph containing inner code of {@link FinallyBlock} of this block.
   * @throws InternalGraphCreationException thrown in case of some wrong configuration of subgraphs.
   */
  void finalizeScopeBlock( ScopeBlock scopeBlock, IRWCfg mainGraph, IRWCfg finallyGraph )
    throws InternalGraphCreationException;

  /**
   * Assigns required blocks to given {@link TryBlock} and constructs proper graph.
   * 
   * @param tryBlock The block to finalize.
   * @param mainGraph Graph containing inner code of this block.
   * @throws InternalGraphCreationException thrown in case of some wrong configuration of subgraphs.
   */
  void finalizeTryBlock( TryBlock tryBlock, IRWCfg mainGraph ) throws InternalGraphCreationException;

  /**
   * Assigns required blocks to given {@link CatchBlock} and constructs proper graph.
   * 
   * @param catchBlock The block to finalize.
   * @param mainGraph Graph containing inner code of this block.
   * @throws InternalGraphCreationException thrown in case of some wrong configuration of subgraphs.
   */
  void finalizeCatchBlock( CatchBlock catchBlock, IRWCfg mainGraph )
    throws InternalGraphCreationException;

  /**
   * Assigns required blocks to given {@link FinallyBlock} and constructs proper graph.
   * 
   * @param finallyBlock The block to finalize.
   * @param mainGraph Graph containing inner code of this block.
   * @throws InternalGraphCreationException thrown in case of some wrong configuration of subgraphs.
   */
  void finalizeFinallyBlock( FinallyBlock finallyBlock, IRWCfg mainGraph )
    throws InternalGraphCreationException;

}
