/*
 * Holds a try statement's catch blocks in the order they were added, plus at most one finally
 * block. Either may be absent.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICatchBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.IFinallyBlock;
import com.ellelia.xtest.flowanalysis.api.cfg.ITryBlock;

import java.util.ArrayList;
import java.util.List;

public class TryBlock extends ExceptionBlock implements ITryBlock {

  private static final long serialVersionUID = 1L;

  private final List<ICatchBlock> _catchBlocks = new ArrayList<ICatchBlock>();

  private IFinallyBlock _finallyBlock = null;


  public TryBlock( IExceptionBlockSourceRangeProvider sourceRange, ChangeableBlock containingBlock ) {
    super( sourceRange, containingBlock );
  }


  /**
   * Duplicates are not checked, so adding the same block twice lists it twice.
   */
  public void addException( ICatchBlock catchBlock ) {
    _catchBlocks.add( catchBlock );
  }


  public final IFinallyBlock getFinallyBlock() {
    return _finallyBlock;
  }


  /**
   * Replaces any earlier finally block; passing null clears it.
   */
  public void setFinallyBlock( IFinallyBlock finallyBlock ) {
    _finallyBlock = finallyBlock;
  }


  /**
   * With no catch blocks this returns the shared ICatchBlock.EMPTY array. Otherwise it returns a
   * new array in insertion order, so changes to that array don't reach this block.
   */
  public ICatchBlock[] getCatchBlocks() {
    int size = _catchBlocks.size();
    if( size == 0 ) {
      return ICatchBlock.EMPTY;
    }
    return _catchBlocks.toArray( new ICatchBlock[size] );
  }
}
