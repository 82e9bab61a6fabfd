/*
 * Authorship computer that works only from local file timestamps, with no version-control history.
 * Change detection compares a file's last-modified time with a date and, when the file is newer,
 * reports every line as changed. Date-range and author filters walk the given files, check for
 * cancellation after each one, and collect matches into a new set. Branch comparison and
 * local-modification queries throw UnsupportedScopeOperationException.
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
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractLocalAuthorshipComputer extends AbstractAuthorshipComputer {

  public AbstractLocalAuthorshipComputer( IParasoftServiceContext context ) {
    super( context );
  }

  /**
   * Parses local changed lines comparing Dates.
   */
  public int[] changedLines( ITestableInput file, long date ) throws AuthorshipComputerException {
    // A timestamp cannot show which lines changed, so the result is all or nothing: with
    // lastModified 2000 and date 1000 every line is returned, and with 1000 and 1000 none is.
    if( lastModified( file ) <= date ) {
      return EMPTY_LINES;
    }

    return allLines( file );//every line of file has changed
  }

  /**
   * No cache is held, so there is nothing to clear.
   */
  public void resetCache() {
    // nothing to do
  }

  public ITestableInput[] locallyModified( ITestableInput[] aFiles, IProgressMonitor progress ) throws AuthorshipComputerException {
    throw new UnsupportedScopeOperationException();
  }

  public long lastModified( ITestableInput ifile ) throws AuthorshipComputerException {
    // Throws UnsupportedScopeOperationException when the input has no file, which stops the
    // modifiedBetween and revision callers.
    File file = toFile( ifile );
    return file.lastModified();
  }

  public Set<ITestableInput> modifiedBetween( Set<ITestableInput> filesToCheck, Set<ITestableInput> notApplicable,
      long startDate, long endDate, IProgressMonitor progress ) throws AuthorshipComputerException, InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();

    for( ITestableInput file : filesToCheck ) {
      long lastModified = lastModified( file );
      // A time of -1 puts the file into notApplicable and skips the cancellation check for that
      // file.
      if( lastModified == -1 ) {
        notApplicable.add( file );
        continue;
      } else if( (lastModified >= startDate) && ((endDate <= 0) || (lastModified <= endDate)) ) {
        accepted.add( file );
      }

      // Cancellation throws InterruptedException, and the files accepted so far are discarded.
      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }

    return accepted;
  }

  public Set<ITestableInput> modifiedBetweenBranches( Set<ITestableInput> filesToCheck, Set<ITestableInput> notApplicable,
                                                     String sBranchName, IProgressMonitor progress )
    throws AuthorshipComputerException, InterruptedException
  {
    throw new UnsupportedScopeOperationException();
  }

  /**
   * Returns the files whose last author is one of the given authors.
   */
  public Set<ITestableInput> modifiedBy( Set<ITestableInput> filesToCheck, Set<ITestableInput> notApplicable,
      String[] asAuthor, boolean bIgnoreCase, IProgressMonitor progress ) throws AuthorshipComputerException,
      InterruptedException
  {
    Set<ITestableInput> accepted = new HashSet<ITestableInput>();

    for( ITestableInput file : filesToCheck ) {
      String sLastAuthor = lastAuthor( file );
      // Author matching, including case handling, is left to AuthorshipUtil.containsAuthor.
      if( AuthorshipUtil.containsAuthor( asAuthor, sLastAuthor, bIgnoreCase ) ) {
        accepted.add( file );
      }

      if( progress.isCanceled() ) {
        throw new InterruptedException();
      }
    }

    return accepted;
  }

  public RevisionInfo revision( ITestableInput file, int line ) throws AuthorshipComputerException {
    final String sAuthor = lastAuthor( file, line );
    // The revision id is empty and the date is the whole file's last-modified time, while the
    // author is looked up for the given line.
    final String sRevision = "";
    final long lDate = lastModified( file );
    final RevisionInfo info = new RevisionInfo( sRevision, lDate, sAuthor );
    return info;
  }
}
