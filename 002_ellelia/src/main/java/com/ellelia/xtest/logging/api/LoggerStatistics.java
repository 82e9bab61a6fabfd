package com.ellelia.xtest.logging.api;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts the messages logged through {@link ParasoftLogger}, per level.
 */
public final class LoggerStatistics
{
  private final ConcurrentHashMap<Integer, AtomicLong> _counts = new ConcurrentHashMap<Integer, AtomicLong>();

  LoggerStatistics()
  {}

  void increment( ParasoftLevel level )
  {
    // Keyed by the integer value, so levels with equal values share one counter. computeIfAbsent
    // keeps two concurrent first increments from losing a count.
    _counts.computeIfAbsent( Integer.valueOf( level.getLevel() ), k -> new AtomicLong() ).incrementAndGet();
  }

  /** @return number of messages logged at given level */
  public long getCount( ParasoftLevel level )
  {
    AtomicLong count = _counts.get( Integer.valueOf( level.getLevel() ) );
    // A level that was never logged counts zero.
    return count == null ? 0 : count.get();
  }
}
