package com.ellelia.xtest.common.containers;

import java.util.List;

/**
 * Table of first/second object pairs that can be looked up or removed from either side. The lists
 * returned carry no element type, so callers must cast.
 */
public interface IPairsTable
{

  /**
   * Remove all pair that contain a single second object.
   * 
   * @param secondObject
   *        pair's second object.
   */
  public void removeAllBySecondObject( Object secondObject );

  /**
   * Remove all pair that contain a single first object.
   * 
   * @param firstObject
   *        pair's first object.
   */
  public void removeAllByFirstObject( Object firstObject );

  /**
   * Returns all second objects linked to given first object.
   * 
   * @param firstObject
   *        pair's first object.
   * @return list of second objects.
   */
  public List getPairsToFirstObject( Object firstObject );

  /**
   * Returns all first objects linked to given second object.
   * 
   * @param secondObject
   *        pair's second object.
   * @return a list of first objects.
   */
  public List getPairsToSecondObject( Object secondObject );

  /**
   * Set a new pair.
   * 
   * @param firstObject
   *        pair's first object.
   * @param secondObject
   *        pair's second object.
   */
  public void addPair( Object firstObject, Object secondObject );
}
