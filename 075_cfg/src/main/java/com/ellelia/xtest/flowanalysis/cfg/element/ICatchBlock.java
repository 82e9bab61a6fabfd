package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents a catch block of a try-(catch+)-finally statement.
 */
public interface ICatchBlock extends ITrySubordinateBlock
{
  /**
   * Empty array of catch blocks.
   */
  public static final ICatchBlock[] EMPTY = new ICatchBlock[ 0 ];

  /**
   * Returns an array of caught types sorted in order determining their
   * processing priority. Note that in languages like Java, this array always
   * contains no more than one element.
   *
   * @see #isCatchAll()
   */
  public IModelGeneralType[] getCaughtTypes();

  /**
   * Returns {@code true} if this block catches all possible types.
   */
  public boolean isCatchAll();
}
