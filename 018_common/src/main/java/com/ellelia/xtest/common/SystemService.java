/*
 * Implements the system service for a single service context. It sorts setting keys into sensitive
 * or not by their suffix. It hands password encryption and value anonymizing to CryptUtil, and
 * gets machine ids from SystemInfoUtil for the stored context. It also decides whether the EULA
 * has been accepted, and loads the EULA text from an install directory, trying each encoding
 * variant in turn.
 */
package com.ellelia.xtest.common;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.base.nls.IntlUtil;
import com.ellelia.xtest.common.crypto.CryptUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.util.Map;

public class SystemService implements ISystemService {

  /**
   * Matched as case-sensitive suffixes, so "ftp.password" is sensitive but "ftp.Password" is not.
   */
  private final static String[] SENSITIVE_SETTING_POSTFIXES = new String[] {
      ".password",
      ".secret",
      ".sourcecontrol.def",
      ".techsupport.advanceoptions.value",
      ".api.key",
      ".keyStorePassword",
      ".trustStorePassword",
      ".proxyPassword",
      ".secretKey",
      ".accessKey",
      ".token",
  };

  /**
   * The context passed in at construction; it supplies preferences for the EULA check, machine id
   * lookup and IDE detection.
   */
  private final IParasoftServiceContext _context;

  SystemService( IParasoftServiceContext context ) {
    _context = context;
  }

  public String encryptPassword( String sPassword ) throws UnsupportedEncodingException {
    // Any failure from CryptUtil is rethrown as UnsupportedEncodingException, carrying only the
    // original message, not its cause.
    try {
      return CryptUtil.encryptPassword( sPassword );
    } catch( Exception exc ) {
      throw new UnsupportedEncodingException( exc.getMessage() );
    }
  }

  public String anonymizeSensitiveValue( String sValue ) {
    return CryptUtil.anonymize( sValue );
  }

  @Override
  public boolean isSensitiveSetting( String key ) {
    return checkIsSensitiveSetting(key);
  }

  public static boolean checkIsSensitiveSetting( String key ) {
    // A null key is never sensitive.
    if( key != null ) {
      for( String sensitivePostfix : SENSITIVE_SETTING_POSTFIXES ) {
        if( key.endsWith( sensitivePostfix ) ) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public MachineIdInfo getMachineIdInfo() {
    return SystemInfoUtil.getMachineIdInfo( _context );
  }

  public String getMachineId() {
    // The returned string is whatever MachineIdInfo.toString produces for the id, type and status.
    return getMachineIdInfo().toString();
  }

  public boolean isIdeControlled() {
    return IdeRuntimeUtil.isIdeControlled( _context );
  }

  public boolean isEulaAccepted( File installDir, IConsole console ) {
    // Acceptance is checked from three sources in order: the system property, then the context
    // preference, then an "eula.accepted" marker file in the install directory. The first one that
    // holds wins.
    String sysProp = System.getProperty( "parasoft.eula.accepted" );
    if( Boolean.parseBoolean( sysProp ) ) {
      return true;
    }
    String contextProp = _context.getPreferences().getProperty( EULA_ACCEPTED_PROPERTY_KEY );
    if( Boolean.parseBoolean( contextProp ) ) {
      return true;
    }

    final boolean bInstallDir = installDir != null && installDir.isDirectory();
    if( bInstallDir ) {
      File file = new File( installDir, "eula.accepted" );
      if( file.exists() ) {
        return true;
      }
    }

    // Reached only when none of the three sources applies; the message names the install directory
    // when it is a real directory.
    String message;
    if( bInstallDir ) {
      message = NLS.getFormatted( Messages.SystemService_EULANotAccepted, installDir.getAbsolutePath() );
    } else {
      message = Messages.SystemService_EULANotAcceptedNoInstallDir;
    }
    if( console != null ) {
      console.writeln( message, MessageSeverity.HIGH );
    }
    Logger.getLogger().info( message );
    return false;
  }

  public String getEulaContent( File installDir ) {
    if( installDir != null && installDir.isDirectory() ) {
      File eulaFile = new File( installDir, "EULA.txt" );

      final Map<File,String> files = IntlUtil.buildVariantsWithEncodings( eulaFile );
      if( !files.isEmpty() ) {
        // Counts down as variants are tried. With 3 variants the counter reads 2, 1, 0, so a read
        // failure is logged only for the last two variants tried.
        int variant = files.size();
        for( Map.Entry<File,String> entry : files.entrySet() ) {
          try {
            variant--;
            String content = new String( Files.readAllBytes( entry.getKey().toPath() ), entry.getValue() );
            // An empty file does not count as content, so the loop moves on to the next variant.
            if( !content.isEmpty() ) {
              return content;
            }
          } catch( IOException ioe ) {
            if( variant < 2 ) {
              Logger.getLogger().error( "Error while reading EULA file: " + entry.getKey().getAbsolutePath() );
            }
          }
        }
      }
      // Reached when every variant is empty or unreadable; the built-in EULA text from Messages is
      // returned instead.
      Logger.getLogger().error( "Unable to read EULA file from install directory: " + installDir );
      return Messages.SystemService_EULAContent;
    } else {
      Logger.getLogger().error( "Invalid install directory" );
      return Messages.SystemService_EULAContent;
    }
  }

  private final static String EULA_ACCEPTED_PROPERTY_KEY = ParasoftConstants.localizeCompanyName( "parasoft.eula.accepted" );
}
