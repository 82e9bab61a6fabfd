/*
 * Accumulates counters for a publishing run: a total and an already-published count set at
 * construction, plus a published count, bytes, elapsed time, throwables and distinct problem
 * messages that grow as results are merged in. Results are merged through the two add overloads,
 * from another PublishStats or from an IPublishResult. The throwable list and the message set are
 * created only when their first entry arrives, and until then the getters return empty
 * collections.
 */
package com.ellelia.xtest.reports.publish.sources;

import com.ellelia.xtest.common.api.dtp.IPublishResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublishStats {

  private int _total;
  private int _already;
  private int _count = 0;
  private int _bytesCount = 0;
  private long _time = 0;
  private List<Throwable> _exceptions = null;
  private Set<String> _messages = null;

  public PublishStats() {
    this( 0, 0 );
  }

  public PublishStats( int total, int already ) {
    this( total, already, 0, 0 );
  }

  public PublishStats(int total, int already, int count, int bytesCount){
    _total = total;    
    _already = already;
    _count = count;
    _bytesCount = bytesCount;
  }

  /**
   * Sums every field of the other stats into this one, including time, so merging per-source stats
   * gives a combined elapsed time rather than the last one.
   */
  public void add(PublishStats stats){
    _total += stats.getTotal();
    _already += stats.getAlready();
    _count += stats.getCount();
    _bytesCount += stats.getBytes();
    _time += stats.getTime();
    List<Throwable> exceptions = stats.getExceptions();
    for(Throwable thr:exceptions){
      addException( thr );
    }
    addProblemMessages( stats.getMessages() );
  }
  
  
  /**
   * A publish result carries no total or already count, so only the published count, bytes, time,
   * throwables and messages change here.
   */
  public void add(IPublishResult publishResult){
    _count += publishResult.getCount();
    _bytesCount += publishResult.getBytes();
    _time += publishResult.getTime();
    List<Throwable> exceptions = publishResult.getExceptions();
    for(Throwable thr: exceptions){
      addException( thr );
    }
    addProblemMessages( publishResult.getMessages() );
  }

  public int getTotal(){
    return _total;
  }

  /**
   * Derived from the fixed totals, for example total 10 with already 4 gives 6 still to publish.
   */
  public int getToPublish(){
    return _total - _already;
  }

  public int getAlready(){
    return _already;
  }

  public int getCount(){
    return _count;
  }

  public void addCount( int count ){
    _count += count;
  }

  public int getBytes(){
    return _bytesCount;
  }

  public void addBytes( int bytesCount ){
    _bytesCount += bytesCount;
  }

  /**
   * Replaces the time outright, while both add methods sum it.
   */
  public void setTime(long time){
    _time = time;
  }
  
  public long getTime(){
    return _time;
  }

  public void addException( Throwable thr ){
    if(_exceptions == null){
      _exceptions = new ArrayList<Throwable>();
    }
    _exceptions.add( thr );
  }

  /**
   * Null messages are skipped, and because messages go into a set, a repeated text is stored only
   * once.
   */
  public void addProblemMessage( String sMessage ) {
    if (sMessage == null) {
      return;
    }
    if (_messages == null) {
      _messages = new HashSet<String>();
    }
    _messages.add( sMessage );
  }
  
  public void addProblemMessages( Collection<String> messages ) {
    if (messages == null) {
      return;
    }
    for (String sMessage : messages) {
      addProblemMessage( sMessage );
    }
  }

  /**
   * Once a throwable has been added, this returns the internal list itself, so a caller's changes
   * to it affect this object.
   */
  public List<Throwable> getExceptions(){
    return _exceptions != null ? _exceptions : Collections.<Throwable>emptyList();
  }
  
  public Set<String> getMessages() {
    return _messages != null 
        ? _messages 
        : Collections.<String>emptySet();
  }
}
