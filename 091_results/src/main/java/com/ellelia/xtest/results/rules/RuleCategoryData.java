/*
 * Identifies a rule category by its ID and carries a description. Equality, hashing and ordering
 * all use the ID alone, so two instances with the same ID but different descriptions are equal and
 * sort together.
 */
package com.ellelia.xtest.results.rules;

public class RuleCategoryData implements Comparable<RuleCategoryData>
{
  private final String _sCategoryId;
  private final String _sCategoryDesc;

  public RuleCategoryData( String sCategoryId, String sCategoryDesc )
  {
    _sCategoryId = sCategoryId;
    _sCategoryDesc = sCategoryDesc;
  }

  public String getId()
  {
    return _sCategoryId;
  }

  public String getDesc()
  {
    return _sCategoryDesc;
  }

  @Override
  public boolean equals( Object obj )
  {
    if( !(obj instanceof RuleCategoryData) ) {
      return false;
    }
    return _sCategoryId.equals( ((RuleCategoryData)obj)._sCategoryId );
  }

  @Override
  public int hashCode()
  {
    // Prefixing the class name keeps this hash apart from the hash of the bare ID string.
    return ("RuleCategoryData: " + _sCategoryId).hashCode();//$NON-NLS-1$
  }

  @Override
  public int compareTo( RuleCategoryData obj )
  {
    return _sCategoryId.compareTo( obj._sCategoryId );
  }

}
