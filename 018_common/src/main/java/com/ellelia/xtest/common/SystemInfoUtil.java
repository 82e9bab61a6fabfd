package com.ellelia.xtest.common;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.externallock.ExternalLockException;
import com.ellelia.xtest.common.externallock.ExternalLockFactory;
import com.ellelia.xtest.common.externallock.ExternalLockNotFoundException;
import com.ellelia.xtest.common.externallock.IExternalLock;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.license.ArchInfo;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeEnvironment;
import com.ellelia.xtest.common.nativecode.NativeMachineId;
import com.ellelia.xtest.common.nativecode.NativeRegistry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.vm.EVMStrategy;
import com.ellelia.xtest.common.vm.IVMInfo;
import com.ellelia.xtest.common.vm.VMInfoFactory;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Provides access to a limited number of machine information APIs including
 * retrieval of the machine id, host name, and certain environment attributes such
 * as the temporary directory, the Windows directory, and the application data
 * directory.
 */
public final class SystemInfoUtil {
  /**
   * Cached native machine id; refreshed on each call while it is missing or its id is -1,
   * otherwise reused. Only the native result is cached, external lock and VM results are rebuilt
   * each time.
   */
  private static MachineIdInfo _nativeMachineId = null;
  private static String _sHostName = null;
  private static String _sCanonicalHostName = null;
  private static String _sHostAddress = null;

  /** Static UNIX file separator symbol. */
  public static final String UNIX_FILE_SEPARATOR = "/";
  /** Static Windows file separator symbol. */
  public static final String WINDOWS_FILE_SEPARATOR = "\\";

  /**
   * Resolves the cloud VM strategy from the context or system property, then picks the machine id
   * source. A null context is allowed and falls back to the "parasoft.cloudvm" system property.
   */
  public static MachineIdInfo getMachineIdInfo( IParasoftServiceContext context ) {
    EVMStrategy strategy = getEVMStrategy( context );
    return getMachineIdInfo( strategy );
  }

  public static int getMachineId( IParasoftServiceContext context ) {
    return getMachineIdInfo( context ).id;
  }

  /**
   * Check whether the cloud VM session is invalid.
   * If return value is true, the cloud license is invalid, and the cloud session needs to be reconnected.
   * Returns false when no VM info is available.
   */
  public static boolean isSessionInvalid() throws Exception {
    IVMInfo vmInfo = VMInfoFactory.getVMInfo();
    if (vmInfo != null) {
      if (vmInfo.isSessionInvalid()) {
        return true;
      } else {
        //session valid
        return false;
      }
    }
    //no VM info available
    return false;
  }

  /**
   * The context preference "cloudvm" takes precedence over the "parasoft.cloudvm" system property;
   * the system property is read only when the preference is absent or the context is null. The
   * returned strategy may be null.
   */
  private static EVMStrategy getEVMStrategy( IParasoftServiceContext context ) {
    String sTag = null;
    if( context != null ) {
      sTag = context.getPreferences().getProperty( "cloudvm" );
    }
    if( sTag == null ) {
      sTag = System.getProperty( "parasoft.cloudvm" );
    }
    EVMStrategy strategy = EVMStrategy.findStrategy( sTag );
    if( strategy != null ) {
      Logger.getLogger().debug( "Using Cloud VM strategy: " + strategy );
    }
    return strategy;
  }

