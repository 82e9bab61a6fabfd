package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Exception block containing code from catch block of try/catch statement.
 * List of types caught in this block can be obtained by calling {@link #getCaughtTypes()},
 * and determines types of exceptions for which this block will be executed. Blocks 
 * containing catch-all clauses are marked as such by calling {@link #isCatchAll()}.
 */
public interface ICatchBlock extends ITrySubordinateBlock {
  
  /**
   * Empty array of catch blocks.
   */
  public static final ICatchBlock[] EMPTY = new ICatchBlock[ 0 ];
  
  /**
   * Returns types caught by this catch block. This method returns -
   * depending on what is caught - one of values:
   * <ul>
   * <li>null if exceptions of all types are caught</li>
   * <li>array with exactly one element containing class type if only
   * one type of exceptions is caught</li>
   * <li>array with one or more elements if multi-catch block catches several
   * types of exceptions</li>
   * </ul>
   * @return types caught by this catch block
   */
  public IModelGeneralType[] getCaughtTypes();
  
  /**
   * Checks if this catch-block might catch all exceptions.
   * @return true if this catch block is a catch-all
   */
  public boolean isCatchAll();
  
}
