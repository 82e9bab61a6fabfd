package com.ellelia.xtest.scontrol.tfs.internal;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.math.UInteger;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * A util methods needed to use TFS APIs.
 */
@SuppressWarnings("nls")
public final class TFSUtil {

  // TFS
  /**
   * TFS class loader.
   */
  private static ClassLoader TFS_CLASS_LOADER = null;

  /**
   * Source control bundle location.
   */
  private static File TFS_BUNDLE_LOCATION = null;

  // TFS JARs
  private final static String BUNDLE_LIBS_DIR = "lib";
  private final static String BUNDLE_SDK_JAR_FILE = "com.microsoft.tfs.sdk-14.134.0.jar";
  private final static String BUNDLE_IMPL_JAR_FILE = "com.ellelia.xtest.scontrol.tfs.impl.jar";
  private final static String BUNDLE_NATIVES_DIR = "os";
  private final static String SDK_REDIST_DIR = "redist";
  private final static String SDK_LIB_DIR = "lib";
  private final static String SDK_NATIVE_DIR = "native";
  private final static String SDK_JAR_FILE_PREFIX = "com.microsoft.tfs.sdk-";

  // TFS class names
  private final static String SHUTDOWN_MANAGER_CLASS_NAME = "com.microsoft.tfs.util.shutdown.ShutdownManager"; //$NON-NLS-1$

  // TFS method names
  private final static String GET_INSTANCE_METHOD_NAME = "getInstance"; //$NON-NLS-1$
  private final static String SHUTDOWN_METHOD_NAME = "shutdown"; //$NON-NLS-1$

  private final static String TFS_SC_TEMP_DIR = "com.ellelia.xtest.scontrol.tfs";

  private TFSUtil() {}

  /**
   * Gets existing TFS class loader or creates new one if it does not exist yet.
   *
   * @param clazz                   Clazz from which new TFS class loader should be created.
   * @param sourceControlPreferences Source control preferences used to obtain sources from preferences.
   *
   * @return {@link ClassLoader} that allows to load TFS classes.
   *
   * @see {@link TFSClassLoader}
   */
  public static synchronized ClassLoader getTFSClassLoader( Class<?> clazz, IScmPreferences sourceControlPreferences ) {
    // The class loader is created once and shared by later callers. A null result is not cached,
    // so the next call tries to create it again.
    if( TFS_CLASS_LOADER != null ) {
      return TFS_CLASS_LOADER;
    }

    TFS_CLASS_LOADER = createTFSClassLoader( clazz, sourceControlPreferences );
    return TFS_CLASS_LOADER;
  }

  /**
   * Create new {@link TFSClassLoader}.
   *
   * @param clazz                    Clazz from which new TFS class loader should be created.
   * @param sourceControlPreferences Source control preferences used to obtain class loader URL.
   *
   * @return New TFS class loader.
   *
   * @see {@link TFSClassLoader}
   * @see {@link IScmPreferences#getClientSettings(String)}
   */
  public static ClassLoader createTFSClassLoader( Class<?> clazz, IScmPreferences sourceControlPreferences ) {
    if( sourceControlPreferences == null ) {
      Logger.getLogger().error( "Cannot determine source control bundle location - no preferences were provided" );
      return null;
    }
    File bundleLocation = getBundleLocation( sourceControlPreferences.getContext() );
    if( bundleLocation == null ) {
      Logger.getLogger().error( "Cannot determine source control bundle location." );
      return null;
    }

    File libsDir = new File( bundleLocation, BUNDLE_LIBS_DIR );

    File implJarFile = new File( libsDir, BUNDLE_IMPL_JAR_FILE );
    URL implJarUrl = null;
    if( implJarFile.isFile() ) {
      try {
        implJarUrl = implJarFile.toURI().toURL();
      } catch( MalformedURLException e ) {
        Logger.getLogger().warn( e );
      }
    }

    // The implementation jar is required; without it no SDK lookup is tried.
    if( implJarUrl == null ) {
      Logger.getLogger().error( "Cannot find TFS API implementation library." );
      return null;
    }

    Pair<URL, File> tfsSdk = getTfsSdkFromSettings( sourceControlPreferences );

    // An SDK path from the local settings takes priority over the SDK shipped in the bundle.
    if( tfsSdk == null ) {
      tfsSdk = getTfsSdkFromBundle( bundleLocation );
      if( tfsSdk == null ) {
        Logger.getLogger().warn( "Cannot create TFS ClassLoader. TFS SDK not found." );
        return null;
      } else {
        Logger.getLogger().debug( "Using TFS SDK found in the bundle directory." );
      }
    } else {
      Logger.getLogger().debug( "Using TFS SDK specified in local settings." );
    }

    // The parent loader is the one that loaded clazz. The second pair element is the native
    // library directory.
    return new TFSClassLoader( implJarUrl, tfsSdk.getFirst(), clazz.getClassLoader(), tfsSdk.getSecond() );

  }

