package com.ellelia.xtest.common.throwable;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.api.ITestableInput;

import java.util.HashMap;
import java.util.Map;

/**
 * The base implementation of {@link IStackTraceElement}.
 */
public abstract class AbstractStackTraceElement implements IStackTraceElement {

  /**
   * Attributes are kept apart from identity. equals and hashCode ignore them, so elements that
   * differ only in attributes are equal.
   */
  private final Map<String, String> _attributes = new HashMap<String, String>();
  private final ITestableInput      _input;
  private final int                 _lineNumber;
  private final String              _sDescription;

  /**
   * Creates instance of the element.
   * @param input The input if exists, otherwise null.
   * @param lineNumber The 1-based line number. A value of &lt; 1 means line number can not be
   *          determined.
   * @param sDescription The element description.
   */
  protected AbstractStackTraceElement( ITestableInput input,
                                       int lineNumber,
                                       String sDescription ) {

    _input = input;
    _lineNumber = lineNumber;
    _sDescription = sDescription;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#getTestableInput().
   */
  public ITestableInput getTestableInput() {

    return _input;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#getDescription().
   */
  public String getDescription() {

    return _sDescription;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#getLineNumber().
   */
  public int getLineNumber() {

    return _lineNumber;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#addAttribute(java.lang.String,
   *      java.lang.String).
   */
  public void addAttribute( final String sName,
                            final String sValue ) {

    // A repeated name replaces the earlier value.
    _attributes.put( sName, sValue );
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#getAttributes().
   */
  public Map<String, String> getAttributes() {

    // Returns the live map, so changes made through it show up in this element.
    return _attributes;
  }

  /**
   * @see com.ellelia.xtest.common.throwable.IStackTraceElement#getAttribute(java.lang.String).
   */
  public String getAttribute( final String sName ) {

    return _attributes.get( sName );
  }

  /**
   * @see Object#equals().
   */
  @Override
  public boolean equals( Object obj ) {

    if( obj == this ) {
      return true;
    }
    // Any IStackTraceElement implementation can match, not only subclasses of this class.
    if( !( obj instanceof IStackTraceElement ) ) {
      return false;
    }
    IStackTraceElement e = (IStackTraceElement)obj;
    // The description is dereferenced here and in hashCode, so it must not be null. The input may
    // be null.
    if( ( e.getLineNumber() == _lineNumber ) &&
        _sDescription.equals( e.getDescription() ) &&
        UObject.equals( _input, e.getTestableInput() ) ) {
      return true;
    }
    return false;
  }

  /**
   * @see Object#hashCode().
   */
  @Override
  public int hashCode() {

    // Built from the same three fields that equals compares, so equal elements hash alike.
    int result = 31 * _sDescription.hashCode();
    result = 31 * result + ( _input == null ? 0 : _input.hashCode() );
    result = 31 * result + _lineNumber;
    return result;
  }

  /**
   * @see Object#toString().
   */
  @Override
  public String toString() {

    return getDescription();
  }
}
