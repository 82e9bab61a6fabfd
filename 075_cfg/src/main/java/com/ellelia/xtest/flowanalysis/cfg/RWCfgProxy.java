/*
 * Forwards every building and graph-access call to a replaceable IRWCfg delegate, so an object
 * held by callers can change which subgraph it builds into without the callers noticing.
 * Subclasses swap the target through the protected getDelegate and setDelegate pair; RWCfg uses it
 * to point at the innermost open block. toString dumps through this proxy, so it reflects the
 * delegate current at that time, while processCfg and readCfg throw UnsupportedOperationException.
 */
package com.ellelia.xtest.flowanalysis.cfg;

import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;
import com.ellelia.xtest.flowanalysis.cfg.dumper.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.cfg.element.ControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.SimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.exceptions.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.cfg.iterator.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.Iterator;

public class RWCfgProxy implements IRWCfg
  {
  private static final long serialVersionUID = 1L;

  //////////////////////////////////////////////////////////////////////////
  ////  public                                                          ////
  //////////////////////////////////////////////////////////////////////////
  public RWCfgProxy( IRWCfg delegate )
    {
    _delegate = delegate;
    }

  // methods delegated to _delegate:
  @Override public boolean addTerminal( IPossibleTerminal possibleTerminal ) { return _delegate.addTerminal( possibleTerminal ); }
  @Override public boolean addTerminals( Collection<IPossibleTerminal> terminals ) { return _delegate.addTerminals( terminals ); }
  /**
   * RWCfg overrides append(IRWCfg), so followers appended there are not simply forwarded as they
   * are here.
   */
  @Override public void append( ControlFlowElement cfe ) { _delegate.append( cfe ); }
  @Override public void append( IRWCfg follower ) { _delegate.append( follower ); }
  @Override public void enterCatchBlock( IModelGeneralType[] catches, IModelGeneralType exceptionObjectType, IExceptionBlockSourceRangeProvider sourceRange, String sException, boolean bCatchesAll ) throws InternalGraphCreationException { _delegate.enterCatchBlock( catches, exceptionObjectType, sourceRange, sException, bCatchesAll ); }
  @Override public void enterFinallyBlock( IExceptionBlockSourceRangeProvider sourceRange ) throws InternalGraphCreationException { _delegate.enterFinallyBlock( sourceRange ); }
  @Override public void enterScopeBlock( IExceptionBlockSourceRangeProvider sourceRange ) { _delegate.enterScopeBlock( sourceRange );}
  @Override public void enterTryBlock( IExceptionBlockSourceRangeProvider sourceRange ) {_delegate.enterTryBlock( sourceRange ); }
  /**
   * Returns whatever collection the delegate returns without copying it, so a caller that mutates
   * the result changes the delegate's terminals.
   */
  @Override public Collection<IPossibleTerminal> getTerminalsCollection() { return _delegate.getTerminalsCollection(); }
  @Override public void insertLeader( SimpleFlowElement cfe ) { _delegate.insertLeader( cfe ); }
  @Override public boolean isEmpty() { return _delegate.isEmpty(); }
  @Override public void leaveScopeBlock() throws InternalGraphCreationException { _delegate.leaveScopeBlock(); }
  @Override public void leaveTryBlock() throws InternalGraphCreationException { _delegate.leaveTryBlock(); }
  @Override public void removeOrLeaveTryBlock() throws InternalGraphCreationException { _delegate.removeOrLeaveTryBlock(); }
  @Override public void setLeader( ControlFlowElement controlFlowElement ) { _delegate.setLeader( controlFlowElement ); }
  
  // methods delegated to ICfg:
  @Override public FlowGraphIterator backwardIterator() { return _delegate.backwardIterator(); }
  @Override public ControlFlowElement getLeader() { return _delegate.getLeader(); }
  @Override public IPossibleTerminal[] getTerminals() { return _delegate.getTerminals(); }
  @Override public Iterator<IControlFlowElement> iterator() { return _delegate.iterator(); }
  
  @Override public String toString()
    {
    // Dumps this proxy rather than the delegate, so the output follows whichever delegate is
    // current when toString runs.
    return BasicCfgXmlDumper.getCfgScopelessDump( this, true );
    }
  //////////////////////////////////////////////////////////////////////////
  ////  protected                                                       ////
  //////////////////////////////////////////////////////////////////////////
  protected final IRWCfg getDelegate()
    {
    return _delegate;
    }
  /**
   * Redirects all later forwarded calls; the previous delegate is not otherwise touched.
   */
  protected final void setDelegate( IRWCfg delegate )
  {
  _delegate = delegate;
  }
  //////////////////////////////////////////////////////////////////////////
  ////  private                                                         ////
  //////////////////////////////////////////////////////////////////////////
  private IRWCfg _delegate = null;

  @Override
  public void processCfg(ICfgProcessor processor)
    {
    // Processing and reading are not offered while building; only building and graph-access calls
    // are forwarded.
    throw new UnsupportedOperationException();
    }

  @Override
  public void readCfg(ICfgReadProcessor reader)
    {
    throw new UnsupportedOperationException();
    }
  }
