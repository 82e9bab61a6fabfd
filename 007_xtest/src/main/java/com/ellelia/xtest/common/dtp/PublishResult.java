/*
 * Accumulates the outcome of one publish run: callers add item counts and byte sizes, set the time
 * and record exceptions and messages, and readers query them through the result interface. The
 * exception list and the message set are created only on first add, and their getters return empty
 * immutable collections until then. Success needs both a positive count and no exception ever
 * recorded.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.dtp.IPublishResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublishResult implements IPublishResult
{
  private int _count = 0;
  private int _bytesCount = 0;
  private long _time = 0;
  /**
   * Stays null until addException is first called, and publishSucceeded tests for null rather than
   * for an empty list.
   */
  private List<Throwable> _exceptions = null;
  private Set<String> _messages = null;

  /**
   * @return true if anything was published and no error occurred during publish
   */
  @Override
  public boolean publishSucceeded()
  {
    // Example: count 3 with no exception gives true; count 3 with one exception gives false, and
    // so does count 0.
    if( _count > 0 && (_exceptions == null) ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @return total number of published findings/results/coverage entries
   */
  @Override
  public int getCount()
  {
    return _count;
  }

  public void addCount( int count )
  {
    _count += count;
  }

  /**
   * @return total size of data published in bytes
   */
  @Override
  public int getBytes()
  {
    return _bytesCount;
  }

  public void addBytes( int bytesCount )
  {
    _bytesCount += bytesCount;
  }

  public void setTime( long time )
  {
    _time = time;
  }

  /**
   * @return time of publish in ms
   */
  @Override
  public long getTime()
  {
    return _time;
  }

  public void addException( Throwable thr )
  {
    if( _exceptions == null ) {
      _exceptions = new ArrayList<Throwable>();
    }

    _exceptions.add( thr );
  }

  /**
   * Null messages are dropped; duplicates collapse into one entry because messages go into a set,
   * which keeps no order.
   */
  public void addMessage( String sMessage )
  {
    if( sMessage == null ) {
      return;
    }
    if( _messages == null ) {
      _messages = new HashSet<String>();
    }

    _messages.add( sMessage );
  }

  @Override
  public List<Throwable> getExceptions()
  {
    return _exceptions != null ? _exceptions : Collections.<Throwable>emptyList();
  }

  @Override
  public Set<String> getMessages()
  {
    return _messages != null ? _messages : Collections.<String>emptySet();
  }
}