  /**
   * Shutdown TFS classes. Application should call this method only once after complete its work.
   * Failures are logged.
   */
  public static synchronized void shutdown() throws Exception {
    // Nothing is shut down if no class loader was ever created.
    if( TFS_CLASS_LOADER == null ) {
      return;
    }

    // ShutdownManager is reached through reflection because it is visible only through the TFS
    // class loader. Any failure, including a missing class, is logged and not rethrown.
    try {
      Class<?> clazz = TFS_CLASS_LOADER.loadClass( SHUTDOWN_MANAGER_CLASS_NAME );
      Method getInstanceMethod = clazz.getMethod( GET_INSTANCE_METHOD_NAME );
      Object shutdownManager = getInstanceMethod.invoke( null );
      Method shutdownMethod = clazz.getMethod( SHUTDOWN_METHOD_NAME );
      shutdownMethod.invoke( shutdownManager );

    } catch( Throwable thr ) {
      Logger.getLogger().error(
        "Failed to call " + SHUTDOWN_MANAGER_CLASS_NAME + "." + GET_INSTANCE_METHOD_NAME + "()."
          + SHUTDOWN_METHOD_NAME + "().",
        thr);
    }
  }

  /**
   * @param sourceControlPreferences
   *
   * @return Path to TFS library directory given in configuration or <code>null</code> if cannot determine library.
   */
  private static Pair<URL, File> getTfsSdkFromSettings( IScmPreferences sourceControlPreferences ) {
    // A null return here means no SDK path was configured, so the bundled SDK is used instead.
    String tfsSdkPath = sourceControlPreferences.getClientSettings( "tfs" );
    if( tfsSdkPath == null ) {
      return null;
    }

    File sdkDirectory = new File( tfsSdkPath );
    if( !sdkDirectory.isDirectory() ) {
      Logger.getLogger().warn( "Invalid TFS SDK library file: " + tfsSdkPath );
      return null;
    }

    File redistDir = new File( sdkDirectory, SDK_REDIST_DIR );
    File libDir = new File( redistDir, SDK_LIB_DIR );
    File nativeDir = new File( redistDir, SDK_NATIVE_DIR );

    // A settings directory without redist/native is treated as having no SDK, so the caller falls
    // back to the SDK shipped in the bundle.
    if( !nativeDir.isDirectory() ) {
      return null;
    }

    try( Stream<Path> files = Files.list( libDir.toPath() ) ) {
      // If several jars qualify, whichever one the directory listing returns first is used; that
      // order is not defined.
      Optional<Path> libPath = files.filter( TFSUtil::isValidTfsSdkLib ).findFirst();
      if( !libPath.isPresent() ) {
        return null;
      }
      return new Pair<>( libPath.get().toUri().toURL(), nativeDir );
    } catch( IOException ioe ) {
      Logger.getLogger().warn( ioe );
      return null;
    }
  }

