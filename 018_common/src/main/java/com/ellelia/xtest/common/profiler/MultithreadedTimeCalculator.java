/*
 * Splits wall time among the performance meters that overlap in time, so each meter gets credit
 * for a slice divided by the number of activities active during it. The notify methods queue open
 * activities per meter key and move ended ones to a finished list, all under one monitor.
 * calculate snapshots that state and closes still-open activities at the current time. Then, under
 * a second lock, it maps each boundary time to the number of activities covering it and adds each
 * activity's share to its meter through addThreadTime.
 */
package com.ellelia.xtest.common.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The time for each performance meter depends on the number of running threads,hence the meter 
 * knows the activity start and end times and calculates the time for which each thread is 
 * executing, by summing the total number of threads on the time line.
 * <p>
 * The main disadvantage for this solution is that the time cannot be calculated immediately 
 * on the activity end and must be calculated when other threads finish their work. 
 *
 */
public class MultithreadedTimeCalculator {

  /**
   * Open activities per meter key, oldest first; a meter has one entry for each start that has not
   * yet ended.
   */
  private final Map<String, List<MeterActivityInfo>> _currentActivityMap = new HashMap<String, List<MeterActivityInfo>>();
  private final List<MeterActivityInfo> _finishedActivityList = new ArrayList<MeterActivityInfo>();
  /**
   * Its monitor, not its lock methods, guards both collections above.
   */
  private final ReentrantLock _NOTIFICATION_LOCK = new ReentrantLock(true);
  private final Object _CALCULATION_LOCK = new Object();

  public void notifyActivityStarted( PerformanceMeter meter , long startTime ) {
    synchronized( _NOTIFICATION_LOCK ) {
      String sKey = createKey( meter );
      List<MeterActivityInfo> meterActivityInfoList = _currentActivityMap.get( sKey );
      if( meterActivityInfoList == null ) {
        meterActivityInfoList = new ArrayList<MeterActivityInfo>();
        _currentActivityMap.put( sKey , meterActivityInfoList );
      }
      meterActivityInfoList.add( new MeterActivityInfo( meter , startTime ) );
    }
  }

  public void notifyActivityEnded( PerformanceMeter meter , long endTime ) {
    synchronized( _NOTIFICATION_LOCK ) {
      String sKey = createKey( meter );
      List<MeterActivityInfo> meterActivityInfoList = _currentActivityMap.get( sKey );
      // An end with no matching open start is logged and dropped, and the finished list is left
      // unchanged.
      if( meterActivityInfoList == null || meterActivityInfoList.isEmpty() ) {
        Logger.getLogger().error( "activity ended for activity not recorded as started:" + sKey );
        return;
      }

      // Each end is matched to the oldest open start for this meter, whichever thread reported it.
      MeterActivityInfo removed = meterActivityInfoList.remove( 0 );
      removed.updateEndTime( endTime );
      _finishedActivityList.add( removed );
    }
  }

  public void calculate() {
    List<MeterActivityInfo> finishedActivityList = null;
    synchronized( _NOTIFICATION_LOCK ) {
      // Only the snapshot holds the notification monitor, so new notifications are not blocked
      // while the slicing below runs.
      finishedActivityList = closeCurrentActivity();
    }

    synchronized( _CALCULATION_LOCK ) {
      // Maps each start or end time to the number of batch activities covering the slice that
      // begins there; for A over 0..10 and B over 5..15 the map ends as 0→1, 5→2, 10→1, 15→0.
      SortedMap<Long,Integer> activityFactorMap = new TreeMap<Long,Integer>();

      for( MeterActivityInfo meterActivityInfo:finishedActivityList ) {
        fillActivityFactorMap( activityFactorMap , meterActivityInfo );
      }

      for( MeterActivityInfo meterActivityInfo:finishedActivityList ) {
        addFactorToMap( activityFactorMap , meterActivityInfo );
      }

      // With that map, A gets 5/1 + 5/2 = 7.5 and B gets 5/2 + 5/1 = 7.5, which sums to the 15
      // units of wall time.
      for( MeterActivityInfo meterActivityInfo:finishedActivityList ) {
        setTimeInfo( activityFactorMap , meterActivityInfo );
      }
    }
  }

  private static void fillActivityFactorMap( Map<Long,Integer> activityFactorMap , MeterActivityInfo meterActivityInfo ) {
    activityFactorMap.put( meterActivityInfo.getStartTime() , 0 );
    activityFactorMap.put( meterActivityInfo.getEndTime() , 0 );
  }

