/*
 * Accumulates outcome counts for one test tree node. update counts one result by status.
 * increaseFailed and increaseError keep separate per-author counts, and add merges another
 * instance into this one. The overall counters and the per-author lists are changed by different
 * methods, so updating one does not update the other.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestStatistics {

  /**
   * Both lists stay null until the first author count is recorded; getCountForAuthor treats null
   * as zero.
   */
  private List<AuthorCount> _authorsFailed = null;
  private List<AuthorCount> _authorsError = null;

  /**
   * Duplicates are counted apart from the succeeded, failed and error counts and are never added
   * to them.
   */
  private int _duplicated = 0;
  private int _succeeded = 0;
  private int _failed = 0;
  private int _error = 0;
  private Long _executionTime = null;


  /**
   * Updates statistics for test.
   * 
   * @param status
   *        Test status. If {@code null} then {@link IExecutionResult.Status#Passed} is assumed.
   * @param executionTime
   *        Execution time of the test.
   */
  public void update( IExecutionResult.Status status, Long executionTime ) {
    if( status == null ) {
      status = IExecutionResult.Status.Passed;
    }

    // Each call replaces the stored time with the latest value; times are summed only in add.
    _executionTime = executionTime;
    // Failed raises the failed count, Incomplete the error count, and Passed or any other status
    // the succeeded count.
    switch( status ) {
      case Failed:
        _failed++;
        break;
      case Incomplete:
        _error++;
        break;
      default:
        _succeeded++;
    }
  }


  public void increaseDuplicated() {
    _duplicated++;
  }


  @Override
  public String toString() {
    return new StringBuilder().append( "S:" ).append( _succeeded ).append( ", F:" ).append( _failed ).append( ", E:" ).append( _error ).append( ", AF:" ).append( _authorsFailed ).append( ", AE:" ).append( _authorsError ).toString();
  }


  public Long getExecutionTime() {
    return _executionTime;
  }


  public int getDuplicated() {
    return _duplicated;
  }


  public int getSucceeded() {
    return _succeeded;
  }


  public int getFailed() {
    return _failed;
  }


  public int getError() {
    return _error;
  }


  public int getFailedForAuthor( String sAuthor ) {
    return getCountForAuthor( sAuthor, _authorsFailed );
  }


  public int getErrorForAuthor( String sAuthor ) {
    return getCountForAuthor( sAuthor, _authorsError );
  }


  public void increaseFailed( String sAuthor ) {
    increaseForAuthor( sAuthor, getAuthorsFailedList(), 1 );
  }


  public void increaseError( String sAuthor ) {
    increaseForAuthor( sAuthor, getAuthorsErrorList(), 1 );
  }


  private synchronized List<AuthorCount> getAuthorsFailedList() {
    if( _authorsFailed == null ) {
      _authorsFailed = new ArrayList<AuthorCount>( 1 );
    }
    return _authorsFailed;
  }


  private synchronized List<AuthorCount> getAuthorsErrorList() {
    if( _authorsError == null ) {
      _authorsError = new ArrayList<AuthorCount>( 1 );
    }
    return _authorsError;
  }


  /**
   * The author must be non-null because equals is called on it; the first matching entry is
   * increased, otherwise a new entry is appended.
   */
  private static void increaseForAuthor( String sAuthor, List<AuthorCount> authorsList, int count ) {
    for( AuthorCount authNumber : authorsList ) {
      if( sAuthor.equals( authNumber.getAuthor() ) ) {
        authNumber.increase( count );
        return;
      }
    }

    authorsList.add( new AuthorCount( sAuthor, count ) );
  }


  private static int getCountForAuthor( String sAuthor, List<AuthorCount> authorsList ) {
    if( authorsList == null ) {
      return 0;
    }

    for( AuthorCount authNumber : authorsList ) {
      if( sAuthor.equals( authNumber.getAuthor() ) ) {
        return authNumber.getCount();
      }
    }

    return 0;
  }


  /**
   * Execution times sum with null treated as absent: a null own time and an incoming 120 give 120,
   * a further 30 gives 150, and an incoming null leaves it unchanged.
   */
  public void add( TestStatistics statistics ) {
    _duplicated += statistics.getDuplicated();
    _succeeded += statistics.getSucceeded();
    _failed += statistics.getFailed();
    _error += statistics.getError();

    Long executionTime = statistics.getExecutionTime();
    if( _executionTime == null ) {
      _executionTime = executionTime;
    } else {
      if( executionTime != null ) {
        _executionTime += executionTime;
      }
    }

    // Calling the other object's list getters creates empty lists on it when absent, so these
    // loops never meet null.
    for( AuthorCount authorCount : statistics.getAuthorsErrorList() ) {
      increaseForAuthor( authorCount.getAuthor(), getAuthorsErrorList(), authorCount.getCount() );
    }

    for( AuthorCount authorCount : statistics.getAuthorsFailedList() ) {
      increaseForAuthor( authorCount.getAuthor(), getAuthorsFailedList(), authorCount.getCount() );
    }
  }

  /**
   * The members are private, so only TestStatistics can create, read or increase an AuthorCount.
   */
  public final static class AuthorCount {

    private String _sAuthor;
    private int _count;


    private AuthorCount( String sAuthor, int count ) {
      _sAuthor = sAuthor;
      _count = count;
    }


    private void increase( int amount ) {
      _count += amount;
    }


    private String getAuthor() {
      return _sAuthor;
    }


    private int getCount() {
      return _count;
    }


    @Override
    public String toString() {
      // An entry for author A with count 2 prints as A:2.
      return new StringBuilder().append( _sAuthor ).append( ':' ).append( _count ).toString();
    }
  }

}
