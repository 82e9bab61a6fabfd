package com.ellelia.xtest.cpp.util.config;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.process.CommandLineUtil;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.cpp.api.scope.ISourceFileScope;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.scope.ScopeUtil;
import com.ellelia.xtest.preference.api.localsettings.ILocalSettingsReader;
import com.ellelia.xtest.preference.api.localsettings.LocalSettingsReaderException;
import com.ellelia.xtest.results.api.IResultsServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Access to the settings of a C/C++ run: the local data storage, the testable file extensions and
 * the modes the run is in.
 */
public final class ConfigurationUtil {

  /** Local storage directory used when the settings name none. */
  private static final String _DEFAULT_DATA_STORAGE_DIR = ".cpptest"; //$NON-NLS-1$

  /** Sub directory of the local storage holding the temporary data. */
  private static final String _TMP_DATA_STORAGE_DIR = "tmp"; //$NON-NLS-1$

  /** Testable source file extensions used when the settings name none. */
  private static final String _DEFAULT_TESTABLE_SOURCE_EXT = "c|cc|cpp|cxx|c++|cp"; //$NON-NLS-1$

  /** System property set when the engine runs for the desktop (IDE) plug-in. */
  private static final String _DESKTOP_MODE_PROPERTY = "com.ellelia.xtest.cpp.desktop.mode"; //$NON-NLS-1$

  /** The context of the running flow, published by the flow executor. */
  private static volatile IResultsServiceContext _RESULTS_SERVICE_CONTEXT = null;

  private ConfigurationUtil() {
    // do nothing
  }

  /**
   * Publishes the context of the running flow.
   */
  public static void setResultsServiceContext( IResultsServiceContext context ) {
    _RESULTS_SERVICE_CONTEXT = context;
  }

  /**
   * @return the context of the running flow, <code>null</code> before the flow published it
   */
  public static IResultsServiceContext getResultsServiceContext() {
    return _RESULTS_SERVICE_CONTEXT;
  }

  /**
   * @return <code>true</code> when the engine runs for the desktop (IDE) plug-in
   */
  public static boolean isDesktopMode() {
    return Boolean.getBoolean( _DESKTOP_MODE_PROPERTY );
  }

  /**
   * @return <code>true</code> when the run is controlled by an IDE (see
   *         {@link IdeRuntimeUtil#isIdeControlled(IParasoftServiceContext)})
   */
  public static boolean isIdeControlled( IParasoftServiceContext context ) {
    return IdeRuntimeUtil.isIdeControlled( context );
  }

  /**
   * @return <code>true</code> when the test configuration enables the UTA flow analysis
   */
  public static boolean isUtaAnalyzerEnabled( ITestConfigurationServiceContext context ) {
    return isEnabledInTestConfiguration( context, IConfigurationConsts.UTA_ANALYZER_ENABLED );
  }

  /**
   * @return <code>true</code> when both the local settings and the test configuration enable the
   *         dependency analyzer
   */
  public static boolean isDependencyAnalyzerEnabled( ITestConfigurationServiceContext context ) {
    return "true".equalsIgnoreCase( context.getPreferences().getProperty( IConfigurationConsts.DEPENDENCY_ANALYZER_ENABLED ) ) //$NON-NLS-1$
      && isEnabledInTestConfiguration( context, IConfigurationConsts.DEPENDENCY_ANALYZER_ENABLED );
  }

  private static boolean isEnabledInTestConfiguration( ITestConfigurationServiceContext context, String sKey ) {
    ITestConfiguration testConfig = (context != null) ? context.getTestConfiguration() : null;
    return (testConfig != null) && "true".equalsIgnoreCase( testConfig.getProperties().getProperty( sKey ) ); //$NON-NLS-1$
  }

  /**
   * @return the root of the local data storage (<code>local.storage.dir</code>)
   */
  public static File getDataStorageRoot( Properties config ) {
    String sDir = config.getProperty( IConfigurationConsts.DATA_STORAGE_DIR_KEY, _DEFAULT_DATA_STORAGE_DIR );
    File root = new File( sDir ).getAbsoluteFile();
    root.mkdirs();
    return root;
  }

  /**
   * @return the (created) data directory of the given storage
   */
  public static File getDataStorage( Properties config, String sStorageId ) {
    File dir = new File( getDataStorageRoot( config ), sStorageId );
    dir.mkdirs();
    return dir;
  }

