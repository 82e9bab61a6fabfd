package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.USystem;

import java.io.File;

public final class NativeDLL { 

  /** Manual override of the native libraries location */
  public static final String XTEST_OS_LIBS_DIR_PROPERTY_NAME = "xtest.os.libs.dir";

  ////////////
  // PUBLIC

  /**
   * Loads xtest library.
   * 
   * @return true when library loading finished successfully, false otherwise.
   */
  public static boolean loadLibrary() {
    return loadLibrary( null );
  }

  /**
   * Provides native libs base location.
   * 
   * @return the base location in format <code>${os.name}/${os.arch}</code>, ie.
   *         <code>Windows_10/amd64</code>.
   */
  public static String getOSArchLibraryDir() {
    String sOsName = USystem.getPlatformOSName();
    String sOsArch = USystem.getPlatformArch();
    return sOsName + File.separatorChar + sOsArch;
  }

  /**
   * Load the native interface DLL (from the specified path, if provided)..
   * @param sNativeLibsBaseDir optional location of the native library
   * @return <code>true</code> if loading succeeds, <code>false</code> otherwise
   */
  public static boolean loadLibrary( String sNativeLibsBaseDir ) {
    // Loading happens at most once per class lifetime, and a later call with a different directory
    // is ignored once loading has succeeded.
    if( _bInitialized ) {
      return true;
    }
    try {
      if( sNativeLibsBaseDir != null ) {
        Logger.getLogger().debug( "Provided native libraries path: " + sNativeLibsBaseDir );
      } else {
        // An explicit argument wins over the property, and with neither set the library is found
        // through java.library.path.
        String sOsLibsDir = System.getProperty( XTEST_OS_LIBS_DIR_PROPERTY_NAME );
        if( sOsLibsDir != null ) {
          sNativeLibsBaseDir = sOsLibsDir;
          Logger.getLogger().debug( "Configured native libraries path by property \""+XTEST_OS_LIBS_DIR_PROPERTY_NAME+"\": " + sNativeLibsBaseDir );
        }
      }
      
      // The separator is appended so the directory and mapped file name join correctly, e.g.
      // "/libs" plus "libxtest.so" becomes "/libs/libxtest.so" on Linux.
      if( sNativeLibsBaseDir != null && !sNativeLibsBaseDir.endsWith( File.separator ) ) {
        sNativeLibsBaseDir += File.separatorChar;
      }

      if( sNativeLibsBaseDir != null ) {
        Logger.getLogger().debug( "Loading Xtest native library from: " + sNativeLibsBaseDir + "..." );
        System.load( sNativeLibsBaseDir + System.mapLibraryName( XTEST_LIBRARY_NAME ) );
      } else {
        Logger.getLogger().debug( "Loading Xtest native library..." );
        System.loadLibrary( XTEST_LIBRARY_NAME );
      }
      
      _bInitialized = true;
    }
    catch( ThreadDeath td ) {
      // ThreadDeath is rethrown so thread stopping still works; every other failure, including
      // UnsatisfiedLinkError, is only logged and reported as false.
      throw td;
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( thr );
    }
    return _bInitialized;
  }


  //////////
  // DEBUG

  /**
   * Used for debug. Do not use if not necessary.
   */
  static void reset() {
    // Only the flag is cleared; the already loaded library stays in the JVM.
    _bInitialized = false;
  }


  ///////////
  // PRIVATE

  /**
   * Constructor.
   */
  private NativeDLL() {}

  /**
   * Name of native library the interface is connected to.
   */
  private static final String XTEST_LIBRARY_NAME = "xtest";

  /** True if library has been loaded. */
  private static boolean _bInitialized = false;

}
