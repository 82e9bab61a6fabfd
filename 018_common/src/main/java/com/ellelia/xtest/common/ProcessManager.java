/*
 * Tracks child processes so that a shutdown hook, registered when the class loads, destroys any
 * still listed at exit. addProcess records a process, and removeProcess destroys it and then drops
 * it from the list.
 */
package com.ellelia.xtest.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ProcessManager {
  private static final List<Process> PROCESSES_LIST = Collections.synchronizedList( new ArrayList<Process>() );

  static {
    try {
      USystem.addShutdownHook( new SafeRunnable() {
        @Override
        protected void runImpl() throws Throwable {
          removeAllTheProcesses();
        }
      } );
    }
    catch( IllegalStateException ise ) {
      // If registering the hook throws this exception, it is only logged; the class still loads,
      // but listed processes are not destroyed at exit.
      Logger.getLogger().error( ise );
    }
  }

  private ProcessManager() {
    // prevent instantiation
  }

  static void addProcess( Process process ) {
    // Null processes are ignored, so the list never holds null.
    if( process == null ) {
      return;
    }
    synchronized( PROCESSES_LIST ) {
      PROCESSES_LIST.add( process );
    }
    Logger.getLogger().debug(
        "Added process: num_processes = " + PROCESSES_LIST.size() ); //$NON-NLS-1$
  }

  static void removeProcess( Process process ) {
    if( process == null ) {
      return;
    }

    Logger.getLogger().debug( "RemoveProcess: about to destroy()" ); //$NON-NLS-1$
    // The process is destroyed before it leaves the list.
    process.destroy();

    synchronized( PROCESSES_LIST ) {
      PROCESSES_LIST.remove( process );
    }

    Logger.getLogger().debug( "RemoveProcess: done" ); //$NON-NLS-1$
  }

  private static void removeAllTheProcesses() {
    synchronized( PROCESSES_LIST ) {
      int num_left = PROCESSES_LIST.size();
      Logger.getLogger().debug( "RemoveAllTheProcess: num_left = " + num_left ); //$NON-NLS-1$
      // Walks from the end so each removal shifts no entry still to visit; with three processes,
      // indexes 2, 1 and 0 are taken in turn.
      for( int i = num_left; i > 0; i-- ) {
        Process process = PROCESSES_LIST.get( i - 1 );
        // removeProcess locks the same list again, which Java's reentrant monitors allow.
        removeProcess( process );
      }
    }
  }
}
