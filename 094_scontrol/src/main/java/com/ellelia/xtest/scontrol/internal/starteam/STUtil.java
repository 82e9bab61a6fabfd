/*
 * Finds the StarTeam SDK on disk and builds class loaders for it. The SDK directory comes from
 * preferences, falling back to a PATH-based guess. The jar is looked up as
 * lib/starteam<digits>.jar inside that directory. When the bundle ships its own
 * lib/starteam_sdk.jar, a loader combining both jars is created and cached per SDK jar. All state
 * is static and lives as long as the class.
 */
package com.ellelia.xtest.scontrol.internal.starteam;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.util.ScmUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Utility class.
 */
public final class STUtil {

  /**
   * One loader per absolute SDK jar path, so switching SDK directories creates a new loader, while
   * returning to an earlier directory reuses the old one.
   */
  private static final Map<File, ClassLoader> STARTEAM_CLASS_LOADERS = new HashMap<File, ClassLoader>();

  /**
   * Cached only once found. While it stays null, every getStarTeamClassLoader call repeats the
   * bundle lookup.
   */
  private static URL _xtestStarteamLib = null;
  /**
   * Set after the first autodetection attempt, even one that returned early, so detection never
   * runs twice.
   */
  private static boolean _bAutodetectPerformed = false;

  private static final String STARTEAM_LIB_PREFIX = "starteam";
  private static final String XTEST_STARTEAM_LIB = "lib/starteam_sdk.jar";

  private STUtil() {
    // does nothing
  }

  /**
   * Returns the caller's own loader when the bundle has no StarTeam jar. Otherwise it returns a
   * cached or new loader over the SDK jar, or null if the SDK directory or jar cannot be found.
   */
  public static ClassLoader getStarTeamClassLoader( Class<?> clazz, IScmPreferences prefs ) {
    URL xtestStarteamLib = getXtestStarTeamLib( prefs.getContext() );
    if( null == xtestStarteamLib ) {
      // no parasoft starteam_sdk.jar, so we can use the default class loader
      return clazz.getClassLoader();
    }

    String sdkDir = getSDKInstallDir( prefs );
    if( null == sdkDir ) {
      Logger.getLogger().warn( "Cannot create StarTeam ClassLoader. Unknown StarTeam SDK install directory." );
      return null;
    }

    File starteamLib = getStarTeamLib( sdkDir );
    if( null != starteamLib && starteamLib.isFile() ) {
      ClassLoader loader = STARTEAM_CLASS_LOADERS.get( starteamLib.getAbsoluteFile() );
      if( null != loader ) {
        return loader;
      }

      // It's the first attempt to create a loader.
      //
      try {
        // The SDK jar is listed before the bundled jar.
        URL[] aUrl = new URL[] {
          starteamLib.toURL(),
          xtestStarteamLib
        };
        // The caller's class loader becomes the parent.
        loader = new STClassLoader( aUrl, clazz.getClassLoader(), getSDKInstallDir( prefs ) );
        STARTEAM_CLASS_LOADERS.put( starteamLib.getAbsoluteFile(), loader );
        return loader;
      }
      catch( MalformedURLException e ) {
        Logger.getLogger().warn( e );
      }
    }
    else {
      Logger.getLogger().warn( "Cannot create StarTeam ClassLoader. Cannot find starteam.jar" );
    }

    return null;
  }

  /**
   * The placeholder text stored by getDefaultSDK means "not set" and is mapped to null. Any other
   * value, including an empty string, is returned unchanged.
   */
  public static String getSDKInstallDir( IScmPreferences prefs ) {
    String sSDKInstallDir = prefs.getClientSettings( STSourceControlService.KEY );
    if( Messages.SELECT_SDK_INSTALL_DIR.equals( sSDKInstallDir ) ) {
      sSDKInstallDir = null;
    }
    return sSDKInstallDir;
  }

  /**
   * The returned value serves as the default setting. When nothing is detected, the placeholder is
   * later read back as null by getSDKInstallDir.
   */
  public static String getDefaultSDK() {
    File sdkDir = autodetectSDKInstallDir();
    if( sdkDir != null ) {
      return sdkDir.getAbsolutePath();
    }
    return Messages.SELECT_SDK_INSTALL_DIR;
  }

  /**
   * Returns StarTeam library in the currently set SDK, as specified in the
   * given Preferences object.
   * 
   * @param prefs - preferences that contain SDK install dir.
   * @return File that refers to existing starteam.jarfile or null.
   */
  public static File getStarTeamLib( IScmPreferences prefs ) {
    String sInstallDir = getSDKInstallDir( prefs );
    if( UString.isEmptyTrimmed( sInstallDir ) ) {
      return null;
    }

    return getStarTeamLib( sInstallDir );
  }

