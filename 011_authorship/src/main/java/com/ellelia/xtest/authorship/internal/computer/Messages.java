/*
 * Holds the localized strings for this package as public static fields, which the static block
 * fills through NLS.initMessages when the class is first initialized. Because that runs before any
 * outside read of a field, callers can use the fields directly.
 */
package com.ellelia.xtest.authorship.internal.computer;

import com.ellelia.xtest.common.nls.NLS;

/**
 * Internationalization bindings.
 */
final class Messages extends NLS
{
  /**
   * Only the static fields are used, so the constructor is private to block instances.
   */
  private Messages()
  {
  }

  static {
    // initialize resource bundle
    NLS.initMessages(Messages.class);
  }

  // UI
  public static String SCOPE_AND_AUTHORSHIP;

  // local user scope computer
  public static String LocalUserScopeComputer_Name;
  public static String LocalUserScopeComputer_ToolTip;

  // xml based scope computer
  public static String XmlBasedScopeComputer_Caption;
  public static String XmlBasedScopeComputer_Tooltip;

  // scm scope computer
  public static String ScmScopeComputer_Name;
  public static String ScmScopeComputer_ToolTip;
  /**
   * ErrorWhileDeterminingAuthorship, ErrorWhileDeterminingModDate and
   * ErrorWhileApplyingScopeFilters become the messages of AuthorshipComputerException in
   * RemoteFileAuthorshipComputer. The field names must match the keys of the bundle that
   * initMessages loads.
   */
  public static String ScmAuthorshipComputer_ErrorWhileDeterminingChangedLines;
  public static String ScmAuthorshipComputer_ErrorWhileDeterminingAuthorship;
  public static String ScmAuthorshipComputer_ErrorWhileDeterminingModDate;
  public static String ScmAuthorshipComputer_ErrorWhileDeterminingRevision;
  public static String ScmAuthorshipComputer_ErrorWhileDeterminingDiffBetweenBranches;
  public static String ScmAuthorshipComputer_ErrorWhileApplyingScopeFilters;
  public static String ScmAuthorshipComputer_DiffBetweenBranchesNotSupported;
  public static String ScmAuthorshipComputer_NoRepositoriesMatched;
  public static String ScmAuthorshipComputer_NoRepositoriesMatchedToProject;
  public static String ScmAuthorshipComputer_ComparingWithTargetBranch;
  public static String ScopeProblems;
  public static String ScopeProblemsInProject;

  // Authorship service
  public static String AuthorshipService_AllComputersDisabled;
  public static String AuthorshipService_LastModificationTime_UnsupportedOperation;
  public static String AuthorshipService_ChangedLines_UnsupportedOperation;
  public static String AuthorshipService_LastAuthor_UnsupportedOperation;
  public static String AuthorshipService_TopAuthor_UnsupportedOperation;
  public static String AuthorshipService_ModifiedFiles_UnsupportedOperation;
  public static String AuthorshipService_LocallyModifiedFiles_UnsupportedOperation;
  public static String AuthorshipService_ModifiedFilesBetweenBranches_UnsupportedOperation;



}
