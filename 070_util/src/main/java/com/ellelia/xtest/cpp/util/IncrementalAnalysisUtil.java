package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.IHeaderFileScope;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.config.ConfigurationUtil;
import com.ellelia.xtest.cpp.util.config.IConfigurationConsts;
import com.ellelia.xtest.cpp.util.config.UCodeParsingProblems;
import com.ellelia.xtest.cpp.util.process.UExitCodes;
import com.ellelia.xtest.cpp.util.scope.IncludesProcessor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

/**
 * Incremental analysis: data an analyzer computed for a source file is reused while the file, its
 * build command, its headers and the analysis settings stay the same. The state a result was made
 * from is described by an up-to-date id stored next to the result in the file's data directory.
 */
public final class IncrementalAnalysisUtil {

  /** Setting enabling the incremental analysis. */
  public static final String INCREMENTAL_ENABLED_KEY = "cpptest.analyzer.source.incremental.enabled"; //$NON-NLS-1$

  /** File (in a data directory) holding the up-to-date id of the data. */
  private static final String _UP_TO_DATE_ID_FILE_NAME = "uptodate.id"; //$NON-NLS-1$

  /** Settings that change what the code analysis of a file reports. */
  private static final String[] _CODE_ANALYSIS_SETTINGS = { IConfigurationConsts.COMPILER_FAMILY_KEY,
    IConfigurationConsts.ENGINE_PSRC_FILE_KEY, IConfigurationConsts.FILE_ENCODING, IConfigurationConsts.CWC_SUPPRESS_ENABLED,
    IConfigurationConsts.TEXT_RULES_OPTIMIZATION, IConfigurationConsts.USE_LANGUAGE_OPTION_KEY,
    IConfigurationConsts.USE_CPPTEST_LANGUAGE_OPTION_KEY };

  private IncrementalAnalysisUtil() {
    // do nothing
  }

  /**
   * @return <code>true</code> if the settings enable the incremental analysis
   */
  public static boolean isIncrementalAnalysisEnabled( ITestConfigurationServiceContext context ) {
    // Only "true", in any case, enables it; an unset key gives null and means disabled.
    return "true".equalsIgnoreCase( context.getPreferences().getProperty( INCREMENTAL_ENABLED_KEY ) ); //$NON-NLS-1$
  }

  /**
   * @return the data directory of the source file in the given storage
   */
  public static File getDataDir( ISourceFileScope source, String sStorageId, ITestConfigurationServiceContext context ) {
    // Both getDataDir overloads use the same element id, so a source maps to one directory name in
    // any storage.
    return ConfigurationUtil.getDataStorage( context.getPreferences(), sStorageId, ConfigurationUtil.getSourceFileElementId( source ) );
  }

  /**
   * @return the data directory of the source file inside the given directory
   */
  public static File getDataDir( ISourceFileScope source, File parentDir ) {
    return ConfigurationUtil.getDataStorageForElement( parentDir, ConfigurationUtil.getSourceFileElementId( source ) );
  }

  /**
   * The up-to-date data is kept only from a successful engine run (see
   * {@link UExitCodes#handleCpptestCCExitCode(int, String)}) with the incremental analysis enabled.
   */
  public static boolean shouldUpdateUpToDateCache( int exitCode, ITestConfigurationServiceContext context ) {
    // handleCpptestCCExitCode gives null for an accepted exit code; any message means failure, and
    // the cache is not updated.
    return isIncrementalAnalysisEnabled( context ) && (UExitCodes.handleCpptestCCExitCode( exitCode, null ) == null);
  }

  /**
   * Stores the up-to-date id of the data in the directory.
   */
  public static void updateUpToDateCache( File dataDir, String sUpToDateId ) {
    // Written as UTF-8 to match the read in isUpToDate. Write it only after the data file is
    // complete, because a matching id is all that marks existing data as current.
    IOUtil.writeFile( new File( dataDir, _UP_TO_DATE_ID_FILE_NAME ), sUpToDateId.getBytes( StandardCharsets.UTF_8 ) );
  }

  /**
   * Marks the data of the directory as not up to date.
   */
  public static void invalidateUpToDateCache( File dataDir ) {
    // Deleting the id is enough: isUpToDate then fails even though the data file is still there.
    IOUtil.deleteFileIfExists( new File( dataDir, _UP_TO_DATE_ID_FILE_NAME ) );
  }

  /**
   * Describes the state the data of a source file is made from: the given configuration hash, the
   * build command, the file and (optionally) its headers.
   */
  public static String generateUpToDateId( String sConfigHash, ISourceFileScope source, ITestConfigurationServiceContext context,
    boolean bIncludeHeaders ) {
    // String.valueOf turns a null hash into "null" instead of failing. Without an includes id the
    // result looks like "7f3|-4021|1600|1650": hash, command hash, source time, header times.
    StringBuilder id = new StringBuilder( String.valueOf( sConfigHash ) );
    String sIncludesId = IncludesProcessor.getUpToDateIdentifier( source, context.getPreferences() );
    // When IncludesProcessor gives an identifier, it replaces the whole fallback below.
    if( sIncludesId != null ) {
      // build command, source, headers and psrc files hashes
      id.append( '|' ).append( sIncludesId );
    } else {
      // Arrays.hashCode gives 0 for a null command.
      id.append( '|' ).append( Arrays.hashCode( source.getBuildData().getBuildCommand() ) );
      // File.lastModified gives 0 for a missing file, so a missing source gives an id rather than
      // an error. A touched but unchanged file gets a new id.
      id.append( '|' ).append( source.getFileLocation().lastModified() );
      if( bIncludeHeaders ) {
        Collection<IHeaderFileScope> headers = source.getHeaderFiles();
        if( headers != null ) {
          // The id follows the iteration order of getHeaderFiles, so the same headers in another
          // order give another id.
          for( IHeaderFileScope header : headers ) {
            id.append( '|' ).append( header.getFileLocation().lastModified() );
          }
        }
      }
    }
    return id.toString();
  }