  /**
   * Logs and returns null for a null or non-directory path, or a missing lib folder. The lib
   * folder name is matched case-insensitively.
   */
  public static File getStarTeamLib( String sSDKInstallDir ) {
    if( null == sSDKInstallDir ) {
      Logger.getLogger().warn( "Null StarTeam SDK install directory!" );
      return null;
    }

    File sdkDir = new File( sSDKInstallDir );
    if( !sdkDir.isDirectory() ) {
      Logger.getLogger().warn( "Invalid StarTeam SDK install directory: " + sSDKInstallDir );
      return null;
    }

    String[] asNames = sdkDir.list();
    if( null == asNames ) {
      Logger.getLogger().warn( "Empty StarTeam SDK install directory: " + sSDKInstallDir );
      return null;
    }

    File libDir = null;
    for( String asName : asNames ) {
      if( "lib".equals( asName.toLowerCase() ) ) {
        libDir = new File( sdkDir, asName );
        break;
      }
    }

    if( null == libDir || !libDir.isDirectory() ) {
      Logger.getLogger().warn( "Missing lib dir in StarTeam SDK install directory: " + sSDKInstallDir );
      return null;
    }

    // Try to guess which StarTeam library to load,
    // figure out from libDir file list which are the StarTeam jars.
    //
    for( String asName : libDir.list() ) {
      // Requires at least one digit. For example, StarTeam110.jar matches but starteam.jar does
      // not. With several matching jars, the first name listed wins.
      if( asName.toLowerCase().matches( "starteam[0-9]+\\.jar" ) ) {
        return new File( libDir, asName );
      }
    }

    Logger.getLogger().warn( "Missing starteam.jar in StarTeam SDK: " + sSDKInstallDir + "/lib" );
    return null;
  }

  /**
   * Strips the prefix and extension, so starteam110.jar gives "110" and starteam.jar gives an
   * empty string. Names without the prefix or a dot after the first character also give an empty
   * string.
   */
  public static String getStarTeamVersion( File starteamLib ) {
    String sLibName = starteamLib.getName().toLowerCase();
    if( !sLibName.startsWith( STARTEAM_LIB_PREFIX ) ) {
      Logger.getLogger().warn( "Invalid StarTeam library name: " + sLibName );
      return "";
    }

    int dotIdx = sLibName.lastIndexOf( '.' );
    if( dotIdx <= 0 ) {
      Logger.getLogger().warn( "Invalid StarTeam library name: " + sLibName );
      return "";
    }

    return sLibName.substring( STARTEAM_LIB_PREFIX.length(), dotIdx );
  }

  /**
   * Tries to autodetect the SDK install dir by examining PATH.
   * 
   * @return File of the detected StarTeam SDK install dir or <code>null</code>.
   */
  public static File autodetectSDKInstallDir() {
    // After the first call, whether it succeeded or not, this always returns null, so only the
    // first caller sees a detected directory.
    if( _bAutodetectPerformed ) {
      return null;
    }

    try {
      if( USystem.isVStudio() ) {
        // Autodetection is skipped under Visual Studio.
        //
        return null;
      }

      String sPath = NativeEnvironment.getEnvironmentVariable( "PATH" );
      if( sPath == null ) {
        return null;
      }

      StringTokenizer tokenizer = new StringTokenizer( sPath, IStringConstants.PATH_SEPARATOR );
      while( tokenizer.hasMoreTokens() ) {
        String sToken = tokenizer.nextToken();
        // The match must not be at index 0. For a PATH entry like C:\StarTeam SDK\bin, the parent
        // C:\StarTeam SDK is tested as the SDK directory.
        if( sToken.toLowerCase().indexOf( "starteam" ) > 0 ) {
          File libDir = new File( sToken );
          File sdkDir = libDir.getParentFile();
          File libFile = getStarTeamLib( sdkDir.getAbsolutePath() );
          if( libFile != null && libFile.isFile() ) {
            Logger.getLogger().debug( "Autodetected StarTeam SDK: " + sdkDir.getAbsolutePath() );
            return sdkDir;
          }
        }
      }
    }
    catch( NativeCodeException e ) {
      Logger.getLogger().warn( e.getMessage() );
    }
    finally {
      _bAutodetectPerformed = true;
    }
    return null;
  }

  /**
   * Looks for lib/starteam_sdk.jar under the source control bundle location and caches its URL
   * once found.
   */
  private static URL getXtestStarTeamLib( IParasoftServiceContext context ) {
    if( null != _xtestStarteamLib ) {
      return _xtestStarteamLib;
    }

    File bundleLocation = ScmUtil.getBundleLocation( context );
    if( null == bundleLocation ) {
      Logger.getLogger().warn( "Cannot determine source control bundle location." );
      return null;
    }

    File starteamLib = new File( bundleLocation, XTEST_STARTEAM_LIB );
    if( starteamLib.isFile() ) {
      try {
        _xtestStarteamLib = starteamLib.toURL();
      }
      catch( MalformedURLException e ) {
        Logger.getLogger().warn( e );
      }
    }

    if( null == _xtestStarteamLib ) {
      Logger.getLogger().warn( "Cannot find location for source control bundle." );
    }

    return _xtestStarteamLib;
  }

}
