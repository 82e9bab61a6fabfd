package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.SubCfg;
import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;

import java.util.Collection;

/**
 * Represents a block that can handle exceptions.
 * This class provides basic implementation of <code>IExceptionBlock</code>
 * interface. Elements of that type can be arranged into hierarchy of exception blocks.
 */
public abstract class ExceptionBlock extends SubCfg implements IExceptionBlock {
  private static final long serialVersionUID = 1L;

  private ChangeableBlock _containingBlock = null;

  /** Source range corresponding to this block. */
  private transient IExceptionBlockSourceRangeProvider _sourceRangeProvider;

  /**
   * Creates exception block. 
   * 
   * @param sourceRangeProvider - source range of original try-catch-finally statement
   * @param containingBlock - changeable block containing this element 
   */
  protected ExceptionBlock( IExceptionBlockSourceRangeProvider sourceRangeProvider,
                            ChangeableBlock containingBlock ) {
    super();
    _sourceRangeProvider = sourceRangeProvider;
    _containingBlock = containingBlock;
  }

  @Override
  public IExceptionBlock getContainingBlock() {
    // Fails with a NullPointerException if no changeable block was set.
    return _containingBlock.getExceptionBlock();
  }

  /**
   * Sets containing block.
   * 
   * @param containingBlock - changeable object holding definition of containing block
   */
  public final void setContainingBlock( ChangeableBlock containingBlock ) {
    _containingBlock = containingBlock;
  }

  public final IExceptionBlockSourceRangeProvider getSourceRangeProvider() {
    return _sourceRangeProvider;
  }

  @Override
  public boolean addTerminal( IPossibleTerminal possibleTerminal ) {
    // Throw statements are never recorded as terminals of an exception block, so the result is
    // false.
    if( possibleTerminal instanceof ThrowStatement ) {
      return false;
    }
    else 
      return super.addTerminal( possibleTerminal );
  }
  
  @Override
  public boolean addTerminals( Collection<IPossibleTerminal> terminals ) {
    boolean result = false;
    for( IPossibleTerminal terminal : terminals ) {
      // Every terminal is tried; the result is true if at least one was added.
      result |= addTerminal(terminal);
    }
    return result;
  }

  /**
   * Set source range provider for this exception block.
   * 
   * Not part of public cfg api! 
   * 
   * @param sourceRangeProvider - new source range provider
   */
  public void setSourceRangeProvider( IExceptionBlockSourceRangeProvider sourceRangeProvider ) {
    _sourceRangeProvider = sourceRangeProvider;
  }
}
