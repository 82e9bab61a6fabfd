/*
 * Holds IStatistics items in a list where each descriptor may appear only once, and offers lookup,
 * counting, adding and removal keyed by descriptor. Lookups and removals pass a descriptor
 * straight to ArrayList.indexOf and remove, which call the descriptor's equals on each stored
 * item; this works because AbstractDescriptor.equals unwraps an IStatistics argument to its
 * descriptor. Queries return new sorted arrays, either by weight with the highest first or by
 * descriptor elements in dictionary order. It also keeps a registry of IStatistics classes so that
 * items can be created from a class name.
 */
package com.ellelia.xtest.common.statistics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Simple implementation of <code>IStatisticsCache</code>.
 * 
 *
 * @see com.ellelia.xtest.common.statistics.IStatisticsCache
 */
public class StatisticsCache implements IStatisticsCache
{

  ///////////////////////////////////////////////////////////////////////////////
  // Fields
  ///////////////////////////////////////////////////////////////////////////////

  /** container with stats data */
  private final List<IStatistics> _stats = new ArrayList<IStatistics>();
  /** list of registered IStatistics implementation classes */
  private final List<Class> _registeredStatImpls = new ArrayList<Class>();


  ///////////////////////////////////////////////////////////////////////////////
  // Constructors
  ///////////////////////////////////////////////////////////////////////////////

