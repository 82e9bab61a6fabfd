/*
 * Maps a Dimensions client installation to one of the known client versions and gives each
 * version's executable name and API library suffixes. recognizeVersion probes the installation's
 * library directory for a library file of each version and caches the first match per root path.
 * SystemInfoUtil decides both the library naming and the executable name.
 */
package com.ellelia.xtest.scontrol.internal.serena.api9;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.SystemInfoUtil;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility enum for distinguishing different versions of Serena Dimension clients.
 *
 */
public enum SerenaVersion
{
  /**
   * Arguments are the version id, the base name of the client executable, then the library
   * suffixes tried in the order given.
   */
  Version91("9", "dm9client", "91m", "91"),
  Version101("10", "dm10client", "10m", "101u");

  //////////////////////
  // Fields

  private final String _sVersionId;
  private final String _sClient;
  private final String[] _libSuffixes;

  /**
   * Cache keyed by the root path string exactly as passed, so two spellings of one directory are
   * probed and cached separately; a failed lookup is never stored.
   */
  private static final Map<String, SerenaVersion> CLIENT_VERSIONS = Collections.synchronizedMap(
      new HashMap<String, SerenaVersion>() );


  //////////////////////
  // Methods

  private SerenaVersion( String sVersionId, String sClient, String... libSuffixes )
  {
    _sVersionId = sVersionId;
    _sClient = sClient;
    _libSuffixes = libSuffixes;
  }


  public String getId()
  {
    return _sVersionId;
  }


  public String getClient()
  {
    return _sClient;
  }


  public String[] getLibSuffixes()
  {
    return _libSuffixes;
  }


  /**
   * For example, Version101 with binDir "bin" gives bin/dm10client.exe on Windows and
   * bin/dm10client elsewhere.
   */
  public File getClientExecutable( File binDir )
  {
    String sClientExe = SystemInfoUtil.isWindowsOS() ? getClient() + ".exe" : getClient();
    return new File( binDir, sClientExe );
  }


  /**
   * Checks version of Dimension client by the API library suffix.
   * @param sDMRoot root directory with Dimension client.
   * @return version recongnized by the client or null if client is in unknown version.
   */
  public static SerenaVersion recognizeVersion( String sDMRoot )
  {
    SerenaVersion cachedVersion = CLIENT_VERSIONS.get( sDMRoot );
    if( cachedVersion != null ) {
      return cachedVersion;
    }
    // On Windows the probe looks for prog/apiclient<suffix>.dll and elsewhere for
    // lib/libapiclient<suffix>.so, so Version91 on Linux checks lib/libapiclient91m.so, then
    // lib/libapiclient91.so.
    String sLibDirName = SystemInfoUtil.isWindowsOS() ? "prog" : "lib";
    String sLibPrefix = SystemInfoUtil.isWindowsOS() ? "apiclient" : "libapiclient";
    String sLibExt = SystemInfoUtil.isWindowsOS() ? ".dll" : ".so";

    final String sLibDir = new File( sDMRoot, sLibDirName ).getAbsolutePath();
    // Constants are tried in declaration order, so Version91 wins when libraries of both versions
    // are present.
    for( SerenaVersion version : SerenaVersion.values() ) {
      for( String sLibSuffix : version.getLibSuffixes() ) {
        File libFile = new File( sLibDir, sLibPrefix + sLibSuffix + sLibExt );
        if( libFile.isFile() ) {
          CLIENT_VERSIONS.put( sDMRoot, version );
          return version;
        }
      }
    }
    // Nothing matched: the directory listing is logged to help diagnose the install, and null
    // tells the caller the version is unknown.
    logDMRootLibs( sLibDir );
    return null;
  }


  private static void logDMRootLibs( String sLibDir )
  {
    File libDir = new File( sLibDir );
    if( !libDir.isDirectory() ) {
      Logger.getLogger().warn(
          "Serena Dimensions library directory doesn't exists: " + sLibDir );
      return;
    }

    // list() returns null when the directory cannot be read.
    String[] asLibs = libDir.list();
    if( asLibs == null ) {
      Logger.getLogger().warn( "Serena Dimensions library directory is empty!" );
      return;
    }

    StringBuffer sb = new StringBuffer( IStringConstants.LINE_SEPARATOR );
    for( String asLib : asLibs ) {
      sb.append( asLib ).append( IStringConstants.LINE_SEPARATOR );
    }
    Logger.getLogger().debug(
        "Serena Dimensions libraries for: " + sLibDir + sb.toString() );
  }
}
