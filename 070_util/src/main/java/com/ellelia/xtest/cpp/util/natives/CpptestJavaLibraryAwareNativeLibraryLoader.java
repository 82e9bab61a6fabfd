/*
 * Loads native libraries by absolute path with System.load. On Linux or Solaris it replaces the
 * whole requested list with the single cpptestjava library, unless the system property is set to a
 * value other than "true". The substitution happens once, in the constructor, before the list
 * reaches the base loader, so every later load sees only the concrete list.
 */
package com.ellelia.xtest.cpp.util.natives;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.UArch;

import java.util.Arrays;

public class CpptestJavaLibraryAwareNativeLibraryLoader extends NativeLibraryLoader{

  /**
   * Boolean property indicating if cpptestjava library should be used instead of default CppTest libraries list.
   * Default is "true".
   */
  private static final String USE_CPPTESTJAVA_LIB_PROPERTY = "com.ellelia.xtest.common.cpp.useCpptestJavaLib"; //$NON-NLS-1$
  
  private static final String _CPPTEST_JAVA_LIB = "cpptestjava"; //$NON-NLS-1$

  public CpptestJavaLibraryAwareNativeLibraryLoader( final String sharedLibrariesDir, final String[] aLibraries ){
    super(sharedLibrariesDir, concreteLibraries(aLibraries));
  }

  @Override
  protected void loadLibrary( final String sLibraryFullPath ) throws NativeCodeException{
    try{
      System.load(sLibraryFullPath);
    }
    catch( UnsatisfiedLinkError ule ){
      throw new NativeCodeException(ule.getMessage(), ule);
    }
  }

  private static String[] concreteLibraries( final String[] aLibraries ){
    // An unset property defaults to "true" and so selects cpptestjava; Boolean.parseBoolean
    // ignores case and yields false for any other text, e.g. "yes".
    if( (UArch.archIsLinux() || UArch.archIsSolaris()) && Boolean.parseBoolean(System.getProperty(USE_CPPTESTJAVA_LIB_PROPERTY, Boolean.TRUE.toString())) ){
      Logger.getLogger().debug("Loading cpptestjava library instead of " + Arrays.asList(aLibraries) + " libraries");
      return new String[]{_CPPTEST_JAVA_LIB};
    }else{
      Logger.getLogger().debug("Loading " + Arrays.asList(aLibraries) + " libraries");
      return aLibraries;
    }
  }    
}
