/*
 * Describes one try, catch or finally block by integer id, with its enclosing block id, related
 * catch block ids and caught type ids.
 */
package com.ellelia.xtest.flowanalysis.cfg.compact;

import java.util.Set;

/**
 * Compact representation of an exception block.
 */
public interface ICompactExceptionBlock {

  public int getId();

  public int getContainingBlockId();

  public BlockType getBlockType();

  public Set<Integer> getCatchBlocksIds();

  public boolean isCatchAll();

  public String[] getCaughtTypeIds();

  public static enum BlockType {
    TRY_BLOCK, CATCH_BLOCK, FINALLY_BLOCK
  }
}
