package com.ellelia.xtest.common.api.progress;

/**
 * Helpers for progress monitors.
 */
public final class ProgressMonitorUtil
{
  private ProgressMonitorUtil()
  {}

  /** @return the given monitor, or the empty monitor if it is <code>null</code> */
  public static IProgressMonitor nonNull( IProgressMonitor monitor )
  {
    // Callers can use the result without null checks. The empty monitor ignores every call and is
    // never canceled.
    return monitor != null ? monitor : EmptyProgressMonitor.getInstance();
  }
}
