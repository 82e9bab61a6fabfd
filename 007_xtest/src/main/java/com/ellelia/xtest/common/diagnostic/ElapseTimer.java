package com.ellelia.xtest.common.diagnostic;

import java.text.MessageFormat;

/**
 * The ElapseTimer class encapsulates the maintenance of a timer.
 */
public class ElapseTimer {

  private volatile long _l_elapse_time = 0;
  private long _l_start_time = 0;

  private int _intervalTime;
  private final int _intervalType;
  private volatile boolean _running = false;
  private volatile Thread _thread = null;

  private IElapseTimerListener _ilistener = null;

  /**
   * Second elapse interval type.
   */
  public static final int EVERY_SECOND = 1;

  /**
   * Decasecond elapse interval type.
   */
  public static final int EVERY_DECASECOND = 2;

  /**
   * Centisecond elapse interval type.
   */
  public static final int EVERY_CENTISECOND = 3;

  /**
   * Millisecond elapse interval type.
   */
  public static final int EVERY_MILLISECOND = 4;

  /**
   * Default constructor, uses <code>EVERY_SECOND</code> elapse interval type.
   * @see #EVERY_SECOND
   */
  public ElapseTimer(){
    this( EVERY_SECOND );
  }

  /**
   * Constructor.
   * @param interval_type the interval type that controls elapse reporting
   *   precision, must be one of:
   *   <ul>
   *   <li>EVERY_SECOND.</li>
   *   <li>EVERY_DECASECOND (1/10 of a second intervals).</li>
   *   <li>EVERY_CENTISECOND (1/100 of a second intervals).</li>
   *   <li>EVERY_MILLISECOND (1/1000 of a second intervals).</li>
   *   </ul>
   */
  public ElapseTimer( int interval_type ){

    _intervalType = interval_type;

    // Any value other than the three listed constants, EVERY_SECOND included, falls back to a 1000
    // ms interval.
    switch(_intervalType){
      case EVERY_DECASECOND:
        _intervalTime = 100;
        break;
      case EVERY_CENTISECOND:
        _intervalTime = 10;
        break;
      case EVERY_MILLISECOND:
        _intervalTime = 1;
        break;
      default:
        _intervalTime = 1000;
        break;
    }
  }

  /**
   * Get the elapsed time since the call to start() was made, or the current
   * elapse time if the timer is running.
   * @return The elapsed time in milliseconds.
   */
  public long getElapseTime(){
    return _l_elapse_time;
  }

  /**
   * Reset the elapsed time.
   */
  public void reset(){
    _l_elapse_time = 0;
  }

  /**
   * Start the elapse timer. A new thread is created and updates a system
   * timer in a specific intervaled loop.
   * @see #EVERY_SECOND
   * @see #EVERY_DECASECOND
   * @see #EVERY_CENTISECOND
   */
  public void start(){

    // A second start while running is ignored so that only one counting thread exists per timer.
    if( _running ){
      return;
    }

    _running = true;

    Runnable runnable = () -> {
      try{
        run();
      }catch(Throwable thr){
        Logger.getLogger().error( thr );
      }
    };

    // The daemon thread does not keep the JVM alive; any Throwable from run is logged so the
    // thread ends quietly.
    Thread etThread = new Thread( runnable );
    etThread.setDaemon( true );
    etThread.setPriority( 3 );
    _thread = etThread;
    etThread.start();
  }

  /**
   * Stop the timer.
   */
  public void stop(){
    // The loop notices the flag only after its current sleep, so the final elapsed time can be up
    // to one interval later than this call.
    _running = false;
  }

  /**
   * Tick() call back method. Provides a callback to the timer with the current
   * timer elapse time.
   */
  protected void tick(){}

