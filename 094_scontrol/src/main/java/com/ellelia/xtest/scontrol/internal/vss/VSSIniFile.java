package com.ellelia.xtest.scontrol.internal.vss;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.nativecode.NativeCodeException;
import com.ellelia.xtest.common.nativecode.NativeRegistry;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers that read VSS srcsafe.ini style files and map local working directories to
 * repository paths.
 */
public final class VSSIniFile {

  /**
   * Retrieves current Windows Computer name from Windows Registry. Needed as default repository
   * work dir key in VSS srcsafe.ini configuration file. For example: "Dir (COMPUTERNAME)=C:\temp".
   * @return current Windows Computer name from Windows Registry
   */
  public static String getComputerName() {
    try {
      NativeRegistry.DecodedValueInfo vi = new NativeRegistry.DecodedValueInfo();
      // 2 = local machine hive
      NativeRegistry.queryValue( 
          (byte)2, 
          "SYSTEM\\CurrentControlSet\\Control\\ComputerName\\ComputerName", //$NON-NLS-1$
          "ComputerName", //$NON-NLS-1$
          vi );
      // 4 = string value type
      if( vi.type != 4 ){
        return null;
      }
      return (String)vi.data;
    }
    catch( NativeCodeException nce ){
      // A null return here makes readIniFile look for the key "Dir (null)", so no mapping entry
      // will match.
      Logger.getLogger().error( "Unable to detect Windows Computer Name", nce ); //$NON-NLS-1$
      return null;
    }
  }

