/*
 * Adds a call number to a parent-aware variable argument so that separate calls can be told apart
 * in names, equality and ordering. The number appears as a "#n" suffix on the used name only when
 * both the instance flag and the global output-format property are on.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.util.Objects;

public abstract class CallableVariableArgument extends ParentableVariableArgument
  implements Comparable<CallableVariableArgument> {

  private int _callNumber;
  private boolean _bShowCallNumber = true;

  public CallableVariableArgument( int callNumber ) {
    _callNumber = callNumber;
  }

  public void setShouldShowCallNumber( boolean bShowCallNumber ) {
    _bShowCallNumber = bShowCallNumber;
  }

  public boolean shouldShowCallNumber() {
    return _bShowCallNumber;
  }

  public void setCallNumber( int callNumber ) {
    _callNumber = callNumber;
  }

  public int getCallNumber() {
    return _callNumber;
  }

  @Override
  public int hashCode() {
    // Hash and equality use only the show flag and the call number, so they stay consistent with
    // each other.
    return Objects.hash( _bShowCallNumber, _callNumber );
  }
  
  @Override
  public String getVarUsedName() {
    StringBuilder sb = new StringBuilder();
    // The base is the variable ID if one was set, otherwise the parent-qualified name; for example
    // a base name get with call number 3 becomes get#3 when the suffix is shown.
    sb.append( super.getVarUsedName() );
    
    if( _bShowCallNumber && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat() ) {
      sb.append( getCallNumberSuffix() );
    }

    return sb.toString();
  }
  
  @Override
  public boolean equals( Object obj ) {
    if ( !( obj instanceof CallableVariableArgument ) ) {
      return false;
    }
    CallableVariableArgument callAtg = (CallableVariableArgument)obj;
    if ( _bShowCallNumber != callAtg._bShowCallNumber ) {
      return false;
    }
    return _callNumber == callAtg._callNumber;
  }

  @Override
  public int compareTo( CallableVariableArgument o ) {
    return Integer.compare( _callNumber, o._callNumber );
  }
  
  protected String getCallNumberSuffix() {
    return "#" + _callNumber;
  }
}