  /**
   * Uses the external lock (if enabled) or VMInfo to provide MachineIdInfo.
   * If neither is available, uses NativeMachineId.
   * 
   * @param strategy the cloud VM strategy or null
   * @return the machine id information
   */
  private static MachineIdInfo getMachineIdInfo( EVMStrategy strategy ) {
    //check if external lock is available with highest priority
    if( Boolean.parseBoolean( System.getProperty( "useExternalLock" ) ) ) {
      // A lock that is not found or fails is only logged, and lookup continues with the VM info
      // and then the native id, so enabling the property never makes this method fail.
      try {
        IExternalLock externalLock = ExternalLockFactory.provideLock();
        if( externalLock != null ) {
          Logger.getLogger().info(
              "ExternalLock found: " + externalLock.getClass().getName() );
          return new MachineIdInfo( ArchInfo.getArch(), externalLock.getMachineId(),
              MachineIdInfo.Type.ExternalLock, MachineIdInfo.Status.OK );
        }
      } catch( ExternalLockNotFoundException elne ) {
        Logger.getLogger().info( elne.getMessage() );
      } catch( ExternalLockException ele ) {
        Logger.getLogger().error( ele );
      }
    }

    //check license options with Cloud VM
    IVMInfo vmInfo = VMInfoFactory.provideVMInfo( strategy );
    // VM info wins over the native id whenever a provider exists for the strategy, including a
    // null strategy.
    if( vmInfo != null ) {
      return new MachineIdInfo( ArchInfo.getArch(), vmInfo.getMachineId(), vmInfo.getType(),
          MachineIdInfo.Status.OK );
    }

    //use cached native machine id information
    if( _nativeMachineId == null || _nativeMachineId.id == -1 ) {
      //try to retrieve machine id if not already acquired
      Pair<Integer, MachineIdInfo.Status> nativeIdWithErrorCode = null;
      // A native failure still yields an entry with id 0 and UnknownError status, so callers
      // always get a non-null result. Because the id is 0 rather than -1, that failure is cached
      // and not retried.
      try {
        nativeIdWithErrorCode = NativeMachineId.getMachineIdWithErrorCode();
      } catch( NativeCodeException e ) {
        Logger.getLogger().error( e );
        nativeIdWithErrorCode = new Pair<Integer, MachineIdInfo.Status>( 0,
            MachineIdInfo.Status.UnknownError );
      }
      // Replaces the cache unsynchronized; concurrent first callers may each query the native id,
      // and the last write wins.
      _nativeMachineId = new MachineIdInfo( ArchInfo.getArch(),
          nativeIdWithErrorCode.getFirst().intValue(), MachineIdInfo.Type.Default,
          nativeIdWithErrorCode.getSecond() );
    }
    return _nativeMachineId;
  }

  /**
   * @return Gets the IP address of the local host or null if it cannot be determined.
   */
  public static String getHostAddress() {
    // A successful lookup is cached for the life of the JVM. A failed lookup leaves the field
    // null, so the next call tries again.
    if( _sHostAddress != null ) {
      return _sHostAddress;
    }

    try {
      InetAddress addr = InetAddress.getLocalHost();
      _sHostAddress = addr.getHostAddress();
    } catch( UnknownHostException uhe ) {
      Logger.getLogger().warn( uhe );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }

    return _sHostAddress;
  }

  /**
   * @return Gets the host name for the default machine address or null if it
   *         cannot be determined.
   */
  public static String getHostName() {
    // Same caching rule as getHostAddress: only a resolved name is kept, and failures are retried.
    if( _sHostName != null ) {
      return _sHostName;
    }

    try {
      InetAddress addr = InetAddress.getLocalHost();
      _sHostName = addr.getHostName();
    } catch( UnknownHostException uhe ) {
      Logger.getLogger().warn( uhe );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }

    return _sHostName;
  }

  /**
   * Checks if the hostname can be used as in URL as host name.
   * 
   * @param hostName
   *          Hostname that need to be checked for validity.
   * @return True if hostname is valid or false otherwise.
   *         Current hostname will be valid if it is composed only from letters
   *         ([a-z], [A-Z]), digits ([0-9]), or hyphen ('-').
   * 
   */
  public static boolean isValidHostName( String hostName ) {
    // The pattern allows an empty string and does not check where hyphens appear. A null hostName
    // throws NullPointerException.
    return hostName.matches( "^[-a-zA-Z0-9]*$" );
  }