  /**
   * @return the (created) data directory of an element (e.g. a source file, see
   *         {@link #getSourceFileElementId(ISourceFileScope)}) in the given storage
   */
  public static File getDataStorage( Properties config, String sStorageId, String sElementId ) {
    return getDataStorageForElement( getDataStorage( config, sStorageId ), sElementId );
  }

  /**
   * @return the (created) data directory of an element inside the given directory; an element id
   *         that is a path (e.g. of an input file) gives a directory named after its last segment
   *         and the hash of the whole id
   */
  public static File getDataStorageForElement( File parentDir, String sElementId ) {
    File dir = new File( parentDir, getElementDirName( sElementId ) );
    dir.mkdirs();
    return dir;
  }

  private static String getElementDirName( String sElementId ) {
    if( sElementId.indexOf( '/' ) < 0 && sElementId.indexOf( '\\' ) < 0 && sElementId.indexOf( ':' ) < 0 ) {
      return sElementId;
    }
    return new File( sElementId ).getName() + '_' + Integer.toHexString( sElementId.hashCode() );
  }

  /**
   * @return the (created) directory for the temporary data of an element in the given storage
   */
  public static File getTmpDataStorage( Properties config, String sStorageId, String sElementId ) {
    return getDataStorageForElement( new File( new File( getDataStorageRoot( config ), _TMP_DATA_STORAGE_DIR ), sStorageId ),
      sElementId );
  }

  /**
   * Returns the id of a source file in the data storages: the file name followed by the hash of
   * its identifier (location and display name), so that equal names in other folders differ.
   */
  public static String getSourceFileElementId( ISourceFileScope source ) {
    String sIdentifier = ScopeUtil.getSourceFileIdentifier( source );
    return source.getFileLocation().getName() + '_' + Integer.toHexString( sIdentifier.hashCode() );
  }

  /**
   * @return the extensions (without dot) of the files analyzed as sources
   *         (<code>cpptest.testable.source.file.ext</code>, separated with '|')
   */
  public static String[] getTestableSourceExtensions( Properties config ) {
    String sExtensions = config.getProperty( IConfigurationConsts.TESTABLE_SOURCE_EXT_KEY, _DEFAULT_TESTABLE_SOURCE_EXT );
    List<String> result = new ArrayList<String>();
    for( String sExt : sExtensions.split( IConfigurationConsts.TESTABLE_EXT_VALUES_SPLIT_REGEXP ) ) {
      String sTrimmed = sExt.trim();
      if( sTrimmed.startsWith( "." ) ) { //$NON-NLS-1$
        sTrimmed = sTrimmed.substring( 1 );
      }
      if( !sTrimmed.isEmpty() ) {
        result.add( sTrimmed );
      }
    }
    return result.toArray( new String[result.size()] );
  }

  /**
   * Loads the properties of the file into the given properties; a file that cannot be read is
   * logged and adds nothing.
   */
  public static void appendPropertiesFromFile( Properties props, File file ) {
    InputStream input = null;
    try {
      input = new FileInputStream( file );
      props.load( input );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot read properties file: " + file, e ); //$NON-NLS-1$
    } finally {
      IOUtil.close( input );
    }
  }

  /**
   * Loads the settings of a file or URI into the given properties through the local settings
   * reader.
   * @throws LocalSettingsReaderException if the settings cannot be read
   */
  public static void appendPropertiesFromFileOrUri( Properties props, String sFileOrUri, ILocalSettingsReader reader )
    throws LocalSettingsReaderException {
    reader.loadSettings( sFileOrUri, props );
  }

  /**
   * @return the value to show for the given setting: anonymized when the setting is a sensitive
   *         one (e.g. a password)
   */
  public static String getAnonymizedValue( String sKey, String sValue, IParasoftServiceContext context ) {
    ISystemService systemService = ServiceUtil.getService( ISystemService.class, context );
    if( (systemService != null) && systemService.isSensitiveSetting( sKey ) ) {
      return systemService.anonymizeSensitiveValue( sValue );
    }
    return sValue;
  }

  /**
   * @return the command line arguments with the sensitive values (passwords, sensitive
   *         <code>-property</code> values) anonymized
   */
  public static String[] anonymizeCommandLine( String[] asArgs, IParasoftServiceContext context ) {
    return CommandLineUtil.anonymizeArrayArgs( asArgs );
  }
}