  /**
   * Returns ini file section key/value. The sKeyName is matched ignoring case.
   * @param sFilename mandatory path to VSS config file.
   * @param sSectionName section name. If null, default no-section value will be returned.
   * @param sKeyName the key which value should be returned.
   * @return value associated with a key in ini file.
   */
  public static String readIniFileValue( String sFilename, String sSectionName, String sKeyName ) {
    BufferedReader reader = null;
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream( sFilename ) ) );
      String sLine = null;
      String sCurrentSection = ""; //$NON-NLS-1$
      // A null section becomes the empty section, so keys written before the first header can be
      // read.
      sSectionName = UString.getNotNull( sSectionName );
      boolean bSectionFound = false;
      while( ( sLine = reader.readLine() ) != null ) {
        sLine = sLine.trim();
        if( sLine.startsWith( ";" ) ) { //$NON-NLS-1$
          // comment
        }
        else if( sLine.startsWith( "[" ) && sLine.endsWith( "]" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
          sCurrentSection = sLine.substring( 1, sLine.length() - 1 ).trim();
        }
        else {
          // Once the wanted section has been read and another section begins, the search stops:
          // later duplicate sections are ignored.
          if( !sCurrentSection.equalsIgnoreCase( sSectionName ) ) {
            if( bSectionFound ) {
              return null;
            }
          }
          else {
            bSectionFound = true;
            int iSeparator = sLine.indexOf( '=' );
            // Skips lines with no '=' and lines that start with '=', since both have no key.
            if( iSeparator < 1 ) {
              continue;
            }
            String sKey = sLine.substring( 0, iSeparator ).trim();
            if( sKeyName.equalsIgnoreCase( sKey ) ) {
              return sLine.substring( iSeparator + 1 ).trim();
            }
          }
        }
      }
      return null;
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( "Ini file read error", ioe ); //$NON-NLS-1$
      return null;
    }
    finally {
      UIO.close( reader );
    }
  }

  /**
   * Read and parse a VSS INI file. Only lines in VSS sections which name starts with
   * "$/" are parsed. The returned Map where lowercased local work dir path are keys
   * and the corresponding repository path values.
   * @param sUserIniFilename mandatory, absolute path to users INI filename
   * @return read configuration from an INI file
   */
  public static Map<String,String> readIniFile( String sUserIniFilename ) {
    Map<String,String> resultMap = new HashMap<>();
    BufferedReader reader = null;
    // Only the entry for this computer counts, for example "Dir (HOST1)=C:\work" when the registry
    // name is HOST1.
    String sUserWorkDirKey = "Dir (" + getComputerName() + ')'; //$NON-NLS-1$
    try {
      reader = new BufferedReader( new InputStreamReader( new FileInputStream( sUserIniFilename ) ) );
      String sLine = null;
      String sRepositorySection = ""; //$NON-NLS-1$
      while( ( sLine = reader.readLine() ) != null ) {
        sLine = sLine.trim();
        if( sLine.startsWith( ";" ) ) { //$NON-NLS-1$
          // comment
        }
        else if( sLine.startsWith( "[" ) && sLine.endsWith( "]" ) ) { //$NON-NLS-1$ //$NON-NLS-2$
          sRepositorySection = sLine.substring( 1, sLine.length() - 1 ).trim();
        }
        else {
          int iSeparator = sLine.indexOf( '=' );
          if( iSeparator < 1 ) {
            continue;
          }
          if( sRepositorySection.startsWith( IVSSConsts.REPOSITORY_PREFIX ) ) {
            String sKey = sLine.substring( 0, iSeparator ).trim();
            if( sUserWorkDirKey.equalsIgnoreCase( sKey ) ) {
              String sValue = sLine.substring( iSeparator + 1 );
              // Local paths are lowercased, so lookups must lowercase too; a repeated path keeps
              // the last section that maps to it.
              String sLocalPath = sValue.trim().toLowerCase();
              resultMap.put( sLocalPath, sRepositorySection );
            }
          }
        }
      }
      return resultMap;
    }
    catch( IOException ioe ) {
      Logger.getLogger().error( "Ini file read error", ioe ); //$NON-NLS-1$
      // A read error returns whatever was collected up to that point, not null.
      return resultMap;
    }
    finally {
      UIO.close( reader );
    }
  }

  /**
   * Walks from the local path up through its parent directories and returns the first repository
   * path that maps and validates, or null.
   */
  public static String getFromMapping( VSSRepositoryProperties props,
                                       VSSRepositoryCredentials creds,
                                       String sLocalPath, boolean bSearchFile )
  {
    Map vssWorkdirMapping = props.getIniMapping( creds.getUser() );
    if( vssWorkdirMapping == null ) {
      return null;
    }
    File localFile = new File( sLocalPath );
    do {
      String sRepositoryMappedDir =
        (String)vssWorkdirMapping.get( localFile.getAbsolutePath().toLowerCase() );
      String sSupposedRepositoryPath = null;
      if( sRepositoryMappedDir != null) {
        try {
          sSupposedRepositoryPath =
            VSSStringUtil.localToRepositoryPath( sLocalPath, localFile.getAbsolutePath(),
                                                 sRepositoryMappedDir );
        }
        catch( VSSException e ) {
          // ignore, sSupposedRepositoryPath wil stay null
        }
        if( sSupposedRepositoryPath != null ) {
          if( VSSStringUtil.isValid( sLocalPath, sSupposedRepositoryPath, props, creds ) ) {
            // we had a match!
            if( !bSearchFile ) {
              // Only directory results are cached; file searches never fill the path cache.
              VSSPathCache.getInstance().put( sLocalPath, sSupposedRepositoryPath );
            }
            return sSupposedRepositoryPath;
          }
        }
      }
      // probe up the local directory hierarchy
      localFile = localFile.getParentFile();
    }
    while( localFile != null );
    return null;
  }

  /**
   * Serializable accessor to Map with mapping of local working directory paths (lowercased)
   * against repository paths. Assumes that provided user is valid and SourceSafe
   * directory does not change in given RepositoryProperties.
   */
  public static final class VSSIniMappingAccesor implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String,String> _mapping = null;
    private String _sUserIniPath = null;
    private String _sLastUser = null;
    private String _sUserCfgFilePath = null;

    private long _lastModMainCfgFile = -1;
    private long _lastModUsersIniFile = -1;
    private long _lastModUserCfgFile = -1;


    /**
     * Returns up-to-date Map with mapping of local working directory paths
     * (lowercased) against repository paths. Returned Map should be treated as
     * readonly.
     * @param sUserName to get map for
     * @param sSSDIR SourceSafe directory containing srcsafe.ini
     * @return up-to-date map for given user <b>or null</b> if srcsafe.ini, the users file
     *    or the user configuration file cannot be read or resolved.
     */
    public synchronized Map<String,String> getMapping( String sUserName, String sSSDIR ) {
      File mainCfgFile = new File( sSSDIR, "srcsafe.ini" );
      if( !mainCfgFile.isFile() || !mainCfgFile.canRead() ) {
        return null;
      } else if( mainCfgFile.lastModified() != _lastModMainCfgFile ) {
        _sUserIniPath = readIniFileValue( mainCfgFile.getAbsolutePath(), null, "Users_Txt" ); //$NON-NLS-1$
        if( UString.isEmptyTrimmed( _sUserIniPath ) ) {
          return null;
        }
        _lastModMainCfgFile = mainCfgFile.lastModified();
        // Resetting the next timestamp to -1 forces the users file to be reread after srcsafe.ini
        // changes.
        _lastModUsersIniFile = -1;
      }
      File usersIniFile = new File( sSSDIR, _sUserIniPath );
      if( !usersIniFile.isFile() || !usersIniFile.canRead() ) {
        return null;
      } else
      if( usersIniFile.lastModified() != _lastModUsersIniFile || !UString.equalsIgnoreCase( sUserName, _sLastUser ) ) {
        _sUserCfgFilePath = readIniFileValue( usersIniFile.getAbsolutePath(), null, sUserName );
        if( UString.isEmptyTrimmed( _sUserCfgFilePath ) ) {
          return null;
        }
        _lastModUsersIniFile = usersIniFile.lastModified();
        // Setting this to -1 makes sure the user's config file is reread for the new user or path.
        _lastModUserCfgFile = -1;
        _sLastUser = sUserName;
      }
      File userConfigFile = new File( sSSDIR, _sUserCfgFilePath );
      if( !userConfigFile.isFile() || !userConfigFile.canRead() ) {
        return null;
      } else
      if( userConfigFile.lastModified() != _lastModUserCfgFile ) {
        _mapping = readIniFile( userConfigFile.getAbsolutePath() );
        _lastModUserCfgFile = userConfigFile.lastModified();
      }
      return _mapping;
    }
  }

  /**
   * Prevents instantiation.
   */
  private VSSIniFile() {
  }
}