  /**
   * @return Gets the canonical host name for the default machine address or
   *         null if it cannot be determined.
   */
  public static String getCanonicalHostName() {
    // Same caching rule as getHostName; each name form is cached separately because the canonical
    // lookup may differ from the plain one.
    if( _sCanonicalHostName != null ) {
      return _sCanonicalHostName;
    }

    try {
      InetAddress addr = InetAddress.getLocalHost();
      _sCanonicalHostName = addr.getCanonicalHostName();
    } catch( UnknownHostException uhe ) {
      Logger.getLogger().warn( uhe );
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }

    return _sCanonicalHostName;
  }

  /**
   * @return Gets the host name for the default machine address or
   *         <code>sDefaultValue</code> if it cannot be determined.
   */
  public static String getHostName( String sDefaultValue ) {
    String sHost = getHostName();
    if( sHost == null ) {
      sHost = sDefaultValue;
    }
    return sHost;
  }

  /**
   * @return Whether the host OS is Windows family or not.
   */
  public static boolean isWindowsOS() {
    return USystem.isWindowsOS();
  }

  /**
   * @return Whether the we are running in Visual Studio.
   */
  public static boolean isVStudio() {
    return USystem.isVStudio();
  }

  /**
   * @return Whether the host OS is UNIX family or not.
   */
  public static boolean isUnixOS() {
    return USystem.isUnixOS();
  }

  /**
   * @return The windows directory on this machine or null.
   */
  public static String getWinDir() {
    String sWinDir = null;
    try {
      // "WinDir" is tried first, and "SystemRoot" is read only when it is unset. Returns null off
      // Windows or when both are unset.
      sWinDir = NativeEnvironment.getEnvironmentVariable( "WinDir" );
      if( sWinDir == null ) {
        sWinDir = NativeEnvironment.getEnvironmentVariable( "SystemRoot" );
      }
    } catch( NativeCodeException e ) {
      Logger.getLogger().warn( e );
    }
    return sWinDir;
  }

  /**
   * Gets the path to the Windows applications data directory or null if the
   * value cannot be extracted.
   */
  public static String getAppDataDir() {
    String sAppData = null;

    try {
      sAppData = NativeEnvironment.getEnvironmentVariable( "APPDATA" );
    } catch( NativeCodeException e ) {
      Logger.getLogger().warn( e );
    }

    return sAppData;
  }

  /**
   * @return On Windows, a file object representing the system TEMP value from the
   *         registry or the Temp folder in the Windows directory, or null.
   *         On other systems, the Java temporary directory.
   */
  public static File getSystemTempDir() {
    if( isWindowsOS() ) {
      try {
        NativeRegistry.DecodedValueInfo value = new NativeRegistry.DecodedValueInfo();
        // (byte)2 selects the local machine registry hive
        NativeRegistry.queryValue( (byte)2,
            "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment", "TEMP", value );

        // Non-string registry data, or an empty value, falls through to the Temp folder under the
        // Windows directory.
        if( NativeRegistry.isStringData( value.type ) ) {
          String sTempDir = (String)value.data;
          if( UString.isNonEmpty( sTempDir ) ) {
            return new File( sTempDir );
          }
        }
      } catch( NativeCodeException e ) {
        Logger.getLogger().warn( e );
      }

      String sWinDir = getWinDir();
      // If getWinDir returned null, the path resolves relative to the working directory; the
      // isDirectory check below decides whether it is used.
      File tempDir = new File( sWinDir, "Temp" ); //$NON-NLS-1$
      if( tempDir.isDirectory() ) {
        return tempDir;
      }
      return null;
    } else {
      return FileUtil.getJavaTempDir();
    }
  }

