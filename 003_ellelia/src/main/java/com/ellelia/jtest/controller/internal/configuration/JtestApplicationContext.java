package com.ellelia.jtest.controller.internal.configuration;

import com.ellelia.jtest.common.basic.constants.EArgToProperty;
import com.ellelia.jtest.context.api.ITestingContext;
import com.ellelia.jtest.controller.api.configuration.IDisposableContext;
import com.ellelia.jtest.controller.api.configuration.IJtestApplicationContext;
import com.ellelia.jtest.controller.api.exceptions.SetupFileRegistrationException;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.configuration.api.ITestConfiguration;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.ISetupResult;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Application context of one run: the preferences made from the settings files and the arguments.
 * A preference with several values holds them joined by {@link #MULTIPLE_SEPARATOR}, each value
 * encoded with {@link EArgToProperty#encodeMultiplePart(String, String)}.
 */
public class JtestApplicationContext implements IJtestApplicationContext, IDisposableContext {

  /** Separator of the values of a multiple value preference. */
  public static final String MULTIPLE_SEPARATOR = ","; //$NON-NLS-1$

  /**
   * The map passed in is kept as is, not copied, so changes made through getPreferences are seen
   * by every reader of this context.
   */
  private final Properties _preferences;
  private final IConsole _console;
  private ITestConfiguration _testConfiguration = null;
  private ITestingContext _testingContext = null;
  private final List<IResult> _setupResults = new ArrayList<IResult>();
  private File _setupProblemFile = null;
  private int _testablesAmount = 0;
  private int _preanalysisAmount = 0;
  private int _classpathAmount = 0;

  public JtestApplicationContext( Properties preferences, IConsole console ) {
    _preferences = preferences;
    _console = console;
  }

  /**
   * Splits a multiple value preference.
   *
   * @return the decoded values, an empty array for <code>null</code> or an empty value
   */
  public static String[] decodeMultiple( String sValue ) {
    // A null or blank value gives an empty array, so callers can loop over the result without a
    // null check.
    if( sValue == null || sValue.trim().isEmpty() ) {
      return new String[0];
    }
    List<String> result = new ArrayList<String>();
    // Blank parts are skipped and each part is trimmed before decoding, so " a , ,b" gives the
    // decoded "a" and "b".
    for( String sPart : sValue.split( MULTIPLE_SEPARATOR ) ) {
      if( !sPart.trim().isEmpty() ) {
        result.add( EArgToProperty.decodeMultiplePart( sPart.trim(), MULTIPLE_SEPARATOR ) );
      }
    }
    return result.toArray( new String[result.size()] );
  }

  @Override
  public Properties getPreferences() {
    return _preferences;
  }

  @Override
  public String getPreference( String sKey ) {
    return _preferences.getProperty( sKey );
  }

  @Override
  public String[] getDecodedMultiplePreference( String sKey ) {
    return decodeMultiple( getPreference( sKey ) );
  }

  @Override
  public IConsole getConsole() {
    return _console;
  }

  @Override
  public ITestConfiguration getTestConfiguration() {
    return _testConfiguration;
  }

  void setTestConfiguration( ITestConfiguration testConfiguration ) {
    _testConfiguration = testConfiguration;
  }

  @Override
  public String[] getData() {
    return getDecodedMultiplePreference( EArgToProperty.DATA.getPropertyKey() );
  }

  @Override
  public String getInstallDir() {
    return getPreference( EArgToProperty.INSTALLDIR.getPropertyKey() );
  }

  @Override
  public boolean failWhenViolationFound() {
    // parseBoolean is false for null and for any text but "true" in any case, so a missing
    // preference means false.
    return Boolean.parseBoolean( getPreference( EArgToProperty.FAIL.getPropertyKey() ) );
  }

  @Override
  public ITestingContext getTestingContext() {
    return _testingContext;
  }

  @Override
  public void setTestingContext( ITestingContext testingContext ) {
    _testingContext = testingContext;
  }

  @Override
  public int getTestablesAmount() {
    return _testablesAmount;
  }

  @Override
  public void setTestablesAmount( int amount ) {
    _testablesAmount = amount;
  }

  @Override
  public int getPreanalysisAmount() {
    return _preanalysisAmount;
  }

  @Override
  public void setPreanalysisAmount( int amount ) {
    _preanalysisAmount = amount;
  }

  @Override
  public int getClasspathAmount() {
    return _classpathAmount;
  }

  @Override
  public void setClasspathAmount( int amount ) {
    _classpathAmount = amount;
  }

  @Override
  public synchronized void reportSetupResult( ISetupResult result ) {
    _setupResults.add( result );
  }

  @Override
  public synchronized Iterable<IResult> getSetupResults() {
    // Returns a copy, so callers can iterate while results keep being reported.
    return new ArrayList<IResult>( _setupResults );
  }

  @Override
  public void registerSetupProblemFile( File file ) {
    _setupProblemFile = file;
  }

  @Override
  public File getSetupProblemFile() throws SetupFileRegistrationException {
    // Callers must register a file first; there is no null result.
    if( _setupProblemFile == null ) {
      throw new SetupFileRegistrationException( "No setup problems file registered." ); //$NON-NLS-1$
    }
    return _setupProblemFile;
  }

  @Override
  public synchronized void dispose() {
    _testingContext = null;
    _setupResults.clear();
  }
}
