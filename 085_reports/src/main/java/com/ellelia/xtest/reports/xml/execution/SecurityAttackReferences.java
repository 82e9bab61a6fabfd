package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;

import java.util.HashMap;
import java.util.Map;

public class SecurityAttackReferences
{
  /**
   * Reference ids start at 1 and grow by one per new key; an id is never reused or removed.
   */
  private int _index = 1;// index is > 0
  private final Map<String, Integer> _attackReferences = new HashMap<>();

  public SecurityAttackReferences()
  {
    // do nothing
  }

  /**
   * Returns reference id of the failed fuzzer attack. If the same fuzzer attack was already added, returns existing reference id.
   * @param attackDetails
   * @return
   */
  public String getReferenceId( String attackDetails )
  {
    return String.valueOf( getRef( attackDetails ) );
  }

  public boolean hasAttack( String attackDetails )
  {
    return _attackReferences.containsKey( buildKey( attackDetails ) );
  }

  /**
   * Keys are hex hash codes, so two different details strings with equal hash codes share one
   * reference id.
   */
  private int getRef( String attackDetails )
  {
    String key = buildKey( attackDetails );
    Integer id = _attackReferences.get( key );
    if( id == null ) {
      id = new Integer( _index );
      _index++;
      _attackReferences.put( key, id );
    }
    return id.intValue();
  }

  private static String buildKey( String attackDetails )
  {
    return getHexHashCode( attackDetails );
  }

  private static String getHexHashCode( String sValue )
  {
    // Null and empty details both map to key "0" and therefore to one shared reference id.
    if( UString.isEmpty( sValue ) ) {
      return String.valueOf( 0 );
    }
    return Integer.toHexString( sValue.hashCode() );
  }

}
