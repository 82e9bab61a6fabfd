/*
 * Holds one violation together with an ordered list of message strings, and bases equality and
 * hash code on both, so two instances match only when they wrap equal violations with equal
 * messages in the same order.
 */
package com.ellelia.xtest.results.reassignments;

import com.ellelia.xtest.results.api.IViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReassignData {

  private final IViolation _violation;
  private final List<String> _messages = new ArrayList<String>();

  /**
   * C'tor
   */
  public ReassignData( IViolation violation ) {
    // The cast makes the null the varargs array itself rather than one null element, so the other
    // constructor sees a null array and leaves the message list empty.
    this( violation, (String[])null );
  }

  /**
   * C'tor
   */
  public ReassignData( IViolation violation, String... messages ) {
    _violation = violation;
    if( messages != null ) {
      _messages.addAll( Arrays.asList( messages ) );
    }
  }

  public IViolation getViolation() {
    return _violation;
  }

  public List<String> getMessages() {
    return _messages;
  }

  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof ReassignData) ) {
      return false;
    }
    ReassignData reasignData = (ReassignData)obj;

    if( !_violation.equals( reasignData._violation ) ) {
      return false;
    }
    if( !_messages.equals( reasignData._messages ) ) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    return _violation.hashCode() + _messages.hashCode() * 31;
  }

}
