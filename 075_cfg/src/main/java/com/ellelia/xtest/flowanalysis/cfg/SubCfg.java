/*
 * A concrete leaf piece of graph building that stores a leader and an insertion-ordered set of
 * terminals, with the linking behaviour inherited from AbstractRWCfg.
 */
package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Components of graph building process
 *
 */
public class SubCfg extends AbstractRWCfg
  {
  private static final long serialVersionUID = 1L;
  
  /**{@inheritDoc}*/
  @Override
  public final ControlFlowElement getLeader()
    {
    return _leader;
    }

  @Override
  public final IPossibleTerminal[] getTerminals()
    {
    // Returns a copy, unlike getTerminalsCollection, which hands out the live set that
    // AbstractRWCfg.append removes from through its iterator and that RWCfg adds catch terminals
    // to.
    return _terminals.toArray( new IPossibleTerminal[_terminals.size()] );
    }
  
  @Override
  public final Collection<IPossibleTerminal> getTerminalsCollection()
    {
    return _terminals;
    }
  
  @Override
  public final void setLeader( ControlFlowElement controlFlowElement )
    {
    _leader = controlFlowElement;
    }
    
  @Override
  public boolean addTerminal( IPossibleTerminal possibleTerminal )
    {
    // Because the terminals are held in a set, a terminal already present is not added twice and
    // the call returns false.
    return _terminals.add( possibleTerminal );
    }
  
  @Override
  public boolean addTerminals( Collection<IPossibleTerminal> terminals )
    {
    return _terminals.addAll( terminals );
    }
  
  //////////////////////////////////////////////////////////////////////////
  ////  Private                                                         ////
  //////////////////////////////////////////////////////////////////////////
  private ControlFlowElement _leader = null;

  // Elements of this sub graph that have no successor yet, in insertion order
  private final Set<IPossibleTerminal> _terminals = new LinkedHashSet<IPossibleTerminal>();
  }