  /**
   * Simple constructor. Register all supported <code>IStatistics</code> implementation classes by default.
   */
  public StatisticsCache()
  {
    // Registration order decides which class getClassForName finds first, although duplicates are
    // never stored, so each name matches at most one entry.
    registerStatistics( SimpleStatistics.class );
    registerStatistics( RecentStatistics.class );
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Public stuff
  ///////////////////////////////////////////////////////////////////////////////

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#getStatistics(com.ellelia.xtest.common.statistics.IDescriptor)
   */
  @SuppressWarnings("unchecked")
  public IStatistics getStatistics(IDescriptor descriptor)
  {
    if (descriptor == null) {
      return null;
    }
    // The match is found by descriptor.equals(item), so an item whose descriptor has the same
    // elements in the same order is returned, whatever its concrete type.
    int index = _stats.indexOf(descriptor);
    if ( index != -1 ) {
      return _stats.get( index );
    }
    else {
      return null;
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#getAllPartStatistics(com.ellelia.xtest.common.statistics.IDescriptor, boolean)
   */
  public IStatistics[] getAllPartStatistics(IDescriptor descriptor, boolean bSortByStats)
  {
    if (descriptor == null) {
      return new IStatistics[0];
    }
    List<IStatistics> resultList = new ArrayList<IStatistics>();
    // Linear scan over all items.
    for (int i=0, statsSize = _stats.size(); i < statsSize; i++ ) {
      IStatistics stat = _stats.get( i );
      // isPartOf is true when the argument is a strict prefix of the item's descriptor. For the
      // argument {A,B}, the item {A,B,C} is included, while {A,B} itself and {A,X,C} are not.
      if (stat.getDescriptor().isPartOf(descriptor)) {
        resultList.add( stat );
      }
    }
    IStatistics[] aPartStatistics = resultList.toArray( new IStatistics[resultList.size()] );
    if (bSortByStats) {
      // Highest weight comes first; see StatisticsComparator.
      Arrays.sort( aPartStatistics, new StatisticsComparator() );
    } else {
      // Elements are compared one by one, and a shorter prefix sorts before its descendants: {A}
      // comes before {A,B}, which comes before {B}.
      Arrays.sort( aPartStatistics, new DescriptorsComparator() );
    }
    return aPartStatistics;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#getAllStatistics(boolean)
   */
  public IStatistics[] getAllStatistics(boolean bSortByStats)
  {
    // The array is a copy of the list, so sorting it leaves the insertion order of the cache
    // unchanged.
    IStatistics[] stats = _stats.toArray( new IStatistics[_stats.size()] );
    if (bSortByStats) {
      Arrays.sort( stats, new StatisticsComparator() );
    } else {
      Arrays.sort( stats, new DescriptorsComparator() );
    }
    return stats;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#increase(com.ellelia.xtest.common.statistics.IDescriptor, boolean)
   */
  @SuppressWarnings("unchecked")
  public boolean increase( IDescriptor descriptor, boolean bCreateSimple )
  {
    if (descriptor == null) {
      return false;
    }
    IStatistics stat = getStatistics( descriptor );
    if( stat != null ) {
      // The existing item counts itself, so a non-simple item found here uses its own increase
      // logic.
      stat.increase();
      return true;
    }
    else if( bCreateSimple ) {
      // A new item starts at 1, since this call already counts one occurrence. add cannot fail on
      // a duplicate here because the lookup just above found none.
      stat = new SimpleStatistics( descriptor, 1L );
      return add( stat );
    }
    else {
      return false;
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#add(com.ellelia.xtest.common.statistics.IStatistics)
   */
  @SuppressWarnings("unchecked")
  public boolean add( IStatistics statistics )
  {
    if( (statistics == null) || (statistics.getDescriptor() == null) ) {
      return false;
    }
    // Rejects any item whose descriptor already exists, even when the two items are of different
    // classes, so the first item added keeps the slot.
    int index = _stats.indexOf( statistics.getDescriptor() );
    if( index != -1 ) {
      return false;
    }
    _stats.add( statistics );
    return true;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#addAll(com.ellelia.xtest.common.statistics.IStatistics[])
   */
  @SuppressWarnings("unchecked")
  public void addAll( IStatistics[] aStatistics )
  {
    if( (aStatistics == null) || (aStatistics.length < 1) ) {
      return;
    }
    for( IStatistics aStatistic : aStatistics ){
      // The result of each add is ignored, so null items and duplicates are skipped silently.
      add( aStatistic );
    }
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#removeStatistics(
   *          com.ellelia.xtest.common.statistics.IDescriptor, boolean)
   */
  public boolean removeStatistics( IDescriptor descriptor, boolean bRemoveParts )
  {
    if (descriptor == null) {
      return false;
    }
    
    boolean bResult = true;

    // Removes only the first matching item. The result is false when the descriptor itself is not
    // present.
    bResult = _stats.remove( descriptor ) ;

    if(!bRemoveParts) {
      return bResult;
    }

    // Descendants are collected after the parent has been removed, but isPartOf only compares
    // elements, so they are still found.
    IStatistics[] partStats = getAllPartStatistics( descriptor, false );
    for(IStatistics partStat : partStats){
      // The AND means one missing entry makes the whole result false. If the parent was absent,
      // true descendant removals still leave false.
      bResult &= _stats.remove( partStat.getDescriptor() );
    }
    return bResult;
  }

  /* (non-Javadoc)
   * @see com.ellelia.xtest.common.statistics.IStatisticsCache#clearCache()
   */
  @SuppressWarnings("unchecked")
  public void clearCache()
  {
    _stats.clear();
  }


  ///////////////////////////////////////////////////////////////////////////////
  // Private stuff
  ///////////////////////////////////////////////////////////////////////////////


  /**
   * Sort <code>IStatistics</code> items by weights (getWeight()), highest first.
   * See {@link com.ellelia.xtest.common.statistics.IStatistics#compareTo(Object)}
   */
  private static final class StatisticsComparator implements Comparator
  {
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare( Object o1, Object o2 )
    {
      // Both arguments must be statistics, since ordering uses the weight from
      // IStatistics.compareTo.
      if( !(o1 instanceof IStatistics) || !(o2 instanceof IStatistics) ) {
        Logger.getLogger().debug( "Cannot compare statistics, because arguments are not instances of IStatistics" );
        throw new IllegalArgumentException( "Cannot compare statistics, because arguments are not instances of IStatistics" );
      }
      IStatistics stat1 = (IStatistics)o1;
      IStatistics stat2 = (IStatistics)o2;
      // The signs are inverted, so larger weights sort first. For example, weights 3 and 7 give 1
      // here, which places the item with weight 7 ahead.
      if( stat1.compareTo( stat2 ) < 0 ) {
        return 1;
      }
      else if( stat1.compareTo( stat2 ) > 0 ) {
        return -1;
      }
      else {
        return 0;
      }
    }
  }


  /**
   * Sort <code>IStatistics</code> items by abc of their descriptor elements.
   * See {@link com.ellelia.xtest.common.statistics.IDescriptor#compareTo(Object)}
   */
  private static final class DescriptorsComparator implements Comparator
  {
    /* (non-Javadoc)
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare( Object o1, Object o2 )
    {
      // Accepts either statistics or bare descriptors on each side, so mixed arrays can be sorted
      // by their elements.
      if( !(o1 instanceof IStatistics) && !(o1 instanceof IDescriptor) ||
          !(o2 instanceof IStatistics) && !(o2 instanceof IDescriptor) ) {
        Logger.getLogger().debug( "Cannot compare elements, because arguments are not instances of IStatistics or IDescriptor" );
        throw new IllegalArgumentException( "Cannot compare elements, because arguments are not instances of IStatistics or IDescriptor" );
      }
      IDescriptor desc1 = null;
      IDescriptor desc2 = null;
      if( o1 instanceof IStatistics ) {
        desc1 = ((IStatistics)o1).getDescriptor();
      }
      else {
        desc1 = (IDescriptor)o1;
      }
      if( o2 instanceof IStatistics ) {
        desc2 = ((IStatistics)o2).getDescriptor();
      }
      else {
        desc2 = (IDescriptor)o2;
      }
      // The result follows AbstractDescriptor.compareTo: it decides at the first differing
      // element, and otherwise by length.
      return desc1.compareTo(desc2);
    }
  }

  /**
   * Registers <code>IStatistics</code> implementation in cache.
   * 
   * @param statisticsClass    to be registered. If the same implementation is already exists in cache, the method does nothing.
   * 
   * @throws IllegalArgumentException   when object doesn't implement IStatistics interface
   */
  public void registerStatistics( Class statisticsClass )
  {
    // Rejects classes outside IStatistics before storing them, so the cast in getClassForName
    // cannot fail for a registered class.
    if( !IStatistics.class.isAssignableFrom( statisticsClass ) ) {
      Logger.getLogger().debug( "Cannot register statistics class because argument class is not implementation of IStatistics" );
      throw new IllegalArgumentException( "Cannot register statistics class because argument class is not implementation of IStatistics" );
    }
    if( _registeredStatImpls.contains( statisticsClass ) ) {
      return;
    }
    _registeredStatImpls.add( statisticsClass );
  }

  /**
   * Search for specified class and creates new instance of class.
   * 
   * @param sClassName   to create instance
   * 
   * @return  instance of the specified class if it is found in registered classees, otherswise null if class is not found
   * 
   * @throws InstantiationException
   * @throws IllegalAccessException
   */
  public IStatistics getClassForName( String sClassName ) throws InstantiationException, IllegalAccessException
  {
    Class statClass = null;
    for (int i=0, registeredStatImplsSize = _registeredStatImpls.size(); i < registeredStatImplsSize; i++ ) {
      Class item = _registeredStatImpls.get( i );
      // Matching uses the fully qualified class name from Class.getName, not the simple name.
      if( item.getName().equals( sClassName ) ) {
        statClass = item;
        break;
      }
    }
    if( statClass == null ) {
      Logger.getLogger().debug( "Class \"" + sClassName + "\" not found in registered statistics classes." );
      return null;
    }
    // Class.newInstance needs an accessible no-argument constructor. The new item therefore holds
    // what that constructor sets, which for SimpleStatistics is the default category and a zero
    // count.
    IStatistics instance = (IStatistics)statClass.newInstance();
    return instance;
  }

}