  /**
   * Same as {@link #generateUpToDateId(String, ISourceFileScope, ITestConfigurationServiceContext, boolean)}
   * with the headers.
   */
  public static String generateUpToDateId( String sConfigHash, ISourceFileScope source, ITestConfigurationServiceContext context ) {
    return generateUpToDateId( sConfigHash, source, context, true );
  }

  /**
   * @return <code>true</code> if the data file of the source exists in its data directory of the
   *         given storage and was made from the current state
   */
  public static boolean isUpToDate( ISourceFileScope source, String sStorageId, String sDataFileName, String sConfigHash,
    ITestConfigurationServiceContext context, boolean bIncludeHeaders ) {
    return isUpToDate( source, ConfigurationUtil.getDataStorage( context.getPreferences(), sStorageId ), sDataFileName, sConfigHash,
      context, bIncludeHeaders );
  }

  /**
   * Same as {@link #isUpToDate(ISourceFileScope, String, String, String, ITestConfigurationServiceContext, boolean)}
   * with the headers.
   */
  public static boolean isUpToDate( ISourceFileScope source, String sStorageId, String sDataFileName, String sConfigHash,
    ITestConfigurationServiceContext context ) {
    return isUpToDate( source, sStorageId, sDataFileName, sConfigHash, context, true );
  }

  /**
   * @return <code>true</code> if the data file of the source exists in its data directory inside the
   *         given directory and was made from the current state
   */
  public static boolean isUpToDate( ISourceFileScope source, File parentDir, String sDataFileName, String sConfigHash,
    ITestConfigurationServiceContext context, boolean bIncludeHeaders ) {
    File dataDir = getDataDir( source, parentDir );
    // The data file is checked first, so a missing result is reported even when the stored id
    // still matches.
    if( !new File( dataDir, sDataFileName ).isFile() ) {
      logUpToDateCheckFailed( source, "Missing data file " + sDataFileName + '.' ); //$NON-NLS-1$
      return false;
    }
    File idFile = new File( dataDir, _UP_TO_DATE_ID_FILE_NAME );
    String sStoredId = idFile.isFile() ? IOUtil.readFile( idFile, StandardCharsets.UTF_8.name() ) : null;
    // trim lets a trailing line break in the id file still match.
    if( (sStoredId == null) || !sStoredId.trim().equals( generateUpToDateId( sConfigHash, source, context, bIncludeHeaders ) ) ) {
      logUpToDateCheckFailed( source, "Data made from another state of the file or settings." ); //$NON-NLS-1$
      return false;
    }
    return true;
  }

  /**
   * Logs why the data of the source is not up to date.
   */
  public static void logUpToDateCheckFailed( ISourceFileScope source, String sReason ) {
    Logger.getLogger().info( "Not up to date: " + source.getFileLocation() + " - " + sReason ); //$NON-NLS-1$ //$NON-NLS-2$
  }

  /**
   * @return hash of the configuration entries and the settings hash
   */
  public static String calculateHashCode( List<String> configEntries, int iSettingsHash ) {
    // Example: entries ["a"] hash to 31 + 97 = 128; with settings hash 5 it is 31 * 128 + 5 =
    // 3973, giving "f85". Overflow wraps, and a negative value prints as 8 hex digits.
    return Integer.toHexString( 31 * configEntries.hashCode() + iSettingsHash );
  }

  /**
   * @return hash of the configuration entries, the code analysis settings and the contents of the
   *         given files
   */
  public static String calculateHashCode( List<String> configEntries, ITestConfigurationServiceContext context, List<File> files ) {
    // The order of the entries and of the files changes the result. A null content hash adds 0.
    int hash = 31 * configEntries.hashCode() + getHashForCodeAnalysisSettings( context );
    for( File file : files ) {
      Integer fileHash = FileUtil.getFileContentHash( file );
      hash = 31 * hash + ((fileHash != null) ? fileHash.intValue() : 0);
    }
    return Integer.toHexString( hash );
  }

  /**
   * @return hash of the settings that change what the code analysis reports
   */
  public static int getHashForCodeAnalysisSettings( ITestConfigurationServiceContext context ) {
    Properties prefs = context.getPreferences();
    int hash = getHashForParsingProblemSettings( context );
    // Reordering _CODE_ANALYSIS_SETTINGS changes every hash and so invalidates every stored id.
    for( String sKey : _CODE_ANALYSIS_SETTINGS ) {
      // An unset key hashes as the text "null", so setting or clearing a key still changes the
      // hash.
      hash = 31 * hash + String.valueOf( prefs.getProperty( sKey ) ).hashCode();
    }
    return hash;
  }

  /**
   * @return hash of the settings deciding how code parsing problems are reported
   */
  public static int getHashForParsingProblemSettings( ITestConfigurationServiceContext context ) {
    // A null mode hashes as the text "null".
    return String.valueOf( UCodeParsingProblems.getCodeParsingProblemsMode( context ) ).hashCode();
  }
}
