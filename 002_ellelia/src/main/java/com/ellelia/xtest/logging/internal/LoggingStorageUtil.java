package com.ellelia.xtest.logging.internal;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Properties;

/**
 * Resolves the local storage and log directories and maintains the per-session log directories.
 */
public final class LoggingStorageUtil
{
  /** Preference key of the local storage directory. */
  public static final String LOCAL_STORAGE_DIR_KEY = "local.storage.dir"; //$NON-NLS-1$

  /** System property of the local storage directory. */
  public static final String LOCAL_STORAGE_DIR_PROPERTY = "parasoft.local.storage.dir"; //$NON-NLS-1$

  /** Name of the logs directory under the local storage directory. */
  public static final String LOGS_DIR_NAME = "logs"; //$NON-NLS-1$

  /** Name of the default local storage directory in the user home. */
  private static final String DEFAULT_LOCAL_STORAGE_DIR_NAME = ".xtest"; //$NON-NLS-1$

  /**
   * Millisecond precision keeps sessions started within the same second apart. The fixed-width
   * fields also sort chronologically as text.
   */
  private static final String LOG_DATE_PATTERN = "yyyy-MM-dd_HH-mm-ss-SSS"; //$NON-NLS-1$

  private LoggingStorageUtil()
  {}

  /**
   * Finds the configured local storage directory: the preference {@link #LOCAL_STORAGE_DIR_KEY}
   * in <code>props</code>, else the system property {@link #LOCAL_STORAGE_DIR_PROPERTY}.
   * @param props preferences, may be <code>null</code>
   * @return the configured path or <code>null</code> if none is configured
   */
  public static String resolveLocalStorageDir( Properties props )
  {
    String sDir = props != null ? props.getProperty( LOCAL_STORAGE_DIR_KEY ) : null;
    // A blank preference falls through to the system property, the same as a missing one.
    if( isBlank( sDir ) ) {
      sDir = System.getProperty( LOCAL_STORAGE_DIR_PROPERTY );
    }
    // Blank counts as not configured. Otherwise the value is trimmed, e.g. "  /tmp/x " becomes
    // "/tmp/x".
    return isBlank( sDir ) ? null : sDir.trim();
  }

  /**
   * @param props preferences, may be <code>null</code>
   * @return the configured local storage directory or, if none is configured, the default one in
   *         the user home
   */
  public static File getLocalStorageDir( Properties props )
  {
    String sDir = resolveLocalStorageDir( props );
    if( sDir != null ) {
      // A relative path is resolved against the current working directory.
      return new File( sDir ).getAbsoluteFile();
    }
    return new File( System.getProperty( "user.home" ), DEFAULT_LOCAL_STORAGE_DIR_NAME ); //$NON-NLS-1$
  }

  /**
   * @param props preferences, may be <code>null</code>
   * @return the directory holding the logs of all sessions
   */
  public static File getLogsDir( Properties props )
  {
    return new File( getLocalStorageDir( props ), LOGS_DIR_NAME );
  }

  /**
   * Removes the oldest session directories accepted by the filter so that, with the session about
   * to start, at most <code>iPreserve</code> are left.
   * @param logsDir directory holding the sessions
   * @param filter selects the session directories
   * @param iPreserve number of sessions to keep
   */
  public static void clearOldSession( File logsDir, FilenameFilter filter, int iPreserve )
  {
    if( logsDir == null || !logsDir.isDirectory() ) {
      return;
    }
    File[] sessions = logsDir.listFiles( filter );
    if( sessions == null ) {
      return;
    }
    // Leaves room for the session about to start. For example, with 7 sessions and iPreserve 5, 3
    // are removed, leaving 4 plus the new one.
    int iToRemove = sessions.length - ( iPreserve - 1 );
    if( iToRemove <= 0 ) {
      return;
    }
    // Oldest modification time first. Equal times are ordered by name so the choice is
    // deterministic.
    Arrays.sort( sessions, Comparator.comparingLong( File::lastModified ).thenComparing( File::getName ) );
    for( int i = 0; i < iToRemove; i++ ) {
      delete( sessions[i] );
    }
  }

  /**
   * @return date part of the name of this session's log directory
   */
  public static String getLogDatePart()
  {
    // A new formatter is made per call because SimpleDateFormat is not thread-safe. It uses the
    // default time zone.
    return new SimpleDateFormat( LOG_DATE_PATTERN ).format( new Date() );
  }

  private static void delete( File file )
  {
    // Null for plain files or unreadable directories, which then go straight to the delete below.
    File[] children = file.listFiles();
    if( children != null ) {
      for( File child : children ) {
        delete( child );
      }
    }
    // Children are deleted first because a non-empty directory cannot be deleted. The result is
    // ignored, so a failed delete leaves files behind without notice.
    file.delete();
  }

  private static boolean isBlank( String s )
  {
    // A string of whitespace only counts as blank.
    return s == null || s.trim().length() == 0;
  }
}
