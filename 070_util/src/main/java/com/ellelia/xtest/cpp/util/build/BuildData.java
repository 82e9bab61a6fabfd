package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.cpp.api.build.IBuildData;

import java.io.File;
import java.util.Arrays;

/**
 * Build data of one source file: its compiler command, the folder and environment it runs in and
 * the id of the compiler configuration.
 */
public class BuildData implements IBuildData {

  private final String[] _asBuildCommand;
  private final File _workingDir;
  private final String[] _asEnvironment;
  private final String _sCompilerId;

  /**
   * The arrays are stored as given, not copied, so changing them later changes this object and its
   * toString.
   */
  public BuildData( String[] asBuildCommand, File workingDir, String[] asEnvironment, String sCompilerId ) {
    _asBuildCommand = asBuildCommand;
    _workingDir = workingDir;
    _asEnvironment = asEnvironment;
    _sCompilerId = sCompilerId;
  }

  @Override
  public String[] getBuildCommand() {
    return _asBuildCommand;
  }

  @Override
  public File getWorkingDir() {
    return _workingDir;
  }

  @Override
  public String[] getEnvironment() {
    return _asEnvironment;
  }

  @Override
  public String getCompilerID() {
    return _sCompilerId;
  }

  @Override
  public String toString() {
    // Needs a non-null build command; a null working dir or compiler id prints as "null".
    return _sCompilerId + ": " + Arrays.asList( _asBuildCommand ) + " in " + _workingDir; //$NON-NLS-1$ //$NON-NLS-2$
  }
}
