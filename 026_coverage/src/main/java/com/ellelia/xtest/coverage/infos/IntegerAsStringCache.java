/*
 * Maps each Integer to one shared, weakly interned decimal string, so that repeated values reuse
 * the same String instance.
 */
package com.ellelia.xtest.coverage.infos;

import com.ellelia.xtest.common.text.UString;

import java.util.HashMap;
import java.util.Map;

public class IntegerAsStringCache {

  private IntegerAsStringCache(){
    //avoid creation
  }

  /**
   * Unbounded: every distinct value ever requested stays cached.
   */
  private static final Map<Integer, String> _cache = new HashMap<Integer, String>();
  /**
   * Cache Integer string values.
   * The cached values are weakly interned strings.
   */
  public static String getIntegerAsString( Integer value ) {
    // Lookup and insert happen under one lock, so concurrent callers get the same instance.
    synchronized( _cache ) {
      String result = _cache.get( value );
      if( result == null ) {
        result = UString.weakIntern( String.valueOf( value ) );
        _cache.put( value, result );
      }
      return result;
    }
  }
}
