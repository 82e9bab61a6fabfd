package com.ellelia.xtest.results.tasks;

import com.ellelia.xtest.results.api.attributes.IResultAttributes;

/**
 * Provides task attributes names that can be added to the violations.
 */
public interface ITaskAttributes extends IResultAttributes{

  /**
   * Property value that identifies the task post-processor service, in the same way
   * "SuppressionsProcessor" is used for suppressions.
   */
  public static final String POST_PROCESSOR_ID = "ViolationTaskProcessor";
  public static final String TASK_ATTR = "task";
  public static final String REQUIREMENT_ATTR = "req";
  
  /**
   * Respectively returns the task and requirement attributes of the violations
   * at the time of the creation of current attributes.
   * If the task or requirement was modified, then current object contains
   * only the old values.
   * 
   * @return the task
   */
  public String getTask();
  
  /** @see #getTask */
  public String getRequirement();
}
