/*
 * Accumulates the outcome of one publishing operation: item and byte totals, elapsed time,
 * failures and distinct messages. The exception list and message set are created only when the
 * first entry arrives, and until then the getters return empty collections instead of null.
 */
package com.ellelia.xtest.common.dtp;

import com.ellelia.xtest.common.api.dtp.IPublishResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Collects counts, sizes, time, exceptions and messages of a publishing operation.
 */
public class PublishResult implements IPublishResult
{
  private int _count = 0;
  private int _bytesCount = 0;
  private long _time = 0;
  private List<Throwable> _exceptions = null;
  private Set<String> _messages = null;

  @Override
  public boolean publishSucceeded()
  {
    // Success needs at least one item and no recorded exception. For example, a count of 5 with
    // one exception added gives false, and a count of 0 with no exceptions also gives false.
    return _count > 0 && _exceptions == null;
  }

  @Override
  public int getCount()
  {
    return _count;
  }

  @Override
  public void addCount( int count )
  {
    _count += count;
  }
  
  @Override
  public int getBytes()
  {
    return _bytesCount;
  }

  @Override
  public void addBytes( int bytesCount )
  {
    _bytesCount += bytesCount;
  }

  @Override
  public void setTime( long time )
  {
    _time = time;
  }

  @Override
  public long getTime()
  {
    return _time;
  }

  @Override
  public void addException( Throwable thr )
  {
    if(_exceptions == null)
    {
      _exceptions = new ArrayList<>();
    }
    _exceptions.add( thr );
  }
  
  @Override
  public void addMessage( String sMessage )
  {
    if( sMessage == null )
    {
      return;
    }
    if( _messages == null )
    {
      _messages = new HashSet<>();
    }

    // Messages are stored in a set, so a repeated message is kept only once, and a null message is
    // ignored above.
    _messages.add( sMessage );
  }

  @Override
  public List<Throwable> getExceptions()
  {
    // Before the first exception this returns an immutable empty list; after that it returns the
    // live internal list.
    return _exceptions != null ? _exceptions : Collections.emptyList();
  }

  @Override
  public Set<String> getMessages() {
     return _messages != null ? _messages : Collections.emptySet();
  }
}
