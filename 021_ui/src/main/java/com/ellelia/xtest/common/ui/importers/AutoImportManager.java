package com.ellelia.xtest.common.ui.importers;

import com.ellelia.xtest.common.ui.application.UIServiceContext;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Daily automatic import of findings from the report server: when enabled in the import
 * preferences, the import action the application sets runs every day at the time chosen there.
 */
public final class AutoImportManager {

  static final String ENABLED_KEY = "_auto.import.enabled"; //$NON-NLS-1$

  static final String HOUR_KEY = "_auto.import.time.chooser.hour"; //$NON-NLS-1$

  static final String MINUTE_KEY = "_auto.import.time.chooser.minute"; //$NON-NLS-1$

  private static AutoImportManager _instance = null;

  /**
   * A daemon thread, so a pending import does not keep the application from exiting.
   */
  private final ScheduledExecutorService _executor = Executors.newSingleThreadScheduledExecutor( runnable -> {
    Thread thread = new Thread( runnable, "AutoImport" ); //$NON-NLS-1$
    thread.setDaemon( true );
    return thread;
  } );

  private Runnable _importAction = null;

  private ScheduledFuture<?> _scheduled = null;

  private LocalTime _scheduledTime = null;

  public static synchronized AutoImportManager getInstance() {
    if( _instance == null ) {
      _instance = new AutoImportManager();
    }
    return _instance;
  }

  private AutoImportManager() {
  }

  /**
   * Sets the import the application runs (the findings are shown by the application).
   */
  public synchronized void setImportAction( Runnable importAction ) {
    _importAction = importAction;
    checkPreference();
  }

  /**
   * Reads the preferences again and schedules (or cancels) the daily import.
   */
  public synchronized void checkPreference() {
    IParasoftPreferenceStore store = ImportPreferences.get( UIServiceContext.get() ).getStore();
    LocalTime time = null;
    // Nothing is scheduled until an import action is set, even when the preference is on.
    if( store.getBoolean( ENABLED_KEY ) && _importAction != null ) {
      time = parseTime( store.getString( HOUR_KEY ), store.getString( MINUTE_KEY ) );
    }
    // The same time with a task still scheduled keeps that task, so reapplying unchanged
    // preferences does not restart it.
    if( time != null && time.equals( _scheduledTime ) && _scheduled != null ) {
      return;
    }
    if( _scheduled != null ) {
      // Passing false lets an import that is already running finish.
      _scheduled.cancel( false );
      _scheduled = null;
    }
    _scheduledTime = time;
    if( time != null ) {
      // For example, at 10:30 with the time 09:00 the first run is tomorrow at 09:00, a delay of
      // 81,000,000 ms.
      long delay = Duration.between( LocalDateTime.now(), nextRun( LocalDateTime.now(), time ) ).toMillis();
      // The period counts elapsed milliseconds, so runs are not realigned to the wall clock after
      // the first.
      _scheduled = _executor.scheduleAtFixedRate( this::runImport, delay, TimeUnit.DAYS.toMillis( 1 ), TimeUnit.MILLISECONDS );
      Logger.getLogger().info( "Automatic import scheduled daily at " + time ); //$NON-NLS-1$
    }
  }

  /**
   * @return the time of the next import: today at the time if it is still ahead, else tomorrow
   */
  static LocalDateTime nextRun( LocalDateTime now, LocalTime time ) {
    LocalDateTime run = now.toLocalDate().atTime( time );
    // A run time equal to now counts as passed, so the first import is tomorrow.
    return run.isAfter( now ) ? run : run.plusDays( 1 );
  }

  private static LocalTime parseTime( String sHour, String sMinute ) {
    try {
      // A null string, a non-number, or an hour outside 0-23 or minute outside 0-59 throws and
      // ends here, so nothing is scheduled.
      return LocalTime.of( Integer.parseInt( sHour.trim() ), Integer.parseInt( sMinute.trim() ) );
    } catch( RuntimeException e ) {
      Logger.getLogger().warn( "Invalid automatic import time: " + sHour + ':' + sMinute ); //$NON-NLS-1$
      return null;
    }
  }

  private void runImport() {
    Runnable action;
    synchronized( this ) {
      // The action is read under the lock but run outside it, so checkPreference is not blocked
      // during a long import.
      action = _importAction;
    }
    if( action != null ) {
      try {
        action.run();
      } catch( RuntimeException e ) {
        Logger.getLogger().error( "Automatic import failed", e ); //$NON-NLS-1$
      }
    }
  }
}
