package com.ellelia.xtest.results.internal.goals;

import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.results.api.IViolation;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Goal filter which lets only not suppressed violations reported by Execution checkers belonging to given
 * categories.
 */
public class ExecViolationsFilter extends ViolationsTypeFilter
{
  /** Acceptable category ids. If empty, no Execution checkers owner is accepted. */
  private final int[] _aAcceptableCategoryIds;
  private final Set _acceptableCategoryIds;
 
  /**
   * Creates instance of this filter.
   * @param aAcceptableCategoryIds Acceptable category ids. The array is sorted in place.
   */
  public ExecViolationsFilter( int[] aAcceptableCategoryIds )
  {
    // The caller's array is kept and sorted in place. getAcceptableCategories returns that same
    // array.
    _aAcceptableCategoryIds = aAcceptableCategoryIds;
    Arrays.sort( _aAcceptableCategoryIds );
    // The set mirrors the array. Only its emptiness is used, in acceptsOwner.
    _acceptableCategoryIds = new HashSet();
    for( int i = 0, acceptableCategoryIdsLength = _aAcceptableCategoryIds.length;
        i < acceptableCategoryIdsLength; i++ ) {
      _acceptableCategoryIds.add( UInteger.get( aAcceptableCategoryIds[i] ) );
    }
  }

  /**
   * Returns array of accepted category ids.
   */
  public int[] getAcceptableCategories()
  {
    return _aAcceptableCategoryIds;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean accepts( IViolation violation )
  {
    // Every violation is accepted.
    return true;
  }

  /**
   * Goals filter does not accept any attributes.
   * @return false.
   */
  public boolean accepts( Map attributesMap )
  {
    return false;
  }

  /**
   * Returns true if the given String identifies Execution checkers and this filter accepts 
   * Execution violations. Returns false otherwise.
   */
  @Override
  public boolean acceptsOwner( String sOwner )
  {
    // An empty category list rejects the Execution owner entirely.
    if( _acceptableCategoryIds.isEmpty() ) {
      return false;
    }
    if( "com.ellelia.xtest.checkers.api.execution".equals( sOwner ) ) {
      return true;
    }
    return false;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof ExecViolationsFilter) ) {
      return false;
    }
    // Both arrays were sorted in their constructors, so equality does not depend on the order the
    // ids were given.
    return Arrays.equals( _aAcceptableCategoryIds, ((ExecViolationsFilter)obj)._aAcceptableCategoryIds );
  }

  @Override
  public int hashCode()
  {
    int result = 0;

    for( int categoryId : _aAcceptableCategoryIds ) {
      // Hashes the sorted contents, consistent with Arrays.equals in equals.
      result = result * 31 + categoryId;
    }
    return result;
  }
}
