/*
 * Read-only graph that holds only a leader element and an array of terminals. One constructor maps
 * the source graph's leader and terminals to the optimized elements kept in the storage; another
 * takes them directly. When written, only the element ids of the leader and the terminals are
 * stored, and readCfg restores both from those ids.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.AbstractCfg;
import com.ellelia.xtest.flowanalysis.cfg.ICfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPossibleTerminal;
import com.ellelia.xtest.flowanalysis.cfg.element.storage.FAElementsStorage;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;

public class ROCfg extends AbstractCfg {

  private static final long serialVersionUID = 6728592731152764073L;

  private IControlFlowElement _leader = null;
  private IPossibleTerminal[] _aTerminals = null;

  private static final String _LEADER = "leader";
  private static final String _TERMINALS = "terminals";

  ROCfg() {
    super();
  }

  /**
   * Main constructor.
   * 
   * @param storage provides optimized versions of CFEs to the CFG.
   * 
   * @param source is flow analysis CFG used to create optimized CFG.
   */
  ROCfg( final FAElementsStorage storage, final ICfg source ) {
    super();
    // This graph is registered in the storage for its source before any element is looked up.
    storage.add( source, this );
    IControlFlowElement leader = source.getLeader();
    // A source with no leader leaves the leader null.
    if( leader != null ) {
      _leader = storage.getCFE( leader );
    }
    // The cast requires the array returned by the storage to have IPossibleTerminal[] as its
    // runtime type.
    _aTerminals = (IPossibleTerminal[])storage.getElements( source.getTerminals() );
  }

  ROCfg( final IControlFlowElement leader, final IPossibleTerminal[] aTerminals ) {
    super();
    _leader = leader;
    _aTerminals = aTerminals;
  }

  @Override
  public final IControlFlowElement getLeader() {
    return _leader;
  }

  @Override
  public final IPossibleTerminal[] getTerminals() {
    return _aTerminals;
  }

  @Override
  public void processCfg( final ICfgProcessor processor ) {
    processor.processCfeId( _leader, _LEADER );
    // Only the ids of the terminals are written.
    processor.processCfeIdArray( _aTerminals, _TERMINALS );
  }

  @Override
  public void readCfg( final ICfgReadProcessor reader ) {
    // Turns the stored ids back into element objects.
    _leader = reader.readCFE( _LEADER );
    _aTerminals = reader.readCFEArray( _TERMINALS, IPossibleTerminal.class );
  }

}
