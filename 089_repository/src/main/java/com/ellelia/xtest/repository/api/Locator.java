/*
 * Identifies a stored item by a class together with a context string; two locators match only when
 * both parts are equal, which lets them serve as map keys.
 */
package com.ellelia.xtest.repository.api;

import java.io.Serializable;

public final class Locator
  implements Serializable
{
  public Locator( Class<?> type, String sContext ) {
    _type = type;
    _sContext = sContext;
  }

  public String getContext() {
    return _sContext;
  }

  @Override
  public boolean equals( Object obj ) {
    if( obj == null || obj.getClass() != Locator.class) {
      return false;
    }
    
    Locator other = (Locator) obj;
    return _type.equals( other._type ) && _sContext.equals( other._sContext );
  }

  @Override
  public int hashCode() {
    // Agrees with equals, since it mixes the hashes of the same two fields that equals compares.
    return _type.hashCode() ^ _sContext.hashCode();
  }

  @Override
  public String toString() {
    // Shows only the context, so locators that differ only in type print alike.
    return _sContext;
  }

  private final Class<?> _type;
  private final String _sContext;
  private static final long serialVersionUID = -2754712364119892756L;
}
