/*
 * Hands out sequential numeric reference ids, starting at 1, for attack-detail strings. Each
 * string is keyed by the hex form of its hashCode, so a repeated detail gets back the id it was
 * first given. hasAttack only checks for a key, while getReferenceId assigns one on first sight.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.common.text.UString;

import java.util.HashMap;
import java.util.Map;

public class SecurityAttackReferences {

  private int _index;
  private final Map<String /* attack hash code */, Integer> _attackReferences;

  public SecurityAttackReferences() {
    _index = 1;
    _attackReferences = new HashMap<String, Integer>();
  }

  public String getReferenceId( String attackDetails ) {
    return String.valueOf( getRef( attackDetails ) );
  }

  public boolean hasAttack( String attackDetails ) {
    return _attackReferences.containsKey( buildKey( attackDetails ) );
  }

  /**
   * The first call for a new key takes the current _index and advances it, so three calls with
   * details A, B, A return 1, 2, 1.
   */
  private int getRef( String attackDetails ) {
    final String sTrafficKey = buildKey( attackDetails );

    Integer id = _attackReferences.get( sTrafficKey );
    if( id == null ) {
      id = Integer.valueOf( _index );
      _index++;
      _attackReferences.put( sTrafficKey, id );
    }
    return id.intValue();
  }

  private static String buildKey( String attackDetails ) {
    return getHexHashCode( attackDetails );
  }

  private static String getHexHashCode( String sValue ) {
    if( UString.isEmpty( sValue ) ) {
      return String.valueOf( 0 );
    }
    return Integer.toHexString( sValue.hashCode() );
  }

}
