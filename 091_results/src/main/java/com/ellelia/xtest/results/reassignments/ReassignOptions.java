/*
 * Holds the settings for a reassignment run: the author to reassign to, the code review author and
 * message, whether reassigned items are deleted, and which task types may be reassigned. All
 * values are fixed by the constructor, and the getters only read them.
 */
package com.ellelia.xtest.results.reassignments;

import java.util.Set;

/**
 * Reassignments options.
 */
public class ReassignOptions
{
  private String _sAuthorTo = null;
  private String _sCodeReviewAuthorFrom = null;

  private boolean _bDeleteIfReassigned = false;

  private String _sCodeReviewMessage = null;

  /**
   * Raw set expected to hold String task type names. Both type queries read it directly, so it
   * must be non-null before either is called.
   */
  private Set _enabledReassignTypes = null; // Set<String> for tasks type

  public ReassignOptions( String sCodeReviewAuthorFrom, String sAuthorTo, boolean bDeleteIfReassigned, String sCodeReviewMessage, Set enabledReassignTypes )
  {
    _sCodeReviewMessage = sCodeReviewMessage;
    _sAuthorTo = sAuthorTo;
    _sCodeReviewAuthorFrom = sCodeReviewAuthorFrom;
    _bDeleteIfReassigned = bDeleteIfReassigned;
    _enabledReassignTypes = enabledReassignTypes;
  }

  public String getAuthorTo()
  {
    return _sAuthorTo;
  }

  public String getCodeReviewAuthorFrom()
  {
    return _sCodeReviewAuthorFrom;
  }

  public boolean isDeleteIfReassigned()
  {
    return _bDeleteIfReassigned;
  }

  public String getCodeReviewMessage()
  {
    return _sCodeReviewMessage;
  }

  public boolean isReassignTasksTypeEnabled( String sTasksType )
  {
    return _enabledReassignTypes.contains( sTasksType );
  }

  public String[] getEnabledTasksTypes()
  {
    return (String[])_enabledReassignTypes.toArray( new String[_enabledReassignTypes.size()] );
  }

}
