package com.ellelia.xtest.lic.client.internal;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.preferences.PPreferenceStore;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Utility class for doing license file operations.
 */
public final class LicenseFileUtils
{

  /** License file name. */
  private static final String _LICENSE_FILE = "license";

  private LicenseFileUtils()
  {
    // emty
  }

  /**
   * Returns accessible license store for home or, if possible, installation location.
   * Falls back to a temporary store if there is no accessible location.
   * @param installDir aplication's installation location
   * @param homeLicenseDir user's home location
   * @return accessible license store.
   */
  public static IParasoftPreferenceStore getLicenseFile( File installDir, File homeLicenseDir )
  {
    // Order of preference: an existing readable home file, then the install dir (creating the file
    // if needed), then the home dir (creating it if needed), then a temporary store.
    IParasoftPreferenceStore resultStore = null;
    try {
      File installLicenseFile = getLicenseFile( installDir );
      File homeLicenseFile = getLicenseFile( homeLicenseDir );
      File storeFile = null;
      boolean bHomeLicenseExists = homeLicenseFile != null && homeLicenseFile.isFile();
      if( bHomeLicenseExists && canRead( homeLicenseFile ) ) {
        storeFile = homeLicenseFile;
      }
      // The install location is tried before creating a file in home. An existing home file still
      // wins over it.
      if( storeFile == null && installLicenseFile != null ) {
        // create license in install directory
        createLicenseFile( installDir, installLicenseFile );
        if( isCorrectFile( installLicenseFile ) ) {
          storeFile = installLicenseFile;
          Logger.getLogger().info( "Reading license settings from install dir: " + installLicenseFile.getAbsolutePath() );
        }

      }
      if( storeFile == null && homeLicenseFile != null ) {
        // create license in home directory
        createLicenseFile( homeLicenseDir, homeLicenseFile );
        if( isCorrectFile( homeLicenseFile ) ) {
          storeFile = homeLicenseFile;
          Logger.getLogger().info( "Reading license settings from home dir: " + homeLicenseFile.getAbsolutePath() );

        } else {
          Logger.getLogger().error( "Unable to create license file inside user's home! [" + homeLicenseFile.getAbsolutePath() + ']' );
        }
      }

      if( storeFile != null ) {
        resultStore = PPreferenceStore.getInstance( storeFile );
      }
    } catch( SecurityException e ) {
      // If access is denied, the temporary store is used instead.
      Logger.getLogger().warn( e );
    }
    if( resultStore == null ) {
      Logger.getLogger().info( "Using temporary store for license storing..." );
      // Never returns null. When no file is usable, settings live only in this clean store.
      resultStore = PPreferenceStore.getCleanInstance();
    }
    return resultStore;
  }

  /**
   * Null when the directory is null or is not a directory.
   */
  private static File getLicenseFile( File installDir )
  {
    File licenseFile = null;
    if( installDir != null && installDir.isDirectory() ) {
      licenseFile = new File( installDir, _LICENSE_FILE );
    }
    return licenseFile;
  }

  /**
   * Opening the file is the test of readability. The stream is always closed.
   */
  private static boolean canRead( File licenseFile )
  {
    FileInputStream in = null;
    try {
      in = new FileInputStream( licenseFile );
    } catch( Exception e ) {
      Logger.getLogger().debug( e.getMessage() );
      return false;
    } finally {
      UIO.close( in );
    }
    return true;
  }

  /**
   * Checks if given File is accessible license file.
   * @param homeLicenseFile file to check.
   * @return <code>true</code> - if file is accessible. <code>false</code> - otherwise.
   */
  private static boolean isCorrectFile( File homeLicenseFile )
  {
    if( homeLicenseFile.isFile() ) {
      if( canRead( homeLicenseFile ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Creates a new empty license setting file if it does not exist yet and the directory is writable.
   * @param homeLicenseDir directory of the license file
   * @param homeLicenseFile license file
   */
  private static void createLicenseFile( File homeLicenseDir, File homeLicenseFile )
  {
    // An existing file is left as is. A directory that cannot be written gets no file, and the
    // caller then moves on to the next location.
    if( !homeLicenseFile.isFile() && homeLicenseDir.canWrite() ) {
      try {
        Logger.getLogger().info( "Creating new license settings file in install dir: " + homeLicenseFile.getAbsolutePath() );
        homeLicenseFile.createNewFile();
      } catch( IOException e ) {
        Logger.getLogger().warn( e );
      }
    }
  }

}
