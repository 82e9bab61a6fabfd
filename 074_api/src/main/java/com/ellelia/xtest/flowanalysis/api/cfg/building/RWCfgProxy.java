/*
 * Forwards every IRWCfg read and write to one replaceable delegate, so a subclass can change which
 * sub-graph the same object stands for. RWCfg and its try section use setDelegate to switch
 * between stacked or successive sub-graphs while callers keep a single reference. The string dump
 * is built here, and the two processor entry points are refused here rather than forwarded.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.InternalGraphCreationException;
import com.ellelia.xtest.flowanalysis.api.cfg.FlowGraphIterator;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.dumping.BasicCfgXmlDumper;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.Collection;
import java.util.Iterator;

public class RWCfgProxy implements IRWCfg {

  private static final long serialVersionUID = 1L;

  /**
   * Current target of all forwarded calls; while it is null, each forwarding method throws
   * NullPointerException.
   */
  private IRWCfg _delegate;

  public RWCfgProxy( final IRWCfg delegate ) {
    _delegate = null;
    _delegate = delegate;
  }

  @Override
  public boolean addTerminal( final IPossibleTerminal possibleTerminal ) {
    return _delegate.addTerminal( possibleTerminal );
  }

  @Override
  public boolean addTerminals( final Collection<IPossibleTerminal> terminals ) {
    return _delegate.addTerminals( terminals );
  }

  @Override
  public void append( final ControlFlowElement cfe ) {
    _delegate.append( cfe );
  }

  /**
   * Whole-graph overload; overriding it, as RWCfg does, leaves the single-element overload above
   * still forwarding.
   */
  @Override
  public void append( final IRWCfg follower ) {
    _delegate.append( follower );
  }

  @Override
  public void enterCatchBlock( final IModelGeneralType[] caughtTypes,
                               final IModelGeneralType exceptionObjectType,
                               final IExceptionBlockSourceRangeProvider sourceRange,
                               final String sException,
                               boolean bCatchesAll ) throws InternalGraphCreationException {
    _delegate.enterCatchBlock( caughtTypes,
                               exceptionObjectType,
                               sourceRange,
                               sException,
                               bCatchesAll );
  }

  @Override
  public void enterFinallyBlock( final IExceptionBlockSourceRangeProvider sourceRange )
    throws InternalGraphCreationException {
    _delegate.enterFinallyBlock( sourceRange );
  }

  @Override
  public void enterScopeBlock( final IExceptionBlockSourceRangeProvider sourceRange ) {
    _delegate.enterScopeBlock( sourceRange );
  }

  @Override
  public void enterTryBlock( final IExceptionBlockSourceRangeProvider sourceRange ) {
    _delegate.enterTryBlock( sourceRange );
  }

  @Override
  public Collection<IPossibleTerminal> getTerminalsCollection() {
    return _delegate.getTerminalsCollection();
  }

  @Override
  public void insertLeader( final SimpleFlowElement cfe ) {
    _delegate.insertLeader( cfe );
  }

  @Override
  public boolean isEmpty() {
    return _delegate.isEmpty();
  }

  @Override
  public void leaveScopeBlock() throws InternalGraphCreationException {
    _delegate.leaveScopeBlock();
  }

  @Override
  public void leaveTryBlock() throws InternalGraphCreationException {
    _delegate.leaveTryBlock();
  }

  /**
   * Forwarded like the other block calls, so the innermost open block decides whether it removes
   * itself or leaves normally.
   */
  @Override
  public void removeOrLeaveTryBlock() throws InternalGraphCreationException {
    _delegate.removeOrLeaveTryBlock();
  }

  @Override
  public void setLeader( final ControlFlowElement controlFlowElement ) {
    _delegate.setLeader( controlFlowElement );
  }

  @Override
  public FlowGraphIterator backwardIterator() {
    return _delegate.backwardIterator();
  }

  @Override
  public ControlFlowElement getLeader() {
    return _delegate.getLeader();
  }

  @Override
  public IPossibleTerminal[] getTerminals() {
    return _delegate.getTerminals();
  }

  @Override
  public Iterator<IControlFlowElement> iterator() {
    return _delegate.iterator();
  }

  @Override
  public String toString() {
    // Passes the proxy itself to the dumper, so whatever the dumper reads is forwarded to the
    // delegate current at that moment.
    return BasicCfgXmlDumper.getCfgScopelessDump( this, true );
  }

  /**
   * Lets subclasses reach the delegate directly, for instance to append it to another sub-graph.
   */
  protected final IRWCfg getDelegate() {
    return _delegate;
  }

  protected final void setDelegate( final IRWCfg delegate ) {
    // Redirects all later calls; RWCfg also sets null here to retire a proxy whose sub-graphs were
    // spliced away.
    _delegate = delegate;
  }

  @Override
  public void processCfg( ICfgProcessor processor ) {
    // Processing and reading are refused on a building proxy; both throw
    // UnsupportedOperationException.
    throw new UnsupportedOperationException();
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    throw new UnsupportedOperationException();
  }
}
