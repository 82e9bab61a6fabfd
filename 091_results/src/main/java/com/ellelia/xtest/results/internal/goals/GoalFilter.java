/*
 * An AND chain that admits only ViolationsFilter instances; equality and hash come from the
 * ordered list of sub-filters.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.filters.AndFilter;
import com.ellelia.xtest.common.filters.IFilter;

/*
 * Chain filter (handles the AND operator).
 */
public class GoalFilter extends AndFilter{

  /*
   * {@inheritDoc}
   */
  @Override
  public void addFilter( IFilter filter ){
    // A null argument typed as IFilter also fails instanceof, so it is logged and dropped here.
    if( !(filter instanceof ViolationsFilter) ){
      Logger.getLogger().warn( "Filter of illegal instance received" );
      return;
    }

    super.addFilter( filter );
  }

  
  /**
   * Adds filter.
   * @param filter new filter
   */
  public void addFilter( ViolationsFilter filter ){
    if( filter == null ){
      Logger.getLogger().warn( "Null filter received" );
      return;
    }
    super.addFilter( filter );
  }

  
  /*
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj ){
    if( !(obj instanceof GoalFilter) ){
      return false;
    }

    IFilter[] aFilters1 = ((GoalFilter)obj).getFilters();
    IFilter[] aFilters2 = getFilters();

    if( aFilters1.length != aFilters2.length ){
      return false;
    }

    // Comparison is positional, so the same filters added in a different order make the chains
    // unequal.
    for( int i = 0; i < aFilters1.length; i++ ){
      if( !aFilters1[i].equals( aFilters2[i] ) ){
        return false;
      }
    }

    return true;
  }


  /*
   * {@inheritDoc}
   */
  @Override
  public int hashCode(){
    int hash = 0;
    for( IFilter aFilter : getFilters() ){
      // Order-sensitive like equals, which keeps equal chains hashing alike.
      hash = hash * 31 + aFilter.hashCode();
    }
    return hash;
  }

}
