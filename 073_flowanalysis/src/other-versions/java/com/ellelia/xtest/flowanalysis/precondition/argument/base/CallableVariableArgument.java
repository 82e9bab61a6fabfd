/*
 * Adds a call number and a show flag to parentable variable arguments, so otherwise identical
 * variables from different calls stay apart. Equality needs the same flag and number, while
 * compareTo orders by the number alone. The number is appended to the used name as a "#n" suffix
 * only when the flag and the global method-call-description format are both on.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

import java.util.Objects;

/**
 * Base class for arguments that have an underlying property - call number.
 * Used to make methods/variables unique.
 * 
 */
public abstract class CallableVariableArgument extends ParentableVariableArgument implements Comparable<CallableVariableArgument> {
  
  private int _callNumber;

  /**
   * Indicates if call number should be visible in this argument output.
   */
  private boolean _bShowCallNumber = true;

  public CallableVariableArgument(int callNumber) {
    _callNumber = callNumber;
  }

  public void setShouldShowCallNumber(boolean bShowCallNumber) {
    _bShowCallNumber = bShowCallNumber;
  }

  public boolean shouldShowCallNumber() {
    return _bShowCallNumber;
  }

  public void setCallNumber(int callNumber) {
    _callNumber = callNumber;
  }

  public int getCallNumber() {
    return _callNumber;
  }

  @Override
  public int hashCode() {
    return Objects.hash(_bShowCallNumber, _callNumber);
  }

  @Override
  public String getVarUsedName() {
    StringBuilder sb = new StringBuilder();

    sb.append(super.getVarUsedName());
    // For used name "x" and call number 3 this yields "x#3"; if either condition is false the name
    // stays "x".
    if (_bShowCallNumber && FAGlobalProperties.INSTANCE.shouldUtaUseMethodCallDescOutputFormat()) {
      sb.append(getCallNumberSuffix());
    }

    return sb.toString();
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof CallableVariableArgument)) {
      return false;
    }

    CallableVariableArgument other = (CallableVariableArgument) obj;

    if (_bShowCallNumber != other._bShowCallNumber) {
      return false;
    }

    return _callNumber == other._callNumber;
  }

  @Override
  public int compareTo(CallableVariableArgument o) {
    return Integer.compare(_callNumber, o._callNumber);
  }

  protected String getCallNumberSuffix() {
    return "#" + _callNumber;
  }

}
