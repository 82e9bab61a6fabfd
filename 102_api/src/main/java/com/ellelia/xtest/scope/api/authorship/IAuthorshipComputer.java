package com.ellelia.xtest.scope.api.authorship;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.services.api.IParasoftService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceFactory;

import java.util.Set;

/**
 * One source of authorship and change data. IAuthorshipService exposes all of them as well as the
 * enabled ones.
 */
public interface IAuthorshipComputer extends IParasoftService {

  /**
   * Zero-length value for the changedLines "revision not available" case. It has no elements, so
   * one shared instance can be returned to any caller.
   */
  int[] EMPTY_LINES = new int[0];

  String      lastAuthor( ITestableInput input, int lineNumber ) throws AuthorshipComputerException;

  String      lastAuthor( ITestableInput input, int startLine, int endLine ) throws AuthorshipComputerException;

  String      lastAuthor( ITestableInput input ) throws AuthorshipComputerException;

  /**
   *  Return empty result (0 length array) if revision is not available (usually because of file 
   *  being modified in working copy). 
   *  
   *  Otherwise array will contain ranges encoded in bitwise fashion, eg. for input:
   *  [1,2,3,4,8,9,10,20,21,22,23] the result will be encoded as array
   *  [={1000000 11100000 00111000 00000000 00000000}]
   *  
   *  Non null array either states that input was not changed since requested date
   *  or provide information about changed lines (see representation spec above)
   *  
   * @param input
   * @param dateTimeInMs
   * @return changed lines state
   * @throws AuthorshipComputerException
   */
  int[]      changedLines( ITestableInput input, long dateTimeInMs ) throws AuthorshipComputerException;
  
  /**
   * The name, date and author of the revision that last changed one line, returned together as a
   * RevisionInfo.
   */
  RevisionInfo revision( ITestableInput input, int lineNumber ) throws AuthorshipComputerException;
  
  String      topAuthor( ITestableInput file,
                         int startLine, int endLine ) throws AuthorshipComputerException;

  /**
   * @return time in milliseconds
   * @throws AuthorshipComputerException
   */
  long lastModified( ITestableInput input ) throws AuthorshipComputerException;

  
  /**
   * This is default author which can be used when assignment of proper author was lost
   * for some reason (e.g. external issue tracking system was not available)
   * @return default author
   */
  String getDefaultAuthor();
  
  /**
   * @param testables
   * @param monitor
   * @throws AuthorshipComputerException
   * @throws InterruptedException if the operation is interrupted
   */
  ITestableInput[] locallyModified(  ITestableInput[] testables,
                                     IProgressMonitor monitor ) throws AuthorshipComputerException,
                                                                       InterruptedException;
  /**
   * @param testables
   * @param monitor
   * @throws AuthorshipComputerException
   * @throws InterruptedException if the operation is interrupted
   */
  Set<ITestableInput>    modifiedBetween(  Set<ITestableInput> testables,
                                          Set<ITestableInput> ignoreSet,
                                          long startDateInMs, long endDateInMs, IProgressMonitor monitor ) throws AuthorshipComputerException,
                                                                            InterruptedException;
  /**
   * @param testables
   * @param ignoreSet
   * @param authors
   * @param useFilter - true to skip remaining authors
   * @param monitor
   * @throws AuthorshipComputerException
   * @throws InterruptedException
   */
  Set<ITestableInput> modifiedBy( Set<ITestableInput> testables, Set<ITestableInput> ignoreSet,
                                           String[] authors, boolean useFilter, IProgressMonitor monitor ) throws AuthorshipComputerException,
                                                                            InterruptedException;
  
  /**
   * Compare working copy with specified branch. If working copy
   * point to requested branch treat it as no changes.
   * 
   * @param testables - files to check
   * @param ignoreSet - files which should be ignored
   * @param branchName - branch to compare with
   * @param monitor - progress monitoring
   * @throws AuthorshipComputerException
   * @throws InterruptedException if the operation is interrupted
   */
  Set<ITestableInput> modifiedBetweenBranches( Set<ITestableInput> testables,
                                               Set<ITestableInput> ignoreSet,
                                               String branchName,
                                               IProgressMonitor monitor ) throws AuthorshipComputerException,
                                                                       InterruptedException;

  String getKey();

  String getName();

  String getDescription();

  void resetCache();

  boolean isDefaultEnabled();

  /**
   * Creates computers as Parasoft services from a plain service context.
   */
  public interface Factory
    extends IParasoftServiceFactory<IAuthorshipComputer, IParasoftServiceContext>
  {
  }

  /**
   * Immutable value: every field is final and set only in the constructor.
   */
  public static class RevisionInfo {
    private final String _sName;
    private final long _lDate;
    private final String _sAuthor;

    /**
     * The arguments come in the order name, date, author, while the fields are assigned in a
     * different order. Callers must follow the argument order.
     */
    public RevisionInfo(String sName, long lDate, String sAuthor ) {
      _sName = sName;
      _sAuthor = sAuthor;
      _lDate = lDate;
    }

    public String getName() {
      return _sName;
    }

    public long getDate() {
      return _lDate;
    }

    public String getAuthor() {
      return _sAuthor;
    }
  }

}
