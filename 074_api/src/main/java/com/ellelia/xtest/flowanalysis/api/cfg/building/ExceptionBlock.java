/*
 * Base for exception-related subgraphs that know their enclosing changeable block and a
 * source-range provider. Throw statements are never accepted as terminals here. Adding a
 * collection tries every element and reports whether any was added.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IPossibleTerminal;

import java.util.Collection;

/**
 * The most generic class implementing {@link IExceptionBlock}.
 */
public abstract class ExceptionBlock extends SubCfg implements IExceptionBlock {

  private static final long serialVersionUID = 1L;

  private ChangeableBlock _containingBlock = null;
  /**
   * Transient, so after Java deserialization it is null until setSourceRangeProvider is called.
   */
  private transient IExceptionBlockSourceRangeProvider _sourceRangeProvider;

  protected ExceptionBlock( IExceptionBlockSourceRangeProvider sourceRangeProvider, //
                            ChangeableBlock containingBlock ) {
    _sourceRangeProvider = sourceRangeProvider;
    _containingBlock = containingBlock;
  }

  @Override
  public IExceptionBlock getContainingBlock() {
    // Resolved through the changeable block, which must be set before calling.
    return _containingBlock.getExceptionBlock();
  }

  public final void setContainingBlock( ChangeableBlock containingBlock ) {
    _containingBlock = containingBlock;
  }

  public final IExceptionBlockSourceRangeProvider getSourceRangeProvider() {
    return _sourceRangeProvider;
  }

  @Override
  public boolean addTerminal( IPossibleTerminal possibleTerminal ) {
    // A throw here returns false and the superclass is never consulted.
    if ( possibleTerminal instanceof ThrowStatement ) {
      // Throw statements are never added as terminals of an exception block.
      return false;
    }
    return super.addTerminal(possibleTerminal);
  }

  @Override
  public boolean addTerminals( Collection<IPossibleTerminal> terminals ) {
    boolean result = false;
    for ( final IPossibleTerminal terminal: terminals ) {
      // Non-short-circuit |= so every terminal is offered, even after one succeeds.
      result |= addTerminal(terminal);
    }
    return result;
  }

  public void setSourceRangeProvider( IExceptionBlockSourceRangeProvider sourceRangeProvider ) {
    _sourceRangeProvider = sourceRangeProvider;
  }
}
