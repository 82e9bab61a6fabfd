/*
 * Describes a try, catch or finally block by its id, the id of its containing block, its
 * catch-block ids and its caught type ids.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import java.util.Set;

public interface ICompactExceptionBlock {
  public enum BlockType { TRY_BLOCK, CATCH_BLOCK, FINALLY_BLOCK }

  public int getId();
  
  public int getContainingBlockId();
  
  public BlockType getBlockType();
  
  public Set<Integer> getCatchBlocksIds();
  
  public boolean isCatchAll();
  
  public String[] getCaughtTypeIds();
}
