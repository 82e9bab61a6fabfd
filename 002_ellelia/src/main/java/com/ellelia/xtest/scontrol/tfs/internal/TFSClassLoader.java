package com.ellelia.xtest.scontrol.tfs.internal;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Loads the TFS API implementation library and the TFS SDK for Java. Their classes are looked up
 * in the two libraries first, so the implementation is bound to the SDK found at run time; all
 * other classes (the TFS API of the source control among them) come from the parent loader.
 */
class TFSClassLoader extends URLClassLoader {

  /** System property through which the SDK finds its native libraries */
  private static final String NATIVE_DIR_PROPERTY = "com.microsoft.tfs.jni.native.base-directory"; //$NON-NLS-1$

  /**
   * The trailing dots keep unrelated packages that merely share the prefix from matching.
   */
  private static final String[] OWN_PACKAGES = { "com.microsoft.", "com.ellelia.xtest.scontrol.tfs.impl." }; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * @param implJarUrl the TFS API implementation library
   * @param sdkJarUrl the TFS SDK library
   * @param parent the loader of the source control classes
   * @param nativeDir the directory of the native libraries of the SDK
   */
  TFSClassLoader( URL implJarUrl, URL sdkJarUrl, ClassLoader parent, File nativeDir ) {
    super( new URL[] { implJarUrl, sdkJarUrl }, parent );
    if( nativeDir != null ) {
      // Sets a JVM-wide property, so the most recently created loader with a directory decides it.
      System.setProperty( NATIVE_DIR_PROPERTY, nativeDir.getAbsolutePath() );
    }
  }

  @Override
  protected Class<?> loadClass( String sName, boolean bResolve ) throws ClassNotFoundException {
    // All other classes use the usual parent-first delegation.
    if( !isOwnClass( sName ) ) {
      return super.loadClass( sName, bResolve );
    }
    // The same per-name lock as the default loadClass, so two threads cannot define one class
    // twice.
    synchronized( getClassLoadingLock( sName ) ) {
      Class<?> clazz = findLoadedClass( sName );
      if( clazz == null ) {
        try {
          clazz = findClass( sName );
        }
        catch( ClassNotFoundException e ) {
          // An own-package class missing from both libraries is still looked up through the
          // parent.
          return super.loadClass( sName, bResolve );
        }
      }
      if( bResolve ) {
        resolveClass( clazz );
      }
      return clazz;
    }
  }

  private static boolean isOwnClass( String sName ) {
    for( String sPackage : OWN_PACKAGES ) {
      if( sName.startsWith( sPackage ) ) {
        return true;
      }
    }
    return false;
  }
}