  /**
   * Loop that is run, in a separate thread, after the start() method is called.
   * Performs the counting and calls the tick() method.
   */
  protected void run(){
    // The start time is reset on every start, so elapsed time counts from the latest start rather
    // than accumulating across runs.
    _l_start_time = System.currentTimeMillis();
    while( _running && _thread == Thread.currentThread() ){
      updateTime();
      try{
        Thread.sleep( _intervalTime );
      }catch( InterruptedException ie ){
        Logger.getLogger().error( ie );
      }
    }
    // One last update after the loop records the elapsed time at the moment of stopping and fires
    // a final tick.
    if( _thread == Thread.currentThread() ){
      updateTime();
    }
  }

  /**
   * Update the elapsed time and notify the tick callback and the listener.
   */
  private void updateTime(){
    _l_elapse_time = System.currentTimeMillis() - _l_start_time;
    // The overridable tick runs before the listener; a listener exception is logged and does not
    // stop the timer loop.
    this.tick();
    if( _ilistener != null ){
      try{
        _ilistener.tick( _l_elapse_time );
      }catch( Exception exc ){
        Logger.getLogger().error( exc );
      }
    }
  }

  /**
   * Set the ElapseTimerListener.
   * @param ilistener The IElapseTimerListener.
   */
  public void setElapseTimerListener( IElapseTimerListener ilistener ){
    _ilistener = ilistener;
  }

  ///////////////////////////////////////////////////////////////////////////
  // Utility Methods
  /**
   * Translate the elapsed time in milliseconds to a modified ISO8601 
   * formatted string: HH:MM:SS (without the seconds fraction).
   * 
   * @param elapsedTime The elapsed time in milliseconds.
   * @return String representing elapsed time: HH:MM:SS
   */
  public static String getSimpleTime( long elapsedTime ){
    return getSimpleTime( elapsedTime, false );
  }

  /**
   * Translate the elapsed time in milliseconds to a modified ISO8601 
   * formatted string: HH:MM:SS.MS.
   * 
   * @param elapsedTime The elapsed time in milliseconds.
   * @param bShowMilliseconds <code>true</code> to include milliseconds.
   * @return String representing elapsed time: HH:MM:SS.MS.
   */
  public static String getSimpleTime( long elapsedTime, boolean bShowMilliseconds ){
    StringBuffer buffer = new StringBuffer();

    // Splits milliseconds into fields, e.g. 3723456 gives 1 hour, 2 minutes, 3 seconds, 456 ms,
    // shown as "1:02:03.456". Hours are not padded and may exceed 23.
    long milliseconds = elapsedTime %1000;
    elapsedTime /= 1000;
    long seconds = elapsedTime %60;
    elapsedTime /= 60;
    long minutes = elapsedTime %60;
    elapsedTime /= 60;
    long hours = elapsedTime;

    buffer.append( hours ).append( ':' );
    // The lower bound keeps a negative input from getting a leading zero before its minus sign.
    if( minutes < 10 && minutes > -1 ){
      buffer.append( '0' );
    }
    buffer.append( minutes ).append( ':' );
    if( seconds < 10 && seconds > -1 ){
      buffer.append( '0' );
    }
    buffer.append( seconds );
    if(bShowMilliseconds){
      buffer.append( '.' );
      // Pads milliseconds to three digits, e.g. 7 becomes "007".
      if( milliseconds < 100){
        buffer.append( '0' );
        if(milliseconds < 10){
          buffer.append( '0' );
        }
      }
      buffer.append( milliseconds );
    }
    return buffer.toString();
  }

  /**
   * Return the string representation of the timer with identifying information
   * and the elapse time.
   * @return Timer information.
   */
  @Override
  public String toString(){

    return MessageFormat.format(
      "elapse_time={0}, start_time={1}, interval_time={2}, interval_type={3}, running={4}",
      new Object[ ]{ Long.valueOf( _l_elapse_time ),  Long.valueOf(_l_start_time),
        Integer.valueOf( _intervalTime ), Integer.valueOf( _intervalType ),
        _running ? Boolean.TRUE : Boolean.FALSE} );
  }

}
