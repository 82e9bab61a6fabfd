package com.ellelia.xtest.common;

import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Utilities for threads.
 */
public class UThread extends Thread {

  //////////////////////////////////////////////////////////////////////////////
  // Variables.
  //////////////////////////////////////////////////////////////////////////////
  private static final int DEFAULT_DEPTH = -99;

  //////////////////////////////////////////////////////////////////////////////
  // Constructor.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Creates new thread with specified name.
   * 
   * @param name Thread name.
   * @see Thread#Thread(String)
   */
  public UThread( String name ) {
    super( name );
    verbose( "<init>" + getName() );
  }

  /**
   * Creates new thread with specified name.
   * <p>
   * After the constructor the thread is stopped, must be started with
   * {@link Thread#start()} method.
   * @param name Thread name.
   * @param daemon State of the daemon flag.
   * @see Thread#Thread(String)
   * @see Thread#setDaemon(boolean)
   */
  public UThread( String name, boolean daemon ) {
    super( name );
    setDaemon(daemon);
    verbose( "<init>" + getName() );
  }

  //////////////////////////////////////////////////////////////////////////////
  // Override Thread.
  //////////////////////////////////////////////////////////////////////////////
  /* (non-Javadoc)
   * @see java.lang.Thread#start()
   */
  @Override
  public void start() {
    verbose( "start: " + getName() );
    super.start();
  }

  /* (non-Javadoc)
   * @see java.lang.Thread#run()
   */
  @Override
  public void run() {
    verbose( "run: " + getName() );
    super.run();
  }

  /**
   * Hook for displaying thread information; currently does nothing.
   * 
   * @param sMessage Message to be displayed.
   */
  private static void verbose( String sMessage ) {
  }

  //////////////////////////////////////////////////////////////////////////////
  // Static methods.
  //////////////////////////////////////////////////////////////////////////////
  /**
   * Prints stack to System.err.
   * <p>
   * Debugging method.
   */
  @SuppressWarnings( "nls" )
  public static void stackTrace() {
    (new Throwable()).printStackTrace();
  }

  /**
   * Prints stack to System.err.
   * <p>
   * Debugging method.
   * 
   * @param sMessage Message to display.
   */
  @SuppressWarnings( "nls" )
  public static void stackTrace( String sMessage ) {
    (new Throwable( sMessage )).printStackTrace();
  }

  /**
   * Prints stack trace records to System.err.
   * <p>
   * Debugging method.
   */
  public static void printStack() {
    printStack( DEFAULT_DEPTH );
  }

  /**
   * Prints stack trace records to System.err.
   * <p>
   * Debugging method.
   * 
   * @param nDepth Maximum number of stack records to be printed.
   */
  @SuppressWarnings( "nls" )
  public static void printStack( int nDepth ) {
    // Exclude printStack frames and go right to the caller
    StackTraceElement[] trace = (new Throwable()).getStackTrace();

    // Index 0 is printStack(int) itself, so start 1 skips it. With the default depth, index 1 is
    // printStack(), so start 2 begins at the real caller.
    int start = 1;
    if( nDepth == DEFAULT_DEPTH ) {
      // The sentinel becomes 6 as the highest index printed, so printStack() shows indexes 2-6, at
      // most five frames.
      nDepth = 6;
      start = 2;
    }

    // Print the current method first.
    StackTraceElement frame = trace[0];
    PrintStream out = System.err;
    // The header names the class of frame 0, which is always this class.
    out.println( frame.getClassName() + ": Stack trace" );

    // nDepth is the last index printed, not a count: printStack(3) prints indexes 1-3. The loop
    // stops early on shallow stacks.
    for( int i = start; i <= nDepth && i < trace.length; ++i ) {
      frame = trace[i];

      String s = getFrameString( frame );

      // i starts at 1 or more, so every printed frame gets the tab and "at " prefix.
      if( i != 0 ) {
        out.print( "\t" );
        out.print( "at " );
      }
      else {
        out.println();
      }

      out.println( s );
    }
  }

  /**
   * Convert a stack frame into a string.
   */
  @SuppressWarnings( "nls" )
  private static String getFrameString( StackTraceElement frame ) {
    StringBuilder sb = new StringBuilder();
    sb.append( frame.getClassName() );
    sb.append( '.' );
    sb.append( frame.getMethodName() );
    sb.append( '(' );
    sb.append( frame.getFileName() );
    sb.append( ':' );
    sb.append( frame.getLineNumber() );
    sb.append( ')' );

    return sb.toString();
  }

  /**
   * Sleeps specified time (simplification of Thread.sleep(int)).
   * 
   * @param nTime Time in miliseconds to sleep.
   */
  public static void sleep( int nTime ) {

    try {
      // An interrupt ends the sleep early without rethrowing, and Thread.sleep clears the
      // interrupt flag before throwing.
      Thread.sleep( nTime );
    }
    catch( InterruptedException exception ) {
      // Ignore exception
    }
  }

  /**
   * Sleeps specified number of miliseconds (identical to <code>sleep</code>).
   * 
   * @param nTime Time in miliseconds to sleep.
   * @see #sleep(int)
   */
  public static void sleepMillis( int nTime ) {
    sleep( nTime );
  }

  /**
   * Sleeps specified number of seconds.
   * 
   * @param nTime Time in seconds to sleep.
   */
  public static void sleepSeconds( int nTime ) {
    // Converts to milliseconds, e.g. 3 becomes 3000.
    sleep( nTime*1000 );
  }

  /**
   * Executes {@link Runnable} on daemon thread. 
   * 
   * @param r job 
   */
  public static void runInBackground(Runnable r) {
    Thread t = new Thread(r, "Xtest Background Operation"); //$NON-NLS-1$
    // Daemon, so a running job does not keep the JVM alive.
    t.setDaemon(true);
    t.start();
  }
  
  /**
   * Executes {@link Runnable} on daemon thread with delay. 
   * 
   * @param r job 
   * @param delay in millis to wait before running job
   * @see Timer#schedule(TimerTask, long)
   */
  public static void runInBackground(final Runnable r, long delay) {
    getTimer().schedule(new TimerTask() {
      @Override
      public void run() 
      {
        try {
          // The timer thread only starts a new daemon thread, so a long job does not delay other
          // scheduled tasks.
          runInBackground(r);
        }
        catch( ThreadDeath td ) {
          // ThreadDeath is rethrown. Everything else is logged, because an exception escaping a
          // TimerTask would cancel the shared Timer.
          throw td;
        }
        catch( Throwable thr ) {
          // this job runs in background, just log problem
          Logger.getLogger().error( thr );
        }
      }
    }, delay);
  }

  private static synchronized Timer getTimer() {
    if(_timer == null) {
      // One lazily created daemon Timer is shared by all delayed jobs; synchronized so that only
      // one is ever created.
      _timer = new Timer(true);
    }
    return _timer;
  }
  private static Timer _timer;
}
