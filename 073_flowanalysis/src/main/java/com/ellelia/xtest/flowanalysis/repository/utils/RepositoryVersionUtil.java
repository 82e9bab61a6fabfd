package com.ellelia.xtest.flowanalysis.repository.utils;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.flowanalysis.common.Logger;

import java.io.File;

public class RepositoryVersionUtil {

  private RepositoryVersionUtil() {
    //do nothing
  }

  /**
   * Reads actual file version
   * @param versionFile
   * @return file version
   */
  public static String readRepositoryVersion( File versionFile ) {

    // A missing file yields an empty string rather than null or an exception, so callers can
    // compare the result directly.
    if ( !versionFile.exists() ) {
      Logger.INSTANCE.debug( "File with repository version does not exist: " + versionFile.getAbsolutePath() );
      return "";
    }

    return UIO.readFileIntoString( versionFile );
  }

  /**
   * Store info about version of caller
   *
   * @param versionFile file
   * @param callerVersion caller version
   */
  public static void storeVersion( File versionFile, String callerVersion ) {

    // An existing version file is never overwritten; the first stored version stays until the file
    // is removed elsewhere.
    if ( versionFile.exists() ) {
      Logger.INSTANCE.warn( "File with repository version already exist: " + versionFile.getAbsolutePath() );
      return;
    }

    UIO.writeStringToFile( versionFile, callerVersion );
  }
}
