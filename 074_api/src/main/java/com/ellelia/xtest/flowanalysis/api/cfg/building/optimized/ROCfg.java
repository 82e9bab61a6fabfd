/*
 * Read-only graph base that stores only a leader element and the terminal elements, and dumps both
 * as element ids. It is filled in one of three ways: directly from given elements, from a source
 * graph through an element storage that maps source elements to their copies, or from a dump
 * through readCfg.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.AbstractCfg;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;

/**
 * Cfg implementation optimized for read from dump parse.
 *
 */
public class ROCfg extends AbstractCfg {

  private static final long serialVersionUID = 6728592731152764073L;

  private IControlFlowElement _leader = null;
  private IPossibleTerminal[] _aTerminals = null;

  ROCfg() {}

  ROCfg( FAElementsStorage storage, ICfg source ) {
    // Registers this copy for its source before the leader and terminals are looked up in the
    // storage.
    storage.add( source, this );

    IControlFlowElement leader = source.getLeader();
    // A null leader stays null.
    if( leader != null ) {
      _leader = storage.getCFE( leader );
    }
    // The storage result is cast to the terminal array type.
    _aTerminals = (IPossibleTerminal[])storage.getElements( source.getTerminals() );
  }

  ROCfg( IControlFlowElement leader, IPossibleTerminal[] aTerminals ) {
    _leader = leader;
    _aTerminals = aTerminals;
  }

  //////////
  // ICfg implementation

  @Override
  public final IControlFlowElement getLeader() {
    return _leader;
  }

  @Override
  public final IPossibleTerminal[] getTerminals() {
    return _aTerminals;
  }

  //////////
  // AbstractCfg interface

  @Override
  public void processCfg( ICfgProcessor processor ) {
    // Only ids are written here; the elements themselves are written by subclasses such as
    // MethodCfg.
    processor.processCfeId( _leader, _LEADER );
    processor.processCfeIdArray( _aTerminals, _TERMINALS );
  }

  @Override
  public void readCfg( ICfgReadProcessor reader ) {
    _leader = reader.readCFE( _LEADER );
    _aTerminals = reader.readCFEArray( _TERMINALS, IPossibleTerminal.class );
  }

  //////////
  // private helpers

  private final static String _LEADER = "leader";
  private final static String _TERMINALS = "terminals";
}
