package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.io.Serializable;
import java.util.Collection;

/**
 * Graph that can still be changed while it is built; enter and leave calls must be paired.
 */
public interface IRWCfg extends ICfg, Serializable
  {
  void enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange );

  void leaveScopeBlock() throws InternalGraphCreationException;

  void enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange );

  void leaveTryBlock() throws InternalGraphCreationException;

  void enterCatchBlock( IModelGeneralType[] catches,
                        IModelGeneralType exceptionObjectType,
                        IExceptionBlockSourceRangeProvider sourceRange,
                        String exceptionName,
                        boolean isCatchAll ) throws InternalGraphCreationException;

  void enterFinallyBlock( IExceptionBlockSourceRangeProvider sourceRange ) throws InternalGraphCreationException;

  void removeOrLeaveTryBlock() throws InternalGraphCreationException;

  boolean isEmpty();

  /**
   * Narrowed to the mutable element type so builders can link it.
   */
  @Override
  ControlFlowElement getLeader();

  void setLeader( ControlFlowElement controlFlowElement );

  /**
   * Inserts element at the beginning of cfg. If the cfg was empty the element also becomes
   * a terminal.
   * 
   * @param cfe the inserted element
   */
  void insertLeader( SimpleFlowElement cfe );

  /**
   * Returns whether the set changed, so a duplicate terminal gives false.
   */
  boolean addTerminal( IPossibleTerminal possibleTerminal );

  boolean addTerminals( Collection<IPossibleTerminal> terminals );
  
  Collection<IPossibleTerminal> getTerminalsCollection();

  /**
   * Adds the element to this Cfg after its terminals (or as new leader if empty).
   * The element becomes a terminal if it is a possible terminal.
   * 
   * @param cfe Element to add
   */
  void append( ControlFlowElement cfe );

  /**
   * Appends CFG preserving also terminal elements
   */
  void append( IRWCfg follower );
  }
