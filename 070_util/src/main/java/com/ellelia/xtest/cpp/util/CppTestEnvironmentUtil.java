package com.ellelia.xtest.cpp.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * A utility class for locating and checking CppTest engine environment.
 * 
 */
public class CppTestEnvironmentUtil
{
  /** CppTest engine executables should have this file extension on Windows (e.g. cpptestcli.exe) * */
  public static final String WINDOWS_EXEC_NAME_SUFFIX = ".exe"; //$NON-NLS-1$

  private static final String _CPPTEST_BIN_SUBDIR = "bin"; //$NON-NLS-1$
  private static final String _CPPTEST_LIB_SUBDIR = "lib"; //$NON-NLS-1$
  private static final String _CPPTEST_ETC_SUBDIR = "etc"; //$NON-NLS-1$
  private static final String _CPPTEST_DEPRECATED_SUBDIR = "deprecated"; //$NON-NLS-1$
  private static final String _CPPTEST_COMPILERS_SUBDIR = "compilers"; //$NON-NLS-1$

  private static final String CPPTEST_ENGINE_DIR_ENV_VARIABLE = "CPPTEST_ENGINE_DIR"; //$NON-NLS-1$
  private static final String CPPTEST_ENGINE_DIR_SYS_PROPERTY = "com.ellelia.xtest.engine.location"; //$NON-NLS-1$

  private CppTestEnvironmentUtil() {
    // prevent class instantiation
  }

  /**
   * Returns path to the directory containing shared libraries used by CppTest engine.
   * <ul>
   * <li>On Windows this is the same directory as with the engine executables declared as an absolute path without
   * trailing separator (i.e. the result of {@link #getCppTestExecutablesDir()} invocation.
   * <li>On Unix-based platforms this method returns {@code [parasoft-cpptest-home]/lib} absolute directory path
   * without trailing separator.
   * </ul>
   * @return path to a folder containing shared libraries used by CppTest engine
   */
  public static String getCppTestSharedLibrariesDir() {
    // On Windows the shared libraries live next to the executables in "bin".
    String sLibrariesSubDirName = UArch.isWindowsOS() ? _CPPTEST_BIN_SUBDIR : _CPPTEST_LIB_SUBDIR;
    return getCppTestSubDirName( getCppTestEngineDir(), sLibrariesSubDirName );
  }

  /**
   * Returns {@link File} object for CppTest executables directory (such as cpptestcc, cpptestcli, cpptestwf etc.).
   * @return CppTest executables directory
   */
  public static File getCppTestExecutablesDir() {
    return new File( getCppTestEngineDir(), _CPPTEST_BIN_SUBDIR );
  }

  /**
   * Returns {@link File} object for CppTest engine "etc" directory.
   * @return CppTest "etc" directory location
   */
  public static File getCppTestEtcDir() {
    return new File( getCppTestEngineDir(), _CPPTEST_ETC_SUBDIR );
  }

  /**
   * Returns {@link File} object for CppTest engine "etc/deprecated" directory
   * @return CppTest "etc/deprecated" directory location
   */
  public static File getCppTestEtcDeprecatedDir() {
    return new File( getCppTestEtcDir(), _CPPTEST_DEPRECATED_SUBDIR );
  }

  public static File getBuiltinCompilerCfgDir() {
    return new File( getCppTestEtcDir(), _CPPTEST_COMPILERS_SUBDIR );
  }

  public static File getDeprecatedCompilerCfgDir() {
    return new File( getCppTestEtcDeprecatedDir(), _CPPTEST_COMPILERS_SUBDIR );
  }

  /**
   * Last resolved engine directory, reused when neither the property nor the environment variable is set
   */
  private static File _CPP_TEST_ENGINE_DIR = null;

  /**
   * The Java property wins over the environment variable; an empty value counts as unset and falls
   * back to the last resolved directory.
   */
  public static synchronized File getCppTestEngineDir() {
    String cppEngineDir = System.getProperty( CPPTEST_ENGINE_DIR_SYS_PROPERTY );
    if( null == cppEngineDir ) {
      cppEngineDir = getEnv( CPPTEST_ENGINE_DIR_ENV_VARIABLE );
    }
    File newBinDir = _CPP_TEST_ENGINE_DIR;
    if( null == cppEngineDir || "".equals( cppEngineDir ) ) {
      if( null == newBinDir ) {
        // Thrown only when nothing is configured and no directory was ever resolved.
        throw new UnsupportedOperationException( //
            "getCppTestEngineDir() method is not fully implemented yet, " //$NON-NLS-1$
            + "engine directory has to be set either with Java property \"" //$NON-NLS-1$
            + CPPTEST_ENGINE_DIR_SYS_PROPERTY + "\" or with environment variable \"" //$NON-NLS-1$
            + CPPTEST_ENGINE_DIR_ENV_VARIABLE + "\"" ); //$NON-NLS-1$
      }
    } else {
      // If canonicalization fails, the previous cached directory is kept and its value is
      // returned.
      try {
        newBinDir = new File( cppEngineDir ).getCanonicalFile();
      } catch( IOException exc ) {
        Logger.getLogger().error( exc );
      }
    }
    // A missing directory is only logged; it is still cached and returned, so callers may get a
    // path that does not exist.
    if( null == newBinDir || !newBinDir.exists() ) {
      Logger.getLogger().fatal( "Cannot find \"engine\" directory" ); //$NON-NLS-1$
    }
    // Cached even when unchanged, so a later call with the setting removed reuses this value.
    _CPP_TEST_ENGINE_DIR = newBinDir;

    return _CPP_TEST_ENGINE_DIR;
  }

  /**
   * Checks if given name is a not executable name (by comparing extensions) on Windows platform. If yes, .exe
   * extension is added to the name and the new name is returned.
   * @param sExecutableName
   *          name of executable to check
   * @return new name of executable.
   */
  public static String appendPlatformDependentExecutableExtension( String sExecutableName ) {
    // The extension check ignores case, so "tool.EXE" is left unchanged; a null name throws here.
    if( UArch.isWindowsOS() //
        && !sExecutableName.toLowerCase().endsWith( WINDOWS_EXEC_NAME_SUFFIX ) ) {

      sExecutableName = sExecutableName + WINDOWS_EXEC_NAME_SUFFIX;
    }
    return sExecutableName;
  }

  public static Map<String, String> getEnv() {
    return System.getenv();
  }

  public static String getEnv( String sName ) {
    return System.getenv( sName );
  }

  /**
   * The Java property takes precedence over an environment variable with the same name.
   */
  public static String getPropertyOrEnv( String sName ) {
    String sValue = System.getProperty( sName );
    if( sValue != null ) {
      return sValue;
    }
    return getEnv( sName );
  }

  private static String getCppTestSubDirName( File dir, String subDirName ) {
    return getCppTestDirName( new File( dir, subDirName ) );
  }

  private static String getCppTestDirName( File dir ) {
    File canonicalFile = canonicalizeFile( dir );
    if( canonicalFile == null ) {
      // Only reached for a null file; canonicalizeFile returns the input itself when
      // canonicalization fails.
      return "";
    }
    return canonicalFile.getAbsolutePath();
  }

  private static File canonicalizeFile( File file ) {
    if( file == null ) {
      return null;
    }
    try {
      return file.getCanonicalFile();
    } catch( IOException ex ) {
      Logger.getLogger().warn( ex );
      // Falls back to the uncanonicalized file so callers still get a usable path.
      return file;
    }
  }
}
