/*
 * Pairs a violation with the list of message IDs to send for it, and bases equality and hashing on
 * both.
 */
package com.ellelia.xtest.results.reassignments;

import com.ellelia.xtest.results.api.IViolation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reassignments data of a violation.
 */
public class ReassignData
{
  /**
   * Reassigned violation.
   */
  private final IViolation _violation;

  /**
   * List of message IDs to send. Empty if not specified.
   */
  private final List<String> _messages = new ArrayList<>();

  public ReassignData( IViolation violation )
  {
    // The null is passed as the varargs array itself, so the messages list stays empty.
    this( violation, null );
  }

  public ReassignData( IViolation violation, String... messages )
  {
    _violation = violation;
    // A null array leaves the list empty; otherwise the IDs are copied in order, with duplicates
    // kept.
    if( messages != null ) {
      _messages.addAll( Arrays.asList( messages ) );
    }
  }

  public IViolation getViolation()
  {
    return _violation;
  }

  /**
   * Returns the live list, so changes made through it also change equals and hashCode.
   */
  public List<String> getMessages()
  {
    return _messages;
  }

  @Override
  public boolean equals( Object obj )
  {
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
  public int hashCode()
  {
    return _violation.hashCode() + _messages.hashCode() * 31;
  }
}
