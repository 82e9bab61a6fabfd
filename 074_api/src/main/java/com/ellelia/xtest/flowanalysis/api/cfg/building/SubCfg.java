/*
 * Holds a plain sub-graph as a leader element plus its possible terminals in insertion order; it
 * is the leaf that the building proxies delegate to.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class SubCfg extends AbstractRWCfg {

  private static final long serialVersionUID = 1L;

  private ControlFlowElement _leader;

  /**
   * A LinkedHashSet keeps first-added order and drops duplicates, so adding the same terminal
   * twice returns false the second time.
   */
  private final Set<IPossibleTerminal> _terminals;

  public SubCfg() {
    // Stays null until setLeader; a null leader is what TryCfg reads as an empty try body.
    _leader = null;
    _terminals = new LinkedHashSet<IPossibleTerminal>();
  }

  @Override
  public final ControlFlowElement getLeader() {
    return _leader;
  }

  @Override
  public final IPossibleTerminal[] getTerminals() {
    // Returns a copy; getTerminalsCollection returns the live set, which TryCfg adds catch
    // terminals to directly.
    return _terminals.toArray( new IPossibleTerminal[ _terminals.size() ] );
  }

  @Override
  public final Collection<IPossibleTerminal> getTerminalsCollection() {
    return _terminals;
  }

  @Override
  public final void setLeader( final ControlFlowElement controlFlowElement ) {
    _leader = controlFlowElement;
  }

  @Override
  public boolean addTerminal( final IPossibleTerminal possibleTerminal ) {
    return _terminals.add( possibleTerminal );
  }

  @Override
  public boolean addTerminals( final Collection<IPossibleTerminal> terminals ) {
    return _terminals.addAll( terminals );
  }

}
