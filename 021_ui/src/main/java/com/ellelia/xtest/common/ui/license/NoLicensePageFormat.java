/*
 * An immutable value that pairs a no-license page message with its color. Equality and hashing
 * both cover the two fields.
 */
package com.ellelia.xtest.common.ui.license;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.XColor;
import com.ellelia.xtest.common.text.UString;

public class NoLicensePageFormat {

  private final String _message;
  private final XColor _color;

  public NoLicensePageFormat(String message, XColor messageColor) {
    _message = message;
    _color = messageColor;
  }

  public String getMessage() {
    return _message;
  }

  public XColor getMessageColor() {
    return _color;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds each field in with the usual multiplier of 31; a null field contributes 0.
    result = prime * result + ((_color == null) ? 0 : _color.hashCode());
    result = prime * result + ((_message == null) ? 0 : _message.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses getClass rather than instanceof, so an instance of a subclass never equals an instance
    // of this class.
    if (getClass() != obj.getClass())
      return false;
    NoLicensePageFormat other = (NoLicensePageFormat)obj;
    if (!UObject.equals(_color, other._color))
      return false;
    if (!UString.equals(_message, other._message))
      return false;
    return true;
  }

}