  private static void addFactorToMap( SortedMap<Long,Integer> activityFactorMap , MeterActivityInfo meterActivityInfo ) {
    if( activityFactorMap.containsKey( meterActivityInfo.getStartTime() ) &&
        activityFactorMap.containsKey( meterActivityInfo.getEndTime() ) ) {

      if( meterActivityInfo.getStartTime() > meterActivityInfo.getEndTime() ) {
        Logger.getLogger().error( "Inconsistent data - recorder meter start time is greater than end time" );
        return;
      }

      // The view is half-open, so the end key is excluded and each slice starting in [start, end)
      // gains one active count.
      SortedMap<Long,Integer> subMap = activityFactorMap.subMap( meterActivityInfo.getStartTime() , meterActivityInfo.getEndTime() );
      for( Entry<Long,Integer> entry:subMap.entrySet() ) {
        if( entry.getKey() == meterActivityInfo.getEndTime() ) 
          continue;
        subMap.put( entry.getKey() , entry.getValue() + 1 );
      }

    } else {
      Logger.getLogger().error( "Inconsistent data in thread time calculation - meter times are not in the factor map" );
    }
  }

  private static void setTimeInfo( SortedMap<Long,Integer> activityFactorMap , MeterActivityInfo meterActivityInfo ) {
    // Reversed intervals add no time, since subMap would throw for reversed bounds.
    if( meterActivityInfo.getStartTime() > meterActivityInfo.getEndTime() )
      return;
    SortedMap<Long,Integer> subMap = activityFactorMap.subMap( meterActivityInfo.getStartTime() , meterActivityInfo.getEndTime() );
    // Zero-length intervals produce an empty view and add no time.
    if( subMap.keySet().isEmpty() ) 
      return;

    // Both iterators walk the same keys, but the second starts one key ahead, so each pass yields
    // one slice between consecutive boundaries.
    Iterator<Long> startTimesIterator = subMap.keySet().iterator();
    Iterator<Long> endTimesIterator = subMap.keySet().iterator();
    endTimesIterator.next();

    long startTime= -1;
    while( endTimesIterator.hasNext() ) {
      startTime = startTimesIterator.next();
      long endTime = endTimesIterator.next();

      // The start key's count is at least one, because this activity itself was counted over its
      // own range.
      double timePiece = (double)(endTime - startTime) / activityFactorMap.get( startTime );
      meterActivityInfo.getMeter().addThreadTime( timePiece );
    }

    // The first iterator now returns the last key of the view, and that slice runs to the
    // activity's own end time rather than to another boundary.
    startTime = startTimesIterator.next();
    long endTime = meterActivityInfo.getEndTime();
    double finalTimePiece = (double)(endTime - startTime) / activityFactorMap.get( startTime );
    meterActivityInfo.getMeter().addThreadTime( finalTimePiece );
  }

  /**
   * Closes each still-open activity at one shared time and returns it for this batch, with a new
   * activity from that time left in its place, so long runs are credited in steps. That time comes
   * from System.nanoTime, so it only lines up with start and end times on that scale.
   */
  private List<MeterActivityInfo> closeCurrentActivity() {
    long now = System.nanoTime();

    List<MeterActivityInfo> copiedFinishedActivityList = new ArrayList<MeterActivityInfo>( _finishedActivityList.size() );
    copiedFinishedActivityList.addAll( _finishedActivityList );
    // Clearing here means each finished activity is apportioned by one calculate call only.
    _finishedActivityList.clear();

    for( Entry<String,List<MeterActivityInfo>> entry:_currentActivityMap.entrySet() ) {
      List<MeterActivityInfo> list = entry.getValue();
      if( list.isEmpty() ) continue;

      // Copied before clearing, because the same list is refilled with the replacement activities
      // below.
      List<MeterActivityInfo> copiedCurrentList = new ArrayList<MeterActivityInfo>( list );
      list.clear();
      for( MeterActivityInfo meterActivityInfo:copiedCurrentList ) {
        list.add( new MeterActivityInfo( meterActivityInfo.getMeter() , now ) );

        meterActivityInfo.updateEndTime( now );
        copiedFinishedActivityList.add( meterActivityInfo );
      }
    }

    return copiedFinishedActivityList;
  }

  /**
   * Activities are grouped by the string form of the meter id, so meters whose ids print alike
   * share one queue.
   */
  private static String createKey( PerformanceMeter meter ) {
    return meter.getId().toString();
  }

  private static final class MeterActivityInfo {
    private PerformanceMeter _meter = null;
    private long _startTime = -1;
    private long _endTime = -1;

    private MeterActivityInfo( PerformanceMeter meter , long startTime ) {
      _meter = meter;
      _startTime = startTime;
    }

    private void updateEndTime( long endTime ) {
      _endTime = endTime;
    }

    private PerformanceMeter getMeter() {
      return _meter;
    }

    private long getStartTime() {
      return _startTime;
    }

    private long getEndTime() {
      return _endTime;
    }
  }
}
