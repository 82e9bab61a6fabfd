package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The class loads native shared libraries into the memory.
 * I.e. *.dll, *.so, *.dylib.
 */
public abstract class NativeLibraryLoader {

  private String[] _aLibraries = null;
  private String   _sSharedLibrariesDir = null;
  /**
   * Set only after every library loaded without exception, so a failed attempt is retried on the
   * next call.
   */
  private boolean  _bLibraryLoaded = false;
  
  private final static String _DEBUG_LIB_SUFFIX = "d"; //$NON-NLS-1$
  
  /**
   * LTM library name.
   */
  public static final String LIB_LTM = "ltm"; //$NON-NLS-1$

  /**
   * EDG library name.
   */
  public static final String LIB_EDG_DECODE = "edg_decode"; //$NON-NLS-1$

  /**
   * EDG library name.
   */
  public static final String LIB_EDGTK = "edgtk"; //$NON-NLS-1$

  /**
   * Optdetector library name.
   */
  public static final String LIB_OPTDETECTOR = "optdetector"; //$NON-NLS-1$

  /**
   * Pscom library name.
   */
  public static final String LIB_PSCOM = "pscom"; //$NON-NLS-1$

  /**
   * Log4cplus library name.
   */
  public static final String LIB_LOG4CPLUS = "log4cplus"; //$NON-NLS-1$
  
  public static final String LIB_VCRUNTIME140 = "vcruntime140"; // $NON-NLS-1$

  public static final String LIB_VCRUNTIME140_1 = "vcruntime140_1"; // $NON-NLS-1$

  public static final String LIB_MSVCP140 = "msvcp140"; // $NON-NLS-1$

  
  /**
   * Creates loader for given libraries names located in given directory.
   * @param sharedLibrariesDir - directory containing libraries.
   * @param aLibraries - libraries names.
   */
  protected NativeLibraryLoader( String sharedLibrariesDir, String[] aLibraries ){
    
    _aLibraries = aLibraries;
    _sSharedLibrariesDir = sharedLibrariesDir;
  }

  /**
   * Loads all libraries specified while creating loader.
   * If libraries already loaded nothing happen.
   * @return <code>true</code> if in result of invoking this method libraries were newly loaded;
   * <code>false</code> when the libraries was already loaded.
   * @throws NativeCodeException thrown when internal error (is) occurs.
   */
  public boolean ensureLibrariesLoaded() throws NativeCodeException{
    
    boolean bLoaded = false;
    
    if( !_bLibraryLoaded ){
      // If loadLibrary throws partway through, libraries already loaded stay loaded and the flag
      // stays false.
      loadLibraries(_sSharedLibrariesDir, _aLibraries);
      _bLibraryLoaded = true;
      bLoaded = true;
    }
    
    return bLoaded;
  }

  /**
   * Provides process for loading library.
   * It's an abstract method allowing derived classes to implement each library loading OS-independent.
   * @param sLibraryFullPath - absolute path of library.
   * @throws NativeCodeException thrown when internal error (is) occurs.
   */
  protected abstract void loadLibrary( String sLibraryFullPath ) throws NativeCodeException;
  
  /**
   * Loads each library from the directory, falling back to its debug variant; on Windows the MSVC runtime
   * libraries are loaded first.
   */
  private void loadLibraries( String sSharedLibrariesDir, String[] aLibraries ) throws NativeCodeException{
    
    String sExtLibraryName = null;
    File   libraryFile  = null;
    
    if( aLibraries != null ){

      List<String> libs = new ArrayList<String>();
      // On Windows the MSVC runtime libraries go first so the product libraries can resolve
      // against them.
      if( UArch.isWindowsOS() ){
        libs.addAll(Arrays.asList(LIB_VCRUNTIME140, LIB_VCRUNTIME140_1, LIB_MSVCP140));
        Logger.getLogger().debug("Adding MSVC libs (some may be optional on x86): " + libs);
      }
      libs.addAll(Arrays.asList(aLibraries));

      for( String sLib : libs ){

        // Maps the bare name to the platform file name, e.g. "pscom" becomes pscom.dll on Windows
        // and libpscom.so on Linux.
        sExtLibraryName = System.mapLibraryName(sLib);
        libraryFile  = new File(sSharedLibrariesDir, sExtLibraryName);
        
        if(!libraryFile.exists()){
          Logger.getLogger().debug("Native library not found - trying debug version for: " + sLib); // $NON-NLS-1$
          // Debug fallback appends "d" before mapping, e.g. "pscom" becomes pscomd.dll or
          // libpscomd.so.
          sExtLibraryName = System.mapLibraryName(sLib + _DEBUG_LIB_SUFFIX);
          libraryFile  = new File(sSharedLibrariesDir, sExtLibraryName);
        }
        if(libraryFile.exists()){
          Logger.getLogger().debug("Loading native library: " + libraryFile); // $NON-NLS-1$
          loadLibrary( libraryFile.getPath() );
        }else{  
          Logger.getLogger().debug("Native library not found: " + libraryFile); // $NON-NLS-1$
        }
      }
    }
  }
}
