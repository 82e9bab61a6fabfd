/*
 * Finds live threads whose current stack has any frame matching a predicate, and supplies one
 * ready-made predicate that matches two database-related class-name prefixes.
 */
package com.ellelia.jtest.common.basic.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Predicate;

public class ThreadUtil {

  public static Collection<Thread> scanCurrentThreadsStackTraces(
      Predicate<StackTraceElement> filter) {
    Collection<Thread> pools = new ArrayList<>();
    // Each thread's stack is captured again by getStackTrace instead of being taken from the map,
    // so it reflects a later moment. A thread that has ended by then returns an empty trace and is
    // skipped.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (Arrays.stream(t.getStackTrace()).anyMatch(filter)) {
        pools.add(t);
      }
    }
    return pools;
  }

  public static final Predicate<StackTraceElement> DATABASE_TRACE_ELEMENT_FILTER = (line) -> {
    final String sClassName = line.getClassName();
    return sClassName.startsWith("com.mchange.v2.") || sClassName.startsWith("org.h2.engine.");
  };
}
