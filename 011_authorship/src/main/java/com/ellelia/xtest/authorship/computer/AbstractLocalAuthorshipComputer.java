/*
 * Answers authorship questions using only the file system, with no version history. Dates come
 * from the file's modification time. Changed lines are all or nothing: either no line or every
 * line counts as changed. Revision strings are empty. Author checks call lastAuthor, which neither
 * this class nor its base defines. Operations that need a repository, such as local modification
 * status and branch comparison, throw UnsupportedScopeOperationException.
 */
package com.ellelia.xtest.authorship.computer;

import com.ellelia.xtest.authorship.util.AuthorshipUtil;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.scope.api.authorship.AuthorshipComputerException;
import com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer;
import com.ellelia.xtest.scope.api.authorship.UnsupportedScopeOperationException;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Provides basic implementation of local {@link IAuthorshipComputer} interface.
 *
 */
public abstract class AbstractLocalAuthorshipComputer extends AbstractAuthorshipComputer {


  public AbstractLocalAuthorshipComputer( IParasoftServiceContext context ) {
    super( context );
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#changedLines(com.ellelia.xtest.common.api.ITestableInput, long)
   */
  @Override
  public int[] changedLines( ITestableInput file, long date )
    throws AuthorshipComputerException
  {
    // A file whose modification time is not later than the date has no changed lines. For example,
    // a time of 5000 against a date of 5000 gives EMPTY_LINES. With no per-line history, a newer
    // file reports every line, 1 to n, as changed.
    if( lastModified( file ) <= date ) {
      return IAuthorshipComputer.EMPTY_LINES;
    }
    return allLines( file );
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#locallyModified(com.ellelia.xtest.common.api.ITestableInput[],
   *      com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public ITestableInput[] locallyModified( ITestableInput[] aFiles, IProgressMonitor progress )
    throws AuthorshipComputerException
  {
    // Finding local modifications needs a version control system, so this file-only computer
    // always refuses.
    throw new UnsupportedScopeOperationException();
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#lastModified(com.ellelia.xtest.common.api.ITestableInput)
   */
  @Override
  public long lastModified( ITestableInput ifile )
    throws AuthorshipComputerException
  {
    // toFile throws UnsupportedScopeOperationException when the input has no file. Otherwise
    // java.io.File.lastModified gives milliseconds since the epoch, or 0 if the file is missing or
    // unreadable.
    File file = toFile( ifile );
    return file.lastModified();
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#modifiedBetween(java.util.Set,
   *      java.util.Set, long, long, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> modifiedBetween( Set<ITestableInput> filesToCheck,
                                              Set<ITestableInput> notApplicable,
                                              long startDate,
                                              long endDate,
                                              IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    for( ITestableInput file : filesToCheck ) {
      long lastModified = lastModified( file );
      // A time of -1 means no date is known. The file goes into the caller's notApplicable set,
      // and the continue also skips the cancel check for that file.
      if( lastModified == -1 ) {
        notApplicable.add( file );
        continue;
      }
      // Both bounds are inclusive, and an endDate of zero or less leaves the range open-ended.
      // With startDate 100, a time of 150 is accepted when endDate is 0 but rejected when endDate
      // is 120.
      if( (lastModified >= startDate) && ((endDate <= 0) || (lastModified <= endDate)) ) {
        accepted.add( file );
      }
      // Cancellation is polled after each file. Throwing discards the files accepted so far.
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return accepted;
  }
  
  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#modifiedBetweenBranches(java.util.Set, 
   *      java.util.Set, String, com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> modifiedBetweenBranches(
    Set<ITestableInput> filesToCheck, Set<ITestableInput> notApplicable, String sBranchName, IProgressMonitor progress
    ) throws AuthorshipComputerException, InterruptedException
  {
    // Comparing branches needs version control, so this is never supported here.
    throw new UnsupportedScopeOperationException();
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#modifiedBy(java.util.Set,
   *      java.util.Set, java.lang.String[], boolean,
   *      com.ellelia.xtest.common.api.progress.IProgressMonitor)
   */
  @Override
  public Set<ITestableInput> modifiedBy( Set<ITestableInput> filesToCheck,
                                         Set<ITestableInput> notApplicable,
                                         String[] asAuthor,
                                         boolean bIgnoreCase,
                                         IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();
    for( ITestableInput file : filesToCheck ) {
      // A file is kept when its last author is among asAuthor. Matching, case-insensitive when
      // bIgnoreCase is set, is left to AuthorshipUtil.containsAuthor.
      String sLastAuthor = lastAuthor( file );
      if( AuthorshipUtil.containsAuthor( asAuthor, sLastAuthor, bIgnoreCase ) ) {
        accepted.add( file );
      }
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }
    return accepted;
  }

  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#resetCache()
   */
  @Override
  public void resetCache() {
    // nothing to do
  }
  
  /*
   * @see com.ellelia.xtest.scope.api.authorship.IAuthorshipComputer#revision(com.ellelia.xtest.common.api.ITestableInput, int)
   */
  @Override
  public RevisionInfo revision( ITestableInput file, int line ) throws AuthorshipComputerException {
    String sAuthor = lastAuthor( file, line );
    // No revision identifiers exist without version control, so the revision is always empty.
    String sRevision = ""; //$NON-NLS-1$
    // The date is the whole file's modification time, the same for every line asked about.
    long   lDate = lastModified( file );
    return new RevisionInfo( sRevision, lDate, sAuthor );
  }
}