  /**
   * Tries to find user home directory or null if it was not configured or if
   * configured path is invalid.
   * Following ways are used to acquire variable
   * <ol>
   * <li>try System property "user.home"</li>
   * <li>try System Env Variabile "HOME"</li>
   * <li>try System Env Variabiles "HOMEDRIVE" and "HOMEPATH"</li>
   * </ol>
   * 
   * @return User home directory.
   */
  public static File getUserHome() {
    String sHome = System.getProperty( "user.home" ); //$NON-NLS-1$
    if( sHome != null ) {
      File homeDir = new File( sHome );
      // A value is accepted only if it names an existing directory; otherwise it is logged and the
      // next source is tried.
      if( homeDir.exists() && homeDir.isDirectory() ) {
        return homeDir;
      } else {
        Logger
            .getLogger()
            .warn(
                "Invalid user.home settings! [" + sHome + ']' ); //$NON-NLS-1$
      }
    }
    try {
      sHome = NativeEnvironment.getEnvironmentVariable( "HOME" ); //$NON-NLS-1$
      if( sHome != null ) {
        File homeDir = new File( sHome );
        if( homeDir.exists() && homeDir.isDirectory() ) {
          return homeDir;
        } else {
          Logger.getLogger().warn(
              "Invalid enviroment variable HOME settings! [" + sHome + ']' ); //$NON-NLS-1$
        }
      }
    } catch( NativeCodeException nce ) {
      Logger.getLogger().error( nce );
    }
    if( isWindowsOS() ) {
      try {
        String sHomeDrive = NativeEnvironment.getEnvironmentVariable( "HOMEDRIVE" ); //$NON-NLS-1$
        String sHomePath = NativeEnvironment.getEnvironmentVariable( "HOMEPATH" ); //$NON-NLS-1$
        // Both parts are needed; for example "C:" + "\Users\me" gives "C:\Users\me".
        if( (sHomeDrive != null) && (sHomePath != null) ) {
          sHome = sHomeDrive + sHomePath;
          File homeDir = new File( sHome );
          if( homeDir.exists() && homeDir.isDirectory() ) {
            return homeDir;
          } else {
            Logger.getLogger().warn(
                "Invalid enviroment variable HOMEDRIVE and HOMEPATH settings! [" + sHome + ']' ); //$NON-NLS-1$
          }
        }
      } catch( NativeCodeException nce ) {
        Logger.getLogger().error( nce );
      }
    }
    return null;
  }

