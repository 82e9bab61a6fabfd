package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.cpp.api.build.IBuildData;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Properties;

/**
 * The macro data of the source files, written by the engine's preprocessor (PPRO) into the data
 * storage. Next to the data a stamp records the build command and compiler it was made with and
 * when it was written, so that it is made again when either changes.
 */
public final class MacrosProcessorUtil {

  private static final String _PPRO_DATA_ROOT_DIR_NAME = "com.ellelia.xtest.cpp.ppro"; //$NON-NLS-1$
  private static final String _PPRO_DATA_FILE_NAME = "ppro.data"; //$NON-NLS-1$
  private static final String _PPRO_STAMP_FILE_NAME = "ppro.stamp"; //$NON-NLS-1$

  private MacrosProcessorUtil() {
    // do nothing
  }

  /**
   * @return the macro data file of the source
   */
  public static File getDataFile( ISourceFileScope source, Properties config ) {
    File dataDir = ConfigurationUtil.getDataStorage( config, _PPRO_DATA_ROOT_DIR_NAME, ConfigurationUtil.getSourceFileElementId( source ) );
    return new File( dataDir, _PPRO_DATA_FILE_NAME );
  }

  /**
   * Records that the macro data of the source was made for its current build data.
   */
  public static void updateCache( ISourceFileScope source, Properties config ) {
    File dataFile = getDataFile( source, config );
    // A stamp is written only when the data exists, so a missing data file keeps reporting that an
    // update is needed.
    if( dataFile.isFile() ) {
      // This must run after the data file is written. The stamp holds that file's modification
      // time, so rewriting the data without a new stamp makes it look stale.
      IOUtil.writeFile( getStampFile( dataFile ), getStamp( source, dataFile ).getBytes( StandardCharsets.UTF_8 ) );
    }
  }

  /**
   * @return <code>true</code> if the macro data of the source is missing or was made for other
   *         build data
   */
  public static boolean isPproDataUpdateNeeded( ISourceFileScope source, Properties config ) {
    File dataFile = getDataFile( source, config );
    File stampFile = getStampFile( dataFile );
    if( !dataFile.isFile() || !stampFile.isFile() ) {
      Logger.getLogger().debug( "Missing ppro data of " + source.getFileLocation() ); //$NON-NLS-1$
      return true;
    }
    // Compared as text; any change of command hash, compiler id or data file time means an update.
    return !getStamp( source, dataFile ).equals( IOUtil.readFile( stampFile, StandardCharsets.UTF_8.name() ) );
  }

  private static File getStampFile( File dataFile ) {
    return new File( dataFile.getParentFile(), _PPRO_STAMP_FILE_NAME );
  }

  private static String getStamp( ISourceFileScope source, File dataFile ) {
    IBuildData buildData = source.getBuildData();
    String sCommand = (buildData != null) ? Arrays.asList( buildData.getBuildCommand() ).toString() : ""; //$NON-NLS-1$
    String sCompiler = (buildData != null) ? buildData.getCompilerID() : null;
    // Format: hex hash of the command list, '|', compiler id, '|', data file time in milliseconds.
    // Only a hash of the command is kept, so two commands of equal hash give the same stamp.
    return Integer.toHexString( sCommand.hashCode() ) + '|' + sCompiler + '|' + dataFile.lastModified();
  }
}
