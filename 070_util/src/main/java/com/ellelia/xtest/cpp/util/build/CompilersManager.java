package com.ellelia.xtest.cpp.util.build;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.cpp.util.CppTestEnvironmentUtil;
import com.ellelia.xtest.cpp.util.IOUtil;
import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The compiler configurations of the engine: one folder per compiler id in the engine's
 * <code>etc/compilers</code> (and <code>etc/deprecated/compilers</code>) folder, holding
 * <code>compiler.properties</code> with the compiler's name, executables, detection command and
 * pattern, language options and option table, and the preprocessor configurations
 * <code>c.psrc</code> / <code>cpp.psrc</code>.
 */
final class CompilersManager {

  /** Compiler configuration file in a compiler folder. */
  static final String COMPILER_CONFIG_FILE = "compiler.properties"; //$NON-NLS-1$

  static final String NAME_KEY = "name"; //$NON-NLS-1$
  static final String C_EXECUTABLE_KEY = "c.executable"; //$NON-NLS-1$
  static final String CPP_EXECUTABLE_KEY = "cpp.executable"; //$NON-NLS-1$
  static final String VERSION_COMMAND_KEY = "version.command"; //$NON-NLS-1$
  static final String FAMILY_PATTERN_KEY = "family.pattern"; //$NON-NLS-1$
  static final String C_OPTION_KEY = "c.option"; //$NON-NLS-1$
  static final String CPP_OPTION_KEY = "cpp.option"; //$NON-NLS-1$
  static final String MULTITHREAD_PPRO_KEY = "ppro.multithread"; //$NON-NLS-1$

  private static final String _C_CFG_FILE = "c.psrc"; //$NON-NLS-1$
  private static final String _CPP_CFG_FILE = "cpp.psrc"; //$NON-NLS-1$

  /** Compiler id -> its configuration, sorted by id. */
  private static Map<String, Properties> _COMPILERS = new TreeMap<String, Properties>();

  /** Compiler id -> its folder. */
  private static Map<String, File> _COMPILER_DIRS = new TreeMap<String, File>();

  private CompilersManager() {
    // do nothing
  }

  /**
   * Loads the compiler configurations of the engine.
   * @throws CompilersInitializationException if the engine has no compiler configurations
   */
  static synchronized void init( Properties config, IConsole console ) throws CompilersInitializationException {
    // Both folders come from the environment; an unsupported environment ends init with a
    // CompilersInitializationException before the current configurations are touched.
    File builtinDir;
    File deprecatedDir;
    try {
      builtinDir = CppTestEnvironmentUtil.getBuiltinCompilerCfgDir();
      deprecatedDir = CppTestEnvironmentUtil.getDeprecatedCompilerCfgDir();
    } catch( UnsupportedOperationException e ) {
      throw new CompilersInitializationException( e.getMessage(), e );
    }
    // Configurations load into new maps that are published only at the end, so a failed init keeps
    // what was loaded before (or the initial empty maps).
    Map<String, Properties> compilers = new TreeMap<String, Properties>();
    Map<String, File> compilerDirs = new TreeMap<String, File>();
    // The built-in folder is scanned first; that order is what lets a built-in id win over a
    // deprecated one of the same id.
    for( File dir : new File[]{ builtinDir, deprecatedDir } ) {
      File[] compilerDirsFound = dir.listFiles();
      // listFiles gives null when the folder is missing or cannot be listed; such a folder adds
      // nothing.
      if( compilerDirsFound == null ) {
        continue;
      }
      // Each folder's compilers are loaded in name order.
      Arrays.sort( compilerDirsFound );
      for( File compilerDir : compilerDirsFound ) {
        // Plain files in the folder are skipped as well, since no compiler.properties can be found
        // under them.
        File configFile = new File( compilerDir, COMPILER_CONFIG_FILE );
        // a built-in configuration wins over a deprecated one of the same id
        if( !configFile.isFile() || compilers.containsKey( compilerDir.getName() ) ) {
          continue;
        }
        Properties compiler = new Properties();
        InputStream input = null;
        try {
          input = new FileInputStream( configFile );
          compiler.load( input );
          // An id is recorded only after its file was read, so an unreadable built-in
          // configuration lets a deprecated one of the same id take its place.
          compilers.put( compilerDir.getName(), compiler );
          compilerDirs.put( compilerDir.getName(), compilerDir );
        } catch( IOException e ) {
          Logger.getLogger().warn( "Cannot read compiler configuration " + configFile, e ); //$NON-NLS-1$
          if( console != null ) {
            console.writeln( "Cannot read compiler configuration " + configFile, MessageSeverity.LOW ); //$NON-NLS-1$
          }
        } finally {
          IOUtil.close( input );
        }
      }
    }
    // Empty means neither folder held a readable configuration.
    if( compilers.isEmpty() ) {
      throw new CompilersInitializationException( "No compiler configurations found in " + builtinDir ); //$NON-NLS-1$
    }
    Logger.getLogger().debug( "Compiler configurations: " + compilers.keySet() ); //$NON-NLS-1$
    // Both maps are replaced together, so every id has its folder.
    _COMPILERS = compilers;
    _COMPILER_DIRS = compilerDirs;
  }

