/*
 * Restricts the parent filter list to ViolationsFilter instances and answers queries over the
 * filters held there. Each query scans getFilters(). The two acceptsAny methods use the first
 * filter of the wanted type and return true when none is present. acceptsOwner returns false when
 * no type filter accepts the owner. Equality and hashing compare the filter arrays position by
 * position, so whether two goal filters are equal depends on the order in which their filters were
 * added.
 */
package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.filters.AndFilter;
import com.ellelia.xtest.common.filters.IFilter;

public class GoalFilter extends AndFilter {

  @Override
  public void addFilter( IFilter filter_ ) {
    // A null argument reaches this overload only when it is statically typed as IFilter; it fails
    // the instanceof test and is logged as an illegal instance.
    if( !(filter_ instanceof ViolationsFilter) ) {
      Logger.getLogger().warn( "Filter of illegal instance received" );
      return;
    }
    super.addFilter( filter_ );
  }

  public void addFilter( ViolationsFilter filter_ ) {
    if( filter_ == null ) {
      Logger.getLogger().warn( "Null filter received" );
      return;
    }
    super.addFilter( filter_ );
  }

  public boolean acceptsOwner( String sOwner ) {
    IFilter[] aFilters = getFilters();
    for( int i = 0; i < aFilters.length; i++ ) {
      if( aFilters[ i ] instanceof ViolationsTypeFilter ) {
        if( ((ViolationsTypeFilter)aFilters[ i ]).acceptsOwner( sOwner ) ) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public boolean equals( Object obj_ ) {
    if( !(obj_ instanceof GoalFilter) ) {
      return false;
    }

    IFilter[] aFilters1 = ((GoalFilter)obj_).getFilters();
    IFilter[] aFilters2 = getFilters();

    if( aFilters1.length != aFilters2.length ) {
      return false;
    }

    for( int i = 0; i < aFilters1.length; i++ ) {
      if( !aFilters1[ i ].equals( aFilters2[ i ] ) ) {
        return false;
      }
    }

    return true;
  }

  @Override
  public int hashCode() {
    int iHash = 0;
    for( IFilter aFilter : getFilters() ) {
      iHash = 31 * iHash + aFilter.hashCode();
    }
    return iHash;
  }

  public boolean acceptsAnyCSViolations() {
    for( IFilter aFilter : getFilters() ) {
      // Only the first coding-standards filter decides; any later ones are not consulted.
      if( aFilter instanceof CodingStandardsViolationsFilter ) {
        return ((CodingStandardsViolationsFilter)aFilter).getAcceptCSViolations();
      }
    }
    return true;
  }

  public boolean acceptsAnyExecViolations() {
    for( IFilter aFilter : getFilters() ) {
      if( aFilter instanceof ExecViolationsFilter ) {
        ExecViolationsFilter execViolsFilter = (ExecViolationsFilter)aFilter;
        return execViolsFilter.getAcceptableCategories().length > 0;
      }
    }
    return true;
  }
}
