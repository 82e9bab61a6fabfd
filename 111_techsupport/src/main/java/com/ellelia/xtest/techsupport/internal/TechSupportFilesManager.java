package com.ellelia.xtest.techsupport.internal;

import com.ellelia.xtest.common.preferences.ITechSupportPreferences;
import com.ellelia.xtest.common.text.UString;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;

/**
 * Class responsible for returning correct file names for technical support package. Usually is used
 * by technical support service to check proper target directories for generated ZIP file.
 */
public class TechSupportFilesManager {

  private final File _rootDir;
  private final String _sSingleModeFileName;

  private static final String FILE_NAME_FORMAT = "TechnicalSupport_{0}.zip"; //$NON-NLS-1$

  /**
   * Creates object for package file management. Checks for single mode suffix from preferences.
   * 
   * @param prefs
   *          service preferences that may contain optional single mode information
   */
  public TechSupportFilesManager( ITechSupportPreferences prefs, boolean bFastCLIMode ) {
    _rootDir = prefs.getPackagesDirectoryPath();
    _sSingleModeFileName = provideSingleModeFileName( prefs, bFastCLIMode );
  }

  /**
   * Provides correct technical support file name for zip package. In single mode it will use only
   * one file name, in multi mode it will append number to file based on next available one.
   * 
   * @return correct technical support file for creation, always checks for file existence
   * @throws IOException
   *           if no access to file system folder
   */
  public File getPackageFile() throws IOException {
    // A null root means the preferences could not determine or create a packages directory.
    if( getRootDir() == null ) {
      // createTempFile only supplies a writable temp folder here; in single mode the name is
      // swapped and this created file stays behind.
      File tempFile = File.createTempFile( "TechnicalSupport", ".zip" ); //$NON-NLS-1$ //$NON-NLS-2$
      if( UString.isNonEmpty( _sSingleModeFileName ) ) {
        tempFile = new File( tempFile.getParentFile(), _sSingleModeFileName );
      }
      Logger.getLogger().warnTrace( "Unable to create techsupportpackage directory - using temp file " //$NON-NLS-1$
          + tempFile.getAbsolutePath() );
      return tempFile;
    }

    // return single package file
    if( UString.isNonEmpty( _sSingleModeFileName ) ) {
      return new File( getRootDir(), _sSingleModeFileName );
    }

    // return properly modified package file name
    int fileIndex = 0;
    File packageFile = getPackageFile( fileIndex );
    // Existence is checked only; another process could still create the same name before it is
    // written.
    while( packageFile.exists() ) {
      fileIndex++;
      packageFile = getPackageFile( fileIndex );
    }
    return packageFile;
  }

  public File getRootDir() {
    return _rootDir;
  }

  private File getPackageFile( int fileIndex ) {
    // MessageFormat formats the integer with locale grouping, so index 1000 becomes "1,000" in an
    // English locale.
    return new File( getRootDir(), MessageFormat.format( FILE_NAME_FORMAT, fileIndex ) );
  }

  private String provideSingleModeFileName( ITechSupportPreferences prefs, boolean bFastCLIMode ) {
    String sSingleModeSuffix = prefs.getSingleModeSuffix();
    // Fast CLI mode overrides any configured suffix, giving TechnicalSupport_FCLI.zip.
    if( bFastCLIMode ) {
      sSingleModeSuffix = "FCLI"; //$NON-NLS-1$
    }
    if( UString.isNonEmpty( sSingleModeSuffix ) ) {
      return MessageFormat.format( FILE_NAME_FORMAT, sSingleModeSuffix );
    };
    // Null signals multi mode to getPackageFile.
    return null;
  }
}
