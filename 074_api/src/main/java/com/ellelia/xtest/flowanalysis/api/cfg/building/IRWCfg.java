package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.io.Serializable;
import java.util.Collection;

public interface IRWCfg extends ICfg, Serializable {

  /**
   * Opens a scope block; it must later be closed with leaveScopeBlock so block nesting stays
   * balanced.
   */
  void enterScopeBlock( IExceptionBlockSourceRangeProvider scopeBlockRangeProvider );

  /**
   * Leaves entered scope block.
   */
  void leaveScopeBlock() throws InternalGraphCreationException;

  /**
   * Enters the try block.
   * 
   * @param tryBlockRangeProvider the try block range provider 
   */
  void enterTryBlock( IExceptionBlockSourceRangeProvider tryBlockRangeProvider );

  /**
   * Leaves entered the try block.
   */
  void leaveTryBlock() throws InternalGraphCreationException;

  /**
   * Enter catch block.
   *
   * @param thrownTypes the thrown types
   * @param targetType the target type
   * @param catchBlockRangeProvider the catch block range provider
   * @param localVarName the local var name
   * @param bEffectivelyFinal the effectively final flag
   */
  void enterCatchBlock( IModelGeneralType[] thrownTypes, IModelGeneralType targetType,
                        IExceptionBlockSourceRangeProvider catchBlockRangeProvider, String localVarName,
                        boolean bEffectivelyFinal ) throws InternalGraphCreationException;

  /**
   * Enter finally block.
   *
   * @param finallyBlockRangeProvider the finally block range provider
   */
  void enterFinallyBlock( IExceptionBlockSourceRangeProvider finallyBlockRangeProvider )
    throws InternalGraphCreationException;

  /**
   * Closes the current try block, or drops it instead, as decided by the implementation.
   */
  void removeOrLeaveTryBlock() throws InternalGraphCreationException;

  /**
   * Check whether current graph is empty.
   * 
   * @return <code>true</code> if the graph is empty
   */
  boolean isEmpty();

  @Override
  ControlFlowElement getLeader();

  /**
   * Replaces the entry element without relinking predecessors; LoopBodyDescriptor uses this to
   * enter a loop body past its condition.
   */
  void setLeader( ControlFlowElement leader );

  /**
   * Puts a simple element in front of the current leader, making it the new entry.
   */
  void insertLeader( SimpleFlowElement leaderInsertion );

  boolean addTerminal( IPossibleTerminal element );

  /**
   * Returns true if the terminal set changed, following the Collection.addAll convention.
   */
  boolean addTerminals( Collection<IPossibleTerminal> elements );

  /**
   * Returns the live terminal collection; callers such as applyBreak and LoopBodyDescriptor change
   * it in place.
   */
  Collection<IPossibleTerminal> getTerminalsCollection();

  void append( ControlFlowElement element );

  /**
   * Appending a graph to itself is allowed and is how LoopBodyDescriptor closes a loop.
   */
  void append( IRWCfg toAppend );

}
