/*
 * Wraps a possibly null string with a flag that picks case-sensitive or case-insensitive matching,
 * and equals, hashCode and compareTo all follow that flag.
 */
package com.ellelia.xtest.common.text;

/**
 * String class that pays attention to the case-sensitivity of the contents
 * 
 */
public class StringIgnoreCase implements Comparable<StringIgnoreCase>
{
  private final String _value; 
  private final boolean _isIgnoreCase; 
  
  public StringIgnoreCase(String value, boolean isIgnoreCase)
  {
    _value = value;
    _isIgnoreCase = isIgnoreCase;
  }

  public String getValue()
  {
    return _value;
  }
  
  public boolean isIgnoreCase()
  {
    return _isIgnoreCase;
  }
  
  public boolean equalsString(String value)
  {
    if (value == null){
      return false;
    }else{
      // The temporary copy takes this instance's flag, so the argument is matched in this object's
      // mode.
      StringIgnoreCase obj = new StringIgnoreCase(value, _isIgnoreCase);
      return this.equals(obj);
    }
  }
  
  @Override
  public int compareTo(StringIgnoreCase obj)
  {
    if (obj == null) {
      return 1;
    }else if (_value == null) {
      // A null value sorts before any non-null value, and two nulls compare as equal.
      return obj._value == null ? 0 : -1;
    }else if (obj._value == null) {
      return 1;
    }else {
      return _isIgnoreCase ? _value.compareToIgnoreCase(obj._value) :
        _value.compareTo(obj._value);
    }
  }
  
  @Override
  public String toString()
  {
    return _value != null ? _value : "";
  }
  
  @Override
  public int hashCode()
  {
    if (_value == null) {
      return 0;
    } else {
      // Lowercasing first makes, for example, "Abc" and "ABC" hash the same, which matches the
      // case-insensitive equals.
      return _isIgnoreCase ? _value.toLowerCase().hashCode() : _value.hashCode();
    }
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final StringIgnoreCase other = (StringIgnoreCase) obj;
    // Objects with different flags are never equal, even when their text is identical.
    if (_isIgnoreCase != other._isIgnoreCase) {
      return false;
    }
    if (_value == null) {
      if (other._value == null) {
        return true;
      } 
    } else if (_value.equals(other._value)) {
      return true;
    } else if (other._value != null) {
      if (_isIgnoreCase && _value.equalsIgnoreCase(other._value)) {
        return true;
      } 
    }
    return false;
  }
  
}
