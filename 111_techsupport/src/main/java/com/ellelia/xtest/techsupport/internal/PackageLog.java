package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsKey;
import com.ellelia.xtest.services.api.IBundleInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Characterizing logger class, compiles data into processable format for debugging techsupport files.
 */
public class PackageLog {

  private final StringBuilder _sbLog;
  private final ITechSupportPreferences _prefs;
  private final IParasoftServiceContext _context;

  private static final String LOG_FILE_NAME = "package.log"; //$NON-NLS-1$

  /**
   * Prepares log from given preferences and context 
   * @param prefs see {@link ITechSupportPreferences}
   * @param context see {@link IParasoftServiceContext}
   */
  public PackageLog( ITechSupportPreferences prefs, IParasoftServiceContext context ) {
    _prefs = prefs;
    _context = context;
    _sbLog = new StringBuilder();
    // Any failure while collecting header data is logged, and the log stays partial instead of
    // blocking the package.
    try {
      initLog();
    } catch( Throwable t ) {
      // catch every exception - package should be created even when some exceptions are thrown
      Logger.getLogger().error( "Failed creating package log file.", t );
    }
  }

  private void initLog() {
    _sbLog.append( "Technical support archive" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    final File bundleLocation = ServiceUtil.getBundleLocation( getClass() );
    _sbLog.append( " Bundle loc: " ).append( bundleLocation != null ? bundleLocation.getAbsolutePath() : "N/A" ); //$NON-NLS-1$//$NON-NLS-2$
    _sbLog.append( IStringConstants.LINE_SEPARATOR ).append( IStringConstants.LINE_SEPARATOR );

    final List<LocalSettingsKey> settingsKeys = _prefs.getLocalSettingsProvider().getKeys();
    _sbLog.append( "Preferences: " ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    for( final LocalSettingsKey key : settingsKeys ) {
      // Every local setting is written with its current store value, without anonymizing.
      final String sValue = _prefs.getStore().getString( key.getPreferenceStoreKey() );
      _sbLog.append( ' ' ).append( key.getLocalsettingsKey() ).append( ": " ); //$NON-NLS-1$
      _sbLog.append( sValue ).append( IStringConstants.LINE_SEPARATOR );
    }
    _sbLog.append( IStringConstants.LINE_SEPARATOR );

    _sbLog.append( "Os name: " ).append( System.getProperty( "os.name" ) ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$ //$NON-NLS-2$
    _sbLog.append( " Arch: " ).append( System.getProperty( "os.arch" ) ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$ //$NON-NLS-2$
    _sbLog.append( " Version: " ).append( System.getProperty( "os.version" ) ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$ //$NON-NLS-2$
    _sbLog.append( IStringConstants.LINE_SEPARATOR );

    // Version and location come from the bundle that holds ServiceUtil, not from this bundle.
    final IBundleInfo bundleInfo = ServiceUtil.getServicesProvider().getBundleInfo( ServiceUtil.class );
    if( bundleInfo == null ) {
      _sbLog.append( "Bundle info for " ).append( ServiceUtil.class.getName() ).append( " not avaiable!" );
      _sbLog.append( IStringConstants.LINE_SEPARATOR );
    } else {
      _sbLog.append( "Bundle info for " ).append( bundleInfo.getSymbolicName() ).append( IStringConstants.LINE_SEPARATOR );
      _sbLog.append( " Version: " ).append( bundleInfo.getVersion() ).append( IStringConstants.LINE_SEPARATOR );
      _sbLog.append( " Loc: " ).append( bundleInfo.getLocation() ).append( IStringConstants.LINE_SEPARATOR );
    }

    _sbLog.append( IStringConstants.LINE_SEPARATOR );
  }

  /**
   * Adds raw section separator to the generated file. 
   */
  public void addSection() {
    _sbLog.append( IStringConstants.LINE_SEPARATOR );
    // Separator goes through addLine, so it is followed by a line break and then a blank line.
    addLine( "- - - - - - - - - - - - - - - - - - - - - - - - - - - -" ); //$NON-NLS-1$
    _sbLog.append( IStringConstants.LINE_SEPARATOR );
  }

  /**
   * Adds single line note to the generated file.
   * @param sLine - line to be added to log file 
   */
  public void addLine( String sLine ) {
    _sbLog.append( sLine );
    _sbLog.append( IStringConstants.LINE_SEPARATOR );
  }

  /**
   * Converts internal log to {@code TechSupportPackageEntry}. 
   * @return TechSupportPackageEntry
   */
  public TechSupportPackageEntry toEntry() {
    try {
      final File logFile = FileUtil.createTempFile( _context, LOG_FILE_NAME );
      // Uses the platform default charset.
      UIO.writeFile( logFile, _sbLog.toString().getBytes() );
      return new TechSupportPackageEntry( logFile, LOG_FILE_NAME, true );
    } catch( final IOException e ) {
      Logger.getLogger().error( e );
    }
    // Null means the log file could not be written; callers must handle a missing entry.
    return null;
  }
}
