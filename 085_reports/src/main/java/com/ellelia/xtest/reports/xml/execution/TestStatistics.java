/*
 * Counts test outcomes for one report node and can be merged into another through add. update and
 * updateStatus sort each status into succeeded, failed or error. Per-author failure and error
 * counts sit in separate, lazily created lists of AuthorCount, with one entry per author string. A
 * duplicate counter and an execution time are kept alongside them, and isEmpty looks only at the
 * three outcome counters.
 */
package com.ellelia.xtest.reports.xml.execution;

import com.ellelia.xtest.testcases.api.IExecutionResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Statistics for reports.
 */
public class TestStatistics
{

  /**
   * Mutable pair of an author name and a count; its members are private, so only the enclosing
   * class reads or changes it.
   */
  public static final class AuthorCount
  {
    private String _sAuthor;
    private int _count;

    private AuthorCount(String sAuthor, int count)
    {
      _sAuthor = sAuthor;
      _count = count;
    }

    private void increase( int i )
    {
      _count += i;
    }

    private String getAuthor()
    {
      return _sAuthor;
    }

    private int getCount()
    {
      return _count;
    }

    @Override
    public String toString()
    {
      return _sAuthor + ':' + _count;
    }
  }

  private List<AuthorCount> _authorsFailed = null;
  private List<AuthorCount> _authorsError = null;

  private int _duplicated = 0;
  private int _succeeded = 0;
  private int _failed = 0;
  private int _error = 0;
  private Long _executionTime = null;

  public TestStatistics()
  {
    // do nothing
  }

  public void update( IExecutionResult.Status status, Long executionTime )
  {
    // A missing status is counted as a success rather than rejected.
    if( status == null ) {
      status = IExecutionResult.Status.Passed;
    }

    // The time replaces any earlier value; only add sums times.
    _executionTime = executionTime;
    updateStatus( status );
  }

  public void updateStatus( IExecutionResult.Status status )
  {
    // Only Failed and Incomplete have their own counters; every other status, Passed included,
    // increases the succeeded count.
    switch( status ) {
    case Failed:
      _failed += 1;
      break;
    case Incomplete:
      _error += 1;
      break;
    default:
      _succeeded += 1;
      break;
    }
  }

  public boolean isDuplicated()
  {
    // True once any outcome has been counted; the duplicate counter is not consulted.
    if( _succeeded == 0 && _error == 0 && _failed == 0 ) {
      return false;
    }
    return true;
  }

  public void increaseDuplicated()
  {
    _duplicated += 1;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder( "S:" );
    sb.append( _succeeded );
    sb.append( ", F:" ).append( _failed );
    sb.append( ", E:" ).append( _error );
    sb.append( ", AF:" ).append( _authorsFailed );
    sb.append( ", AE:" ).append( _authorsError );
    return sb.toString();
  }

  public Long getExecutionTime()
  {
    return _executionTime;
  }

  public int getDuplicated()
  {
    return _duplicated;
  }

  public int getSucceeded()
  {
    return _succeeded;
  }

  public int getFailed()
  {
    return _failed;
  }

  public int getError()
  {
    return _error;
  }

  public int getFailedForAuthor( String sAuthor )
  {
    return getCountForAuthor( sAuthor, _authorsFailed );
  }

  public int getErrorForAuthor( String sAuthor )
  {
    return getCountForAuthor( sAuthor, _authorsError );
  }

  public void increaseFailed( String sAuthor )
  {
    increaseForAuthor( sAuthor, getAuthorsFailedList(), 1 );
  }

  public void increaseError( String sAuthor )
  {
    increaseForAuthor( sAuthor, getAuthorsErrorList(), 1 );
  }

  /**
   * Created on first use, so statistics without author failures keep a null list, which
   * getCountForAuthor treats as zero and toString prints as null.
   */
  private synchronized List<AuthorCount> getAuthorsFailedList()
  {
    if( _authorsFailed == null ) {
      _authorsFailed = new ArrayList<>( 1 );
    }
    return _authorsFailed;
  }

  private synchronized List<AuthorCount> getAuthorsErrorList()
  {
    if( _authorsError == null ) {
      _authorsError = new ArrayList<>( 1 );
    }
    return _authorsError;
  }

  private static void increaseForAuthor( String sAuthor, List<AuthorCount> authorsList, int count )
  {
    // Linear search by exact author string: a match adds to its count, otherwise a new entry is
    // appended, so each author appears at most once per list. A null sAuthor throws
    // NullPointerException from equals.
    for( Iterator iterator = authorsList.iterator(); iterator.hasNext(); ) {
      AuthorCount authNumber = (AuthorCount)iterator.next();
      if( sAuthor.equals( authNumber.getAuthor() ) ) {
        authNumber.increase( count );
        return;
      }
    }
    authorsList.add( new AuthorCount( sAuthor, count ) );
  }

  private static int getCountForAuthor( String sAuthor, List<AuthorCount> authorsList )
  {
    if( authorsList == null ) {
      return 0;
    }
    for( Iterator iterator = authorsList.iterator(); iterator.hasNext(); ) {
      AuthorCount authNumber = (AuthorCount)iterator.next();
      if( sAuthor.equals( authNumber.getAuthor() ) ) {
        return authNumber.getCount();
      }
    }
    return 0;
  }

  /**
   * Adds the given statistics to these.
   *
   * @param statistics Statistics to add.
   */
  public void add( TestStatistics statistics )
  {
    _duplicated += statistics.getDuplicated();
    _succeeded += statistics.getSucceeded();
    _failed += statistics.getFailed();
    _error += statistics.getError();

    Long executionTime = statistics.getExecutionTime();
    // A null time here takes the other value as it is, and a null time on the other side leaves
    // this one unchanged; for example 120 followed by adding 30 gives 150.
    if( _executionTime == null ) {
      _executionTime = executionTime;
    }
    else if( executionTime != null ) {
      _executionTime += executionTime;
    }

    // Reading the other object's lists through the lazy getters creates empty lists on it when
    // none exist; each of its author counts is then merged into this object's list.
    for( AuthorCount authorCount : statistics.getAuthorsErrorList() ) {
      increaseForAuthor( authorCount.getAuthor(), getAuthorsErrorList(), authorCount.getCount() );
    }

    for( AuthorCount authorCount : statistics.getAuthorsFailedList() ) {
      increaseForAuthor( authorCount.getAuthor(), getAuthorsFailedList(), authorCount.getCount() );
    }

  }

  /**
   * Indicates if these statistics are empty, meaning all counts are zero.
   * @return {@code True} if all counts are zero.
   */
  public boolean isEmpty()
  {
    // The duplicate count and the time are ignored, so statistics that hold only duplicates count
    // as empty.
    if( _succeeded == 0 && _failed == 0 && _error == 0 ) {
      return true;
    }
    return false;
  }

}
