package com.ellelia.xtest.cpp.flowanalyzer.multiprocess.master;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.flowanalysis.checker.EngineInitializer;
import com.ellelia.xtest.flowanalysis.checker.rule.Rule;
import com.ellelia.xtest.repository.api.ISerializationPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The data the master process of a multiprocess analysis leaves for its slaves in the session
 * directory: the settings, the test configuration, the files of the scope, the prescan data of the
 * engine and the enabled rules. The slaves read it back.
 */
public class CppFlowAnalysisMasterDataProvider {

  private static final String _DIRECTORY_NAME = "multiprocess"; //$NON-NLS-1$
  private static final String _PREFERENCES_FILE = "preferences.properties"; //$NON-NLS-1$
  private static final String _TEST_CONFIG_FILE = "testconfig.properties"; //$NON-NLS-1$
  private static final String _SCOPE_FILE = "scope.txt"; //$NON-NLS-1$
  private static final String _PRESCAN_FILE = "prescan.dat"; //$NON-NLS-1$
  private static final String _RULES_FILE = "rules.txt"; //$NON-NLS-1$

  private final File _sessionDataDir;
  private final File _directory;

  public CppFlowAnalysisMasterDataProvider( File sessionDataDir ) {
    _sessionDataDir = sessionDataDir;
    // Created here so every store method can write without checking; a failure to create shows
    // only when a store logs its error.
    _directory = new File( sessionDataDir, _DIRECTORY_NAME );
    _directory.mkdirs();
  }

  public File getSessionDataDir() {
    return _sessionDataDir;
  }

  public File getDirectory() {
    return _directory;
  }

  /**
   * The store methods log failures instead of throwing, while the read methods throw. A slave
   * reading a file that could not be stored gets an IOException.
   */
  public void storePreferences( Properties preferences ) {
    storeProperties( preferences, new File( _directory, _PREFERENCES_FILE ) );
  }

  public Properties readPreferences() throws IOException {
    return readProperties( new File( _directory, _PREFERENCES_FILE ) );
  }

  public void storeTestConfigProperties( Properties testConfigProperties ) {
    storeProperties( testConfigProperties, new File( _directory, _TEST_CONFIG_FILE ) );
  }

  public Properties readTestConfigProperties() throws IOException {
    return readProperties( new File( _directory, _TEST_CONFIG_FILE ) );
  }

  /**
   * Stores the locations of the files of the scope, one per line.
   */
  public void storeScope( Iterable<IFileTestableInput> scope ) {
    List<String> lines = new ArrayList<String>();
    // A null scope writes an empty file, which readScope returns as an empty list.
    if( scope != null ) {
      for( IFileTestableInput input : scope ) {
        lines.add( input.getFileLocation().getAbsolutePath() );
      }
    }
    try {
      // Replaces any scope written before.
      Files.write( new File( _directory, _SCOPE_FILE ).toPath(), lines, StandardCharsets.UTF_8 );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot store the scope of the slaves", e ); //$NON-NLS-1$
    }
  }

  public List<File> readScope() throws IOException {
    List<File> result = new ArrayList<File>();
    for( String sLine : Files.readAllLines( new File( _directory, _SCOPE_FILE ).toPath(), StandardCharsets.UTF_8 ) ) {
      // Empty lines are skipped, as no stored absolute path is empty.
      if( sLine.length() > 0 ) {
        result.add( new File( sLine ) );
      }
    }
    return result;
  }

  /**
   * Stores what the prescan of the graphs found (the data the engine initializes with), with the
   * language elements replaced as the language policy says.
   */
  public void storeGraphPrescanData( EngineInitializer initializer, ISerializationPolicy languagePolicy ) {
    try {
      // The initializer writes the file itself; only its location is fixed here.
      initializer.storeInitializationData( getPrescanDataFile(), languagePolicy );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot store the prescan data of the slaves", e ); //$NON-NLS-1$
    }
  }

  public File getPrescanDataFile() {
    return new File( _directory, _PRESCAN_FILE );
  }

  /**
   * Stores the ids of the enabled rules; a slave enables the rules of these ids.
   */
  public void storeRules( Rule[] rules ) {
    List<String> lines = new ArrayList<String>();
    for( Rule rule : rules ) {
      // One id per line in the order of the array; readRuleIds returns the lines as they are, so
      // the order carries over.
      lines.add( rule.getRuleDescription().getRuleId() );
    }
    try {
      Files.write( new File( _directory, _RULES_FILE ).toPath(), lines, StandardCharsets.UTF_8 );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot store the rules of the slaves", e ); //$NON-NLS-1$
    }
  }

  public List<String> readRuleIds() throws IOException {
    return Files.readAllLines( new File( _directory, _RULES_FILE ).toPath(), StandardCharsets.UTF_8 );
  }

  private static void storeProperties( Properties properties, File file ) {
    try( OutputStream stream = new FileOutputStream( file ) ) {
      // store and load both use byte streams, so the file is in the ISO 8859-1 format with escapes
      // that the two agree on.
      properties.store( stream, null );
    } catch( IOException e ) {
      Logger.getLogger().error( "Cannot store " + file, e ); //$NON-NLS-1$
    }
  }

  private static Properties readProperties( File file ) throws IOException {
    Properties result = new Properties();
    try( InputStream stream = new FileInputStream( file ) ) {
      result.load( stream );
    }
    return result;
  }
}
