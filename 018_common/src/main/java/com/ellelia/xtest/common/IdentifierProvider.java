package com.ellelia.xtest.common;

import com.ellelia.xtest.common.math.UInteger;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A helper class that provides persistent nonnegative integer identifiers of objects.
 * An object keeps the same integer identifier until the provider is cleared.
 * <p>
 * Identifiers are retrieved with {@link #getId(Object)}.
 */
public class IdentifierProvider
{
  /**
   * Keys compare by identity, so equal but distinct objects get different identifiers.
   */
  private final Map _objectsToIds = new IdentityHashMap();

  /**
   * Returns persistent identifier of the given object. Identifier is unique among other identifiers
   * retrieved from this provider.
   * 
   * @param object object to retrieve the identifier for
   * @return identifier of the given object
   */
  public int getId( Object object )
  {
    Integer result = (Integer)_objectsToIds.get( object );

    if( result == null ) {
      // This is the map size before insertion, so identifiers run 0, 1, 2 in first-request order
      // and never repeat until clear.
      result = UInteger.get( _objectsToIds.size() );
      _objectsToIds.put( object, result );
    }

    return result.intValue();
  }

  /**
   * Clears the provider. All identifiers retrieved after the clear operation may be
   * different from those retrieved before.
   */
  public void clear()
  {
    // Numbering restarts at 0, so earlier identifiers can be handed to other objects.
    _objectsToIds.clear();
  }
}
