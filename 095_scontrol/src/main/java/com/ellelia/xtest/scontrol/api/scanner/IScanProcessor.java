package com.ellelia.xtest.scontrol.api.scanner;

/**
 * Receives the file revisions found while a repository history is scanned.
 */
public interface IScanProcessor {

  /**
   * Called for each file of each scanned revision.
   *
   * @param sPath the repository path of the file (may be <code>null</code> when the scanned
   *          history is the one of a single known file)
   * @param sRevision the revision name
   * @param date the revision date in milliseconds, or a negative value if not known
   * @param sAuthor the author of the revision
   * @param sComment the revision comment
   * @param bAdded <code>true</code> if the file has been added in the revision
   * @param bDeleted <code>true</code> if the file has been deleted in the revision
   */
  void scanFile( String sPath, String sRevision, long date, String sAuthor, String sComment, boolean bAdded,
                 boolean bDeleted );
}
