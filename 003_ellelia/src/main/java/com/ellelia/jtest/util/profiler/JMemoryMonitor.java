package com.ellelia.jtest.util.profiler;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import javax.management.NotificationEmitter;
import javax.management.NotificationListener;

/**
 * Logs the heap usage after each garbage collection.
 */
public final class JMemoryMonitor {

  /**
   * Read and written only inside the synchronized installGCMonitor.
   */
  private static boolean _bInstalled = false;

  private JMemoryMonitor() {}

  /**
   * Installs the monitor once per JVM.
   */
  public static synchronized void installGCMonitor() {
    if( _bInstalled ) {
      return;
    }
    // The flag is set before any listener is added, so a later call returns early even if
    // registration below throws partway.
    _bInstalled = true;
    NotificationListener listener = ( notification, handback ) -> {
      // Heap usage is read when each notification arrives. Dividing by 1048576 truncates to whole
      // MB, so 1.9 MB logs as 1.
      MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
      Logger.getLogger().debug( "GC " + notification.getMessage() + ": heap used=" + heap.getUsed() / 1048576L //$NON-NLS-1$ //$NON-NLS-2$
        + "MB, max=" + heap.getMax() / 1048576L + "MB" ); //$NON-NLS-1$ //$NON-NLS-2$
    };
    for( GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans() ) {
      if( gc instanceof NotificationEmitter ) {
        ((NotificationEmitter)gc).addNotificationListener( listener, null, null );
      }
    }
  }
}
