/*
 * StatusEvent that also carries the FAViolation that listeners receive for found or suppressed
 * notifications.
 */
package com.ellelia.xtest.flowanalysis.checker;

/**
 * Event with FAViolation attribute.
 */
final public class ViolationStatusEvent extends StatusEvent {

  private FAViolation _violation = null;

  public ViolationStatusEvent(int type, FAViolation violation) {
    super(type);
    _violation = violation;
  }

  final public FAViolation getViolation() {
    return _violation;
  }
}
