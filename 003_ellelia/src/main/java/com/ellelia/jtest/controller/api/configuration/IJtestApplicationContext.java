package com.ellelia.jtest.controller.api.configuration;

import com.ellelia.jtest.context.api.ITestingContext;
import com.ellelia.jtest.controller.api.exceptions.SetupFileRegistrationException;
import com.ellelia.xtest.common.api.IConsoleServiceContext;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultsServiceContext;

import java.io.File;

/**
 * Context of one Java analysis run: the settings, the test configuration, the console and the testing
 * scope.
 */
public interface IJtestApplicationContext extends IResultsServiceContext, IConsoleServiceContext {

  /**
   * @param sKey preference key
   * @return value of the preference or <code>null</code>
   */
  String getPreference( String sKey );

  /**
   * @param sKey preference key
   * @return the values of a preference holding several encoded values, an empty array if not set
   */
  String[] getDecodedMultiplePreference( String sKey );

  /**
   * @return the data (project definition) files of the run, may be <code>null</code>
   */
  String[] getData();

  /**
   * @return installation directory of the tool
   */
  String getInstallDir();

  /**
   * @return <code>true</code> if the run should fail (exit code) when violations are found
   */
  boolean failWhenViolationFound();

  ITestingContext getTestingContext();

  void setTestingContext( ITestingContext testingContext );

  /**
   * Counts for the run, each held by its own setter: testables, pre-analysis and classpath.
   */
  int getTestablesAmount();

  void setTestablesAmount( int amount );

  int getPreanalysisAmount();

  void setPreanalysisAmount( int amount );

  int getClasspathAmount();

  void setClasspathAmount( int amount );

  /**
   * @return the setup problems reported so far
   */
  Iterable<IResult> getSetupResults();

  /**
   * Registers the file the setup problems are written to.
   */
  void registerSetupProblemFile( File file );

  /**
   * @return the registered setup problems file
   * @throws SetupFileRegistrationException if no file is registered
   */
  File getSetupProblemFile() throws SetupFileRegistrationException;
}