  /**
   * @return ids of all compiler configurations
   */
  static synchronized String[] getCompilerIdentifiers() {
    // Ids come sorted, since the map is a TreeMap.
    return _COMPILERS.keySet().toArray( new String[_COMPILERS.size()] );
  }

  /**
   * @return ids of the compiler configurations whose C or C++ executable has the given name
   */
  static synchronized String[] getCompilerIdentifiers( String sExecutable ) {
    String sName = normalizeExecutable( sExecutable );
    List<String> ids = new ArrayList<String>();
    for( Map.Entry<String, Properties> compiler : _COMPILERS.entrySet() ) {
      // A missing executable key compares as the empty name, so an empty sExecutable matches every
      // configuration that lacks that key.
      if( sName.equals( normalizeExecutable( compiler.getValue().getProperty( C_EXECUTABLE_KEY, "" ) ) ) //$NON-NLS-1$
        || sName.equals( normalizeExecutable( compiler.getValue().getProperty( CPP_EXECUTABLE_KEY, "" ) ) ) ) { //$NON-NLS-1$
        ids.add( compiler.getKey() );
      }
    }
    return ids.toArray( new String[ids.size()] );
  }

  /**
   * On Windows executable names are compared without case and without the ".exe" extension.
   */
  private static String normalizeExecutable( String sExecutable ) {
    // Elsewhere names must match exactly, case included.
    if( !UArch.isWindowsOS() ) {
      return sExecutable;
    }
    // The name is lowercased before the suffix test, so the suffix is only stripped if the
    // constant is lowercase.
    String sName = sExecutable.toLowerCase();
    return sName.endsWith( CppTestEnvironmentUtil.WINDOWS_EXEC_NAME_SUFFIX )
      ? sName.substring( 0, sName.length() - CppTestEnvironmentUtil.WINDOWS_EXEC_NAME_SUFFIX.length() ) : sName;
  }

  /**
   * @return <code>true</code> if a compiler configuration of the id exists
   */
  static synchronized boolean isValidFamilyId( String sCompilerId ) {
    // The null check is needed: a TreeMap with natural ordering throws on a null key.
    return (sCompilerId != null) && _COMPILERS.containsKey( sCompilerId );
  }

  static String getCompilerName( String sCompilerId ) {
    return getCompilerProperty( sCompilerId, NAME_KEY );
  }

  static String getCompilerExecutable( String sCompilerId, boolean bCpp ) {
    return getCompilerProperty( sCompilerId, bCpp ? CPP_EXECUTABLE_KEY : C_EXECUTABLE_KEY );
  }

  /**
   * @return the command printing the compiler's version, <code>$(exe)</code> stands for the
   *         compiler executable
   */
  static String getCompilerVersionCmd( String sCompilerId ) {
    return getCompilerProperty( sCompilerId, VERSION_COMMAND_KEY );
  }

  /**
   * @return regular expression matching the whole output of the version command of the compiler
   */
  static String getCompilerFamilyPattern( String sCompilerId ) {
    return getCompilerProperty( sCompilerId, FAMILY_PATTERN_KEY );
  }

  static String getCCompilationOption( String sCompilerId ) {
    return getCompilerProperty( sCompilerId, C_OPTION_KEY );
  }

  static String getCppCompilationOption( String sCompilerId ) {
    return getCompilerProperty( sCompilerId, CPP_OPTION_KEY );
  }

  /**
   * @return <code>true</code> unless the configuration says that several preprocessors of the
   *         compiler cannot run at the same time
   */
  static boolean isMultiThreadPreprocessingEnabled( String sCompilerId ) {
    // Only the value "false" (any case) disables; a missing key or an unknown compiler gives null
    // and so true.
    return !"false".equalsIgnoreCase( getCompilerProperty( sCompilerId, MULTITHREAD_PPRO_KEY ) ); //$NON-NLS-1$
  }

  /**
   * @return the preprocessor configuration of the compiler for C or C++, <code>null</code> if none
   */
  static synchronized File getCompilerCfgFile( String sCompilerId, boolean bCppMode ) {
    // A null id is kept away from the TreeMap lookup, which would throw on it.
    File dir = (sCompilerId != null) ? _COMPILER_DIRS.get( sCompilerId ) : null;
    if( dir == null ) {
      return null;
    }
    File cfgFile = new File( dir, bCppMode ? _CPP_CFG_FILE : _C_CFG_FILE );
    // A known compiler without the .psrc file for the language also gives null.
    return cfgFile.isFile() ? cfgFile : null;
  }

  /**
   * @return the value of a key of the configuration of the compiler, <code>null</code> if the
   *         compiler or the key is unknown
   */
  static synchronized String getCompilerProperty( String sCompilerId, String sKey ) {
    Properties compiler = (sCompilerId != null) ? _COMPILERS.get( sCompilerId ) : null;
    return (compiler != null) ? compiler.getProperty( sKey ) : null;
  }
}
