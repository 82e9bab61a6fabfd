package com.ellelia.xtest.common.ui.internal.checkstyle.quickfix.impl;

import com.ellelia.xtest.results.api.LocationSourceChange;
import com.ellelia.xtest.results.api.quickfix.ISourceChangeQuickfixStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of a coding style quick fix: its status and the source changes the application applies.
 */
public class CheckstyleQuickfixResult implements ISourceChangeQuickfixStatus {

  private final Status _status;

  /**
   * Changes keep the order in which they were added.
   */
  private final List<LocationSourceChange> _changes = new ArrayList<LocationSourceChange>();

  /** A successful result, to which the changes are added. */
  public CheckstyleQuickfixResult() {
    // A result made with another status can still take changes.
    this( Status.OK );
  }

  public CheckstyleQuickfixResult( Status status ) {
    _status = status;
  }

  public void addChange( LocationSourceChange change ) {
    _changes.add( change );
  }

  @Override
  public List<LocationSourceChange> getChanges() {
    // A read-only view, so changes added later appear in lists already returned.
    return Collections.unmodifiableList( _changes );
  }

  @Override
  public Status getStatus() {
    return _status;
  }

  @Override
  public String toString() {
    return _status + " " + _changes; //$NON-NLS-1$
  }
}