  /**
   * @return Returns the All Users parasoft directory (Parasoft) on Windows.
   *         This method returns null on UNICES
   */
  public static File getAllUsersCommonParasoftDirectory() {
    if( !isWindowsOS() ) {
      Logger.getLogger().warn(
          "Call to find all users common parasoft directory is avaialble only on Windows." ); //$NON-NLS-1$
      return null;
    }
    try {
      /**
       * The PROGRAMDATA variable has a format like:
       * C:\ProgramData
       */
      String sProgramData = NativeEnvironment.getEnvironmentVariable( "PROGRAMDATA" ); //$NON-NLS-1$
      Logger.getLogger().info(
          "Searching for Common AppData folder. Getting %PROGRAMDATA% env var: " + sProgramData ); //$NON-NLS-1$
      // An empty or invalid PROGRAMDATA is not fatal; the registry lookup and then ALLUSERSPROFILE
      // are tried in turn.
      if( UString.isNonEmpty( sProgramData ) ) {
        File programData = new File( sProgramData );
        if( programData.isDirectory() ) {
          return createParasoftDir( programData );
        } else {
          Logger.getLogger().warn(
              "ProgramData folder " + programData //$NON-NLS-1$
                  + "extracted from enviroment variable PROGRAMDATA: " + sProgramData + "is not a valid folder" ); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }

      /**
       * Fall back to the Common AppData location stored in the Windows
       * registry.
       */
      try {
        NativeRegistry.DecodedValueInfo vi = new NativeRegistry.DecodedValueInfo();
        Logger.getLogger().info( "Searching for Common AppData folder in registry." ); //$NON-NLS-1$
        NativeRegistry
            .queryValue(
                (byte)2,
                "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders", "Common AppData", vi ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        if( NativeRegistry.isStringData( vi.type ) ) {
          String sCommonAppData = (String)vi.data;
          if( UString.isNonEmpty( sCommonAppData ) ) {
            File commonAppData = new File( sCommonAppData );
            if( commonAppData.isDirectory() ) {
              return createParasoftDir( commonAppData );
            } else {
              Logger
                  .getLogger()
                  .warn( "Invalid registry entry for Common AppData: " + sCommonAppData ); //$NON-NLS-1$
            }
          } else {
            Logger.getLogger().warn(
                "Cannot find Common AppData in registry" //$NON-NLS-1$
                    + "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders" ); //$NON-NLS-1$
          }
        }
      } catch( NativeCodeException nce ) {
        Logger.getLogger().warn( "Invalid registry entry for Common AppData", nce ); //$NON-NLS-1$
      }

      /**
       * Last resort: take the last segment of the user's APPDATA folder and
       * look for it under ALLUSERSPROFILE; if it does not exist there, use
       * ALLUSERSPROFILE itself.
       */
      String sAllUsersProfile = NativeEnvironment.getEnvironmentVariable( "ALLUSERSPROFILE" ); //$NON-NLS-1$
      Logger
          .getLogger()
          .info(
              "Searching for Common AppData folder. Getting %ALLUSERSPROFILE% env var: " + sAllUsersProfile ); //$NON-NLS-1$
      if( UString.isNonEmpty( sAllUsersProfile ) ) {
        File allUsersProfile = new File( sAllUsersProfile );
        if( allUsersProfile.isDirectory() ) {
          String sUserAppData = NativeEnvironment.getEnvironmentVariable( "APPDATA" ); //$NON-NLS-1$
          if( UString.isNonEmpty( sUserAppData ) ) {
            File userAppData = new File( sUserAppData );
            // Uses only the last segment of APPDATA, for example "...\Roaming" gives
            // ALLUSERSPROFILE\Roaming, and falls back to ALLUSERSPROFILE itself when that folder
            // does not exist.
            File applicationData = new File( allUsersProfile, userAppData.getName() );
            return createParasoftDir( applicationData.exists() ? applicationData : allUsersProfile );
          } else {
            Logger.getLogger().warn(
                "Invalid enviroment variable APPDATA [" + sUserAppData + ']' ); //$NON-NLS-1$
          }
        } else {
          Logger
              .getLogger()
              .warn(
                  "Invalid directory " + allUsersProfile //$NON-NLS-1$
                      + " extracted from variable ALLUSERSPROFILE [" + sAllUsersProfile + ']' ); //$NON-NLS-1$
        }
      } else {
        Logger.getLogger().warn(
            "Invalid enviroment variable ALLUSERSPROFILE settings! [" //$NON-NLS-1$
                + sAllUsersProfile + ']' );
      }
    } catch( Exception exc ) {
      Logger.getLogger().error(
          "Error while searching for all users common parasoft directory", exc ); //$NON-NLS-1$
    }
    Logger.getLogger().info( "All users common parasoft directory could not be detemine." ); //$NON-NLS-1$
    return null;
  }

  /**
   * The mkdir result is ignored, so the returned path may not exist; callers should check it
   * before use.
   */
  private static File createParasoftDir( File parent ) {
    File parasoft = new File( parent, ParasoftConstants.COMPANY_DIR_FILE_NAME );
    if( !parasoft.isDirectory() ) {
      parasoft.mkdir();
    }
    Logger.getLogger().info( "All users common parasoft directory: " + parasoft ); //$NON-NLS-1$
    return parasoft;
  }

  /**
   * Private constructor to hide default one.
   */
  private SystemInfoUtil() {
    // Empty implementation.
  }

  /**
   * Property key that controls whether External Lock should be used. Set it to
   * true to enable machine id retrieval from the configured provider.
   */
  public static final String PROPERTY_USE_EXTERNAL_LOCK = "useExternalLock";
}