  private static boolean isValidTfsSdkLib( Path path ) {
    if( !Files.isRegularFile( path ) ) {
      return false;
    }
    // The name is lowercased before the prefix check, so the prefix constant must stay all
    // lowercase to match.
    String name = path.toFile().getName().toLowerCase();
    if( !name.startsWith( SDK_JAR_FILE_PREFIX ) || !name.endsWith( ".jar" ) ) {
      return false;
    }
    int versionStartIdx = SDK_JAR_FILE_PREFIX.length();
    int versionEndIdx = name.indexOf( '.', versionStartIdx );
    // A dot found right after the prefix, or no dot at all (-1), leaves no version text, so the
    // name is rejected.
    if( versionEndIdx <= versionStartIdx ) {
      return false;
    }
    String sVersion = name.substring( versionStartIdx, versionEndIdx );
    // Only SDK major versions of 14 or higher are accepted. For
    // "com.microsoft.tfs.sdk-14.134.0.jar" the text between the prefix and the next dot is "14",
    // which passes. A name whose version part is not a number parses to -1 and is rejected.
    if( UInteger.parseInt( sVersion, -1 ) >= 14 ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Gets TSF SDK libraries from bundle.
   *
   * @return TSF SDK libraries from bundle, or null if it's absent.
   */
  private static Pair<URL, File> getTfsSdkFromBundle( File bundleLocation ) {
    File libsDir = new File( bundleLocation, BUNDLE_LIBS_DIR );
    File sdkJarFile = new File( libsDir, BUNDLE_SDK_JAR_FILE );
    File sdkNativesDir = new File( bundleLocation, BUNDLE_NATIVES_DIR );
    if( sdkJarFile.isFile() && sdkNativesDir.isDirectory() ) {
      try {
        return new Pair<>( sdkJarFile.toURI().toURL(), sdkNativesDir );
      } catch( MalformedURLException e ) {
        Logger.getLogger().warn( e );
      }
    }
    return null;
  }

  /**
   * @return Bundle location. The location is treated absolute.
   */
  private static File getBundleLocation( IParasoftServiceContext context ) {
    // The first location that was resolved is cached and returned on every later call.
    if( TFS_BUNDLE_LOCATION != null ) {
      return TFS_BUNDLE_LOCATION;
    }
    File file = ServiceUtil.getBundleLocation( TFSUtil.class );
    if( file == null ) {
      Logger.getLogger().warn( "Cannot determine source control bundle location." );
      return null;
    }
    if( file.isDirectory() ) {
      TFS_BUNDLE_LOCATION = file;
    } else if( file.isFile() ) {
      try {
        // Cleanup temp directory
        File tempDir = FileUtil.getTempDir( context );
        // Temp directories left by earlier runs are removed before a new one is made, so extracted
        // copies do not pile up. listFiles returns null if the temp directory cannot be listed.
        File[] subDirs = tempDir.listFiles();
        if( subDirs != null ) {
          for( File dir : subDirs ) {
            if( dir.getName().startsWith( TFS_SC_TEMP_DIR ) ) {
              FileUtil.recursiveDelete( dir );
            }
          }
        }

        // When the bundle is a jar file rather than a directory, it is extracted into a fresh
        // unique temp directory. Later calls reuse that directory through the cached field until
        // resetTFSBundleLocation is called.
        TFS_BUNDLE_LOCATION = FileUtil.createUniqueTempDir( context, TFS_SC_TEMP_DIR );
        // Skip entries starting with "com" when extracting the bundle
        ZipUtils.extract( file, TFS_BUNDLE_LOCATION, name -> name != null && !name.startsWith( "com" ) );
      } catch( IOException e ) {
        // If extraction fails after the temp directory was created, the field still points at that
        // directory, and that partial location is returned.
        Logger.getLogger().warn( e );
      }
    }
    Logger.getLogger().info(
      "Source control bundle location: " + (TFS_BUNDLE_LOCATION != null ? TFS_BUNDLE_LOCATION.getAbsolutePath() : "null") );
    return TFS_BUNDLE_LOCATION;
  }

  /**
   * This method is not synchronized, unlike the getters that read this field.
   */
  public static void resetTFSBundleLocation() {
    TFS_BUNDLE_LOCATION = null;
  }

  /**
   * This only drops the cached reference; it does not call shutdown on the old loader.
   */
  public static void resetTFSClassLoader() {
    TFS_CLASS_LOADER = null;
  }
}
