package com.ellelia.xtest.results.api.reassignments;

import com.ellelia.xtest.results.api.IViolationEvent;

/**
 * Violation reassignment
 */
public interface IReassignment extends IViolationEvent {

  /**
   * Value that getType is compared against for shared reassignments; it must stay in step with
   * what services return.
   */
  public static final String SHARED_REASSIGNMENT_TYPE = "shared";

  /**
   * @return the violation reassignment type, e.g. 'shared'
   */
  public String getType();

  /**
   * @return the name of the person violation was re-assigned to, can be null if violation will remain unassigned
   */
  public String getAssignedAuthor();

}
