/*
 * Keeps a fixed task and requirement pair, and separately reads the "task" and "req" attributes
 * straight off a violation, turning missing or blank values into null.
 */
package com.ellelia.xtest.results.tasks;

import com.ellelia.xtest.results.api.IViolation;

/**
 * Holds the task and requirement attributes of a violation.
 */
public class TaskAttributes implements ITaskAttributes{

  protected String _sTask = null;
  protected String _sRequirement = null;
  
  public TaskAttributes(String sTask, String sRequirement){
    _sTask = sTask;
    _sRequirement = sRequirement;
  }
  
  /**
   * @see com.ellelia.xtest.results.tasks.ITaskAttributes#getTask()
   */
  @Override
  public String getTask() {
    return _sTask;
  }

  /**
   * @see com.ellelia.xtest.results.tasks.ITaskAttributes#getRequirement()
   */
  @Override
  public String getRequirement() {
    return _sRequirement;
  }
  
  /**
   * A value made only of spaces, such as "  ", trims to length zero and yields null, so callers
   * get either null or a non-blank id.
   */
  public static String getTask(IViolation violation){
    String sTaskId = violation.getAttribute(TASK_ATTR);
    if( sTaskId != null && sTaskId.trim().length() > 0 )
      return sTaskId;
    
    return null;
  }

  public static String getRequirement(IViolation violation){
    String sRequirementId = violation.getAttribute(REQUIREMENT_ATTR);
    if( sRequirementId != null && sRequirementId.trim().length() > 0 )
      return sRequirementId;
    
    return null;
  }
  
  /**
   * Shared instance that holds empty strings rather than null.
   */
  public static final TaskAttributes EMPTY = new TaskAttributes("", "");


}
