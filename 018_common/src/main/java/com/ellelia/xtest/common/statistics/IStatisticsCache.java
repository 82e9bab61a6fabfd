package com.ellelia.xtest.common.statistics;

/**
 * Set of statistics items, one per descriptor.
 */
public interface IStatisticsCache {

  /** @return the item of the descriptor, <code>null</code> if there is none */
  IStatistics getStatistics( IDescriptor descriptor );

  /**
   * @return the items below the descriptor, sorted by weight (heaviest first) or by descriptor
   */
  IStatistics[] getAllPartStatistics( IDescriptor descriptor, boolean bSortByStats );

  /** @return all items, sorted by weight (heaviest first) or by descriptor */
  IStatistics[] getAllStatistics( boolean bSortByStats );

  /**
   * Increases the item of the descriptor.
   * @param bCreateSimple whether a missing item is created (with the count 1)
   * @return whether an item was increased or created
   */
  boolean increase( IDescriptor descriptor, boolean bCreateSimple );

  /** @return whether the item was added (no item of its descriptor was there) */
  boolean add( IStatistics statistics );

  /**
   * Adds several items at once. Unlike add, it does not report whether each item was taken.
   */
  void addAll( IStatistics[] aStatistics );

  /** @return whether the item (and, if asked, its parts) were removed */
  boolean removeStatistics( IDescriptor descriptor, boolean bRemoveParts );

  /**
   * Drops all items held by the cache.
   */
  void clearCache();

  /** Registers a kind of item so it can be created by its class name. */
  void registerStatistics( Class statisticsClass );

  /**
   * @return a new item of the registered class of the given name, <code>null</code> if no such
   * class is registered
   */
  IStatistics getClassForName( String sClassName ) throws InstantiationException, IllegalAccessException;
}
