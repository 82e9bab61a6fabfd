package com.ellelia.xtest.common.nativecode;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Utility to configure natives to run in environments like java agent.
 * Tries to load the libraries from resources from it's jar.
 * If this fails, tries to seek directly on the filesystem (for running in IDE, ie. Eclipse).
 */
public class NativeLibsUtil {

  /**
   * Configure natives. This has to be called before any class(es) from package
   * <code>com.ellelia.xtest.common.nativecode</code> is loaded, otherwise the native libs will be loaded from a wrong location.
   * 
   * @param stateModuleId
   *          be used as part of state dir path.
   * @param context
   *          parasoft service context (can be null), used to compute state dir.
   * @throws IllegalStateException on errors.
   */
  public static void configure( final String stateModuleId, final IParasoftServiceContext context ) {
    // An explicit property takes precedence, and no extraction or search is done then.
    if( System.getProperty( NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME ) == null ) {
      File osBaseDir = tryConfigureFromJar( stateModuleId, context );
      if( osBaseDir == null ) {
        osBaseDir = tryConfigureFromDirectory();
      }
      if( osBaseDir != null ) {
        // Appending the OS/arch part gives the directory holding the library, e.g.
        // ".../os/Windows_10/amd64".
        final String platformLibsDir = new File( osBaseDir, NativeDLL.getOSArchLibraryDir() ).getAbsolutePath();
        System.setProperty( NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME, platformLibsDir );
        Logger.getLogger().debug( "Using default OS libs dir: " + osBaseDir + ", set " + NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME + " explicitly to enable diagnostics." );
      } else {
        Logger.getLogger().warn( "Failed to configure default OS libs dir." );
      }
    }
    // With no directory configured, loading falls back to java.library.path; only failure of that
    // too raises here.
    if( !NativeDLL.loadLibrary() ) {
      // at least is expected to load something by default from java.library.path
      throw new IllegalStateException( "Failed to load native libs with os path: " + System.getProperty( NativeDLL.XTEST_OS_LIBS_DIR_PROPERTY_NAME ) );
    }
  }
 
  /**
   * Search for the native lib(s) under <code>jarfile</code>!/os/
   * 
   * @param stateModuleId to create an unique state dir
   * @param context to obtain state dir services
   * @return path to the location of extraced libs of <code>null</code> if libs cannot be extracted from the jar (ie. in development mode).
   */
  private static File tryConfigureFromJar( final String stateModuleId, final IParasoftServiceContext context ) {
    try {
      // Yields a directory rather than a file when classes are not run from a jar, which is
      // rejected below.
      URL jarUrl = NativeLibsUtil.class.getProtectionDomain().getCodeSource().getLocation();
      File jarFile = new File(jarUrl.toURI());
      if( !jarFile.isFile() ) {
        return null;
      }
      File stateDir = FileUtil.getLocalStorageDir( context, stateModuleId );
      NativeLibsExtractor extractor = new NativeLibsExtractor( jarFile , stateDir );
      return extractor.performExtraction();
    } catch( SecurityException se ) {
      Logger.getLogger().error( se );
    } catch( URISyntaxException e ) {
      // fall through
    }
    return null;
  }
 
  /**
   * Search for the native lib(s) under classpath, particularly searched is /os. 
   * 
   * @return location of the directory with native libs or <code>null</code> when there is no such location. 
   */
  private static File tryConfigureFromDirectory() {
    final URL url = NativeLibsUtil.class.getResource( "/os" );
    if( url == null ) {
      return null;
    }
    try {
      final File osBaseDir = new File( url.toURI() );
      if( !osBaseDir.isDirectory() ) {
        return null;
      }
      return osBaseDir;
    } catch( IllegalArgumentException | URISyntaxException ae ) {
      // A non-file URL, such as a resource inside a jar, makes the File constructor throw
      // IllegalArgumentException.
      return null;
    }
  }
}
