package com.ellelia.xtest.repository.api;

import java.util.Set;

/**
 * Keyed object store; locators are plain objects and must work as map keys.
 *
 * @param <K> type of the locators the callers use
 */
public interface IRepository<K>
{
  public void store( Object locator, Object object );

  public Object retrieve( Object locator );

  public void invalidate( Object locator );

  public void clearCaches();

  public void close();

  public void clear();
  
  public void flush();

  /** This method has been deprecated. The behavior of #remove() is now the same as #close() */
  @Deprecated
  public void remove();
  
  /**
   * Returns every locator currently holding a stored object.
   */
  public Set<Object> getLocators();
}
