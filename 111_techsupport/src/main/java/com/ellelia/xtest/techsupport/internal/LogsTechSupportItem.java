/*
 * Controls verbose logging and packs log files for a tech support package. updateState turns
 * logging on when support is enabled or, failing that, when the logging.verbose preference is
 * true. getEntries collects the current log factory's files, then looks beside the current log
 * directory for up to three older run directories and adds them under older_logs/. Both lookups
 * ask the logger factory for its files, so a factory that is not reconfigurable yields no entries.
 */
package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.logging.api.ILoggerHandlerFactory;
import com.ellelia.xtest.logging.api.IReconfigurableFactory;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The Logs techsupport - packs log files of the current logger factory and older runs.
 */
public class LogsTechSupportItem implements ITechSupportItem {

  private static final String OLDER_LOGS_DIRECTORY = "older_logs";
  /**
   * How many older log directories (runs before the current one) are put into techsupport package.
   */
  private static final int OLD_LOGS_INCLUDE_SIZE = 3;

  //CS_JAVADOC_OFF
  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    boolean bEnabled = bSupportEnabled;
    if( !bEnabled ) {
      // if user has TS disabled, read raw from properties if trace is on.
      final Properties properties = context.getPreferences();
      String sValue = properties.getProperty( "logging.verbose" ); //$NON-NLS-1$
      if( sValue != null ) {
        // Boolean.valueOf is true only for 'true' in any letter case; any other text leaves
        // logging off.
        bEnabled = Boolean.valueOf( sValue ).booleanValue();
      }
    }
    ParasoftLogger.configure( bEnabled );
  }

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    File[] aXtestLogFiles = getXtestLogs();
    List<TechSupportPackageEntry> resultList = new ArrayList<TechSupportPackageEntry>();
    if( aXtestLogFiles != null ) {
      for( File file : aXtestLogFiles ) {
        resultList.add( new TechSupportPackageEntry( file ) );
      }
    }
    List<File> aXtestOlderLogFileList = getOlderXtestLogs();
    for( File file : aXtestOlderLogFileList ) {
      // Older runs are named older_logs/<run dir name>; current log files keep their default entry
      // names.
      final String sEntryName = OLDER_LOGS_DIRECTORY + IStringConstants.FILE_SEPARATOR + file.getName();
      TechSupportPackageEntry oldLogsEntry = new TechSupportPackageEntry( file, sEntryName );
      resultList.add( oldLogsEntry );
    }
    return resultList.toArray( new TechSupportPackageEntry[resultList.size()] );
  }
  //CS_JAVADOC_ON

  private static File[] getXtestLogs() {
    final ILoggerHandlerFactory factory = ParasoftLogger.getCurrentFactory();
    if( !( factory instanceof IReconfigurableFactory ) ) {
      // A non-reconfigurable factory gives no files, which also stops the older log search.
      return new File[0];
    }
    return ( ( IReconfigurableFactory )factory ).getFiles();
  }

  /**
   * Finds log directories of runs older than the current one.
   * 
   * @return List of logs.
   */
  private static List<File> getOlderXtestLogs() {
    List<File> result = new ArrayList<File>();
    final File[] files = getXtestLogs();
    if( files == null ) {
      return result;
    }
    if( files.length < 1 ) {
      return result;
    }
    // The current run directory is the parent of the first file; the other run directories are
    // looked up as its siblings.
    File parentDir = files[0].getParentFile();
    result.addAll( getOlderLogs( parentDir ) );
    return result;
  }

  static private List<File> getOlderLogs( File currentLogDir ) {
    File parentdir = currentLogDir.getParentFile();
    // Only names starting with run_ pass the filter, and the returned names are relative, not full
    // paths.
    String[] asDirs = parentdir.list( new FilenameFilter() {
      public boolean accept( File toCheck, String name ) {
        return toCheck.isDirectory() && name.startsWith( "run_" );
      }
    } );

    Arrays.sort( asDirs );
    boolean bFound = false;
    // Reversing the list view also reverses the backing array, leaving the names in descending
    // order.
    Collections.reverse( Arrays.asList( asDirs ) );
    List<File> olderLogs = new ArrayList<File>();
    final String sDirName = currentLogDir.getName();

    // Example: run_1 to run_5 with current run_4 give the order run_5, run_4, run_3, run_2, run_1.
    // run_5 is skipped, run_4 sets bFound, and run_3, run_2 and run_1 are collected before the
    // limit of three stops the loop. If the current name is not listed, nothing is returned.
    for( String sDirPath : asDirs ) {
      File olderLogDir = new File( sDirPath );
      if( olderLogDir.getName().equals( sDirName ) ) {
        bFound = true;// found current directory of logs - all next are older
      } else if( bFound ) {
        // The path is rebuilt under the parent directory because the listed names carry no
        // directory.
        String sName = parentdir.getAbsolutePath() + File.separator + olderLogDir.getName();
        olderLogs.add( new File( sName ) );
        if( olderLogs.size() == OLD_LOGS_INCLUDE_SIZE ) {
          break;
        }
      }
    }
    return olderLogs;
  }

  //CS_JAVADOC_OFF
  @Override
  public String getDisplayName() {
    return Messages.SOURCECONTROL_LOGS;
  }

  @Override
  public String getItemKey() {
    return "logging.scontrol.verbose"; //$NON-NLS-1$
  }
  //CS_JAVADOC_ON
}
