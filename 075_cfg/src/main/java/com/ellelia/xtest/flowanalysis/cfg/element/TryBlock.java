/*
 * Keeps a try block's catch blocks in the order they are added and its one optional finally block,
 * on top of the exception-block state built from a source range and containing block. Catch blocks
 * only accumulate, while each setFinallyBlock call replaces the previous finally block, which
 * stays null until set.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.building.IExceptionBlockSourceRangeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Default implementation of the 'try' block.
 * References (see: <code>ICatchBlock</code>) may be added or accessed.
 * {@inheritDoc}
 * <p>
 */
public class TryBlock extends ExceptionBlock implements ITryBlock 
{

  private static final long serialVersionUID = 1L;

  private final List<ICatchBlock> _catchBlocks = new ArrayList<ICatchBlock>();
  private IFinallyBlock _finallyBlock = null;
  
  public TryBlock(final IExceptionBlockSourceRangeProvider sourceRange, final ChangeableBlock containingBlock) {
    super(sourceRange, containingBlock);
  }
  
  /**
   * No duplicate check, so adding the same catch block twice lists it twice.
   */
  public void addException(final ICatchBlock catchBlock) {
    _catchBlocks.add(catchBlock);
  }
  
  @Override
  public final IFinallyBlock getFinallyBlock() {
    return _finallyBlock;
  }
  
  public void setFinallyBlock(final IFinallyBlock finallyBlock) {
    _finallyBlock = finallyBlock;
  }

  @Override
  public ICatchBlock[] getCatchBlocks() {
    final int size = _catchBlocks.size();
    // With no catch blocks the shared ICatchBlock.EMPTY is returned; otherwise a new array copy,
    // so changing it leaves the list untouched.
    return size == 0 ? ICatchBlock.EMPTY : _catchBlocks.toArray(new ICatchBlock[size]);
  }

}
