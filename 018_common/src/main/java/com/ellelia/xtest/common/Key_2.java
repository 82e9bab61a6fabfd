/*
 * Wraps a name as a key whose equality and hash depend only on that name and on the exact runtime
 * class, so two keys built from equal names match in maps and sets.
 */
package com.ellelia.xtest.common;

public class Key_2<T>
{
    private final String _sKeyName;


    public Key_2( String sKeyName )
    {
        _sKeyName = sKeyName;
    }

    @Override
    public String toString()
    {
        return new StringBuilder( "Key [" )
            .append( _sKeyName )
            .append( ']' )
            .toString();
    }

    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      // A null name contributes 0, giving 31; a name "a" gives 31 + 97 = 128.
      result = prime * result + ((_sKeyName == null) ? 0 : _sKeyName.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null) return false;
      // Comparing exact classes means a subclass key never equals a base key with the same name.
      if (getClass() != obj.getClass()) return false;
      Key_2 other = (Key_2) obj;
      if (_sKeyName == null) {
        if (other._sKeyName != null) return false;
      }
      else if (!_sKeyName.equals(other._sKeyName)) return false;
      return true;
    }
}
