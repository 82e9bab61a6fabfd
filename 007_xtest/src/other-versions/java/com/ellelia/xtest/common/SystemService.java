/*
 * Answers system-level queries by delegating to crypto, machine-id and IDE-runtime helpers with
 * the injected service context. The acceptance check and the text loader both read from an
 * installation directory, and the acceptance check also reads a system property and the context
 * preferences.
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

/**
 * Implementation of {@link ISystemService}.
 */
public class SystemService implements ISystemService {

  private final IParasoftServiceContext _context;

  /**
   * Package-private; the context supplies the preferences and the machine-id and IDE lookups.
   */
  SystemService( IParasoftServiceContext context ) {
    _context = context;
  }

  @Override
  public String encryptPassword( String sPassword ) throws UnsupportedEncodingException {
    try {
      return CryptUtil.encryptPassword( sPassword );
    }
    catch( Exception exc ) {
      // Any failure from the encryption helper becomes this checked exception, and only its
      // message is kept.
      throw new UnsupportedEncodingException( exc.getMessage() );
    }
  }

  @Override
  public String anonymizeSensitiveValue( String sValue ) {
    return CryptUtil.anonymize( sValue );
  }

  @Override
  public boolean isSensitiveSetting( String key ) {
    // A case-sensitive suffix match, so "db.password" or "server.api.key" is sensitive but
    // "db.Password" is not; a null key gives false.
    if( key != null
        && (key.endsWith( ".password" ) //$NON-NLS-1$
            || key.endsWith( ".secret" ) //$NON-NLS-1$
            || key.endsWith( ".proxyPassword" ) //$NON-NLS-1$
            || key.endsWith( ".api.key" )) ) { //$NON-NLS-1$
      return true;
    }

    return false;
  }

  @Override
  public MachineIdInfo getMachineIdInfo() {
    return SystemInfoUtil.getMachineIdInfo( _context );
  }

  @Override
  public String getMachineId() {
    // The machine id is the string form of the full info object.
    return getMachineIdInfo().toString();
  }

  @Override
  public boolean isIdeControlled() {
    return IdeRuntimeUtil.isIdeControlled( _context );
  }

  @Override
  public boolean isEulaAccepted( File installDir, IConsole console ) {
    // Three sources are tried in order and the first true one wins. parseBoolean treats null or
    // anything but "true" (in any case) as false.
    String sysProp = System.getProperty( "parasoft.eula.accepted" ); //$NON-NLS-1$
    if( Boolean.parseBoolean( sysProp ) ) {
      return true;
    }
    String contextProp = _context.getPreferences().getProperty( EULA_ACCEPTED_PROPERTY_KEY );
    if( Boolean.parseBoolean( contextProp ) ) {
      return true;
    }

    // A missing or non-directory install path skips the marker-file check and picks the message
    // variant that has no path in it.
    boolean bInstallDir = installDir != null && installDir.isDirectory();
    if( bInstallDir ) {
      File file = new File( installDir, "eula.accepted" ); //$NON-NLS-1$
      if( file.exists() ) {
        return true;
      }
    }

    String message;
    if( bInstallDir ) {
      message = NLS.getFormatted( Messages.SystemService_EULANotAccepted, installDir.getAbsolutePath() );
    }
    else {
      message = Messages.SystemService_EULANotAcceptedNoInstallDir;
    }
    // The refusal is always logged; the console is optional.
    if( console != null ) {
      console.writeln( message, MessageSeverity.HIGH );
    }
    Logger.getLogger().info( message );
    return false;
  }

  @Override
  public String getEulaContent( File installDir ) {
    if( installDir != null && installDir.isDirectory() ) {
      File eulaFile = new File( installDir, "EULA.txt" ); //$NON-NLS-1$
      // Candidate files are tried in the map's iteration order, each read with its paired charset
      // name.
      Map<File, String> files = IntlUtil.buildVariantsWithEncodings( eulaFile );
      if( files.isEmpty() ) {
        Logger.getLogger().error( "Could not find EULA file in install directory: " + installDir );
        return Messages.SystemService_EULAContent;
      }
      for( Map.Entry<File, String> entry : files.entrySet() ) {
        try {
          String content = new String( Files.readAllBytes( entry.getKey().toPath() ), entry.getValue() );
          // An empty file is skipped so that a later variant can supply the text.
          if( content.isEmpty() ) {
            continue;
          }
          return content;
        }
        catch( IOException ioe ) {
          // A read error is logged, and the loop goes on to the next candidate.
          Logger.getLogger().error( "Error while reading EULA file: " + entry.getKey().getAbsolutePath() ); //$NON-NLS-1$
        }
      }
      Logger.getLogger().error( "Unable to read EULA file from install directory: " + installDir ); //$NON-NLS-1$
      // Every failure path returns the same built-in message text rather than null.
      return Messages.SystemService_EULAContent;

    }
    else {
      Logger.getLogger().error( "Invalid install directory" ); //$NON-NLS-1$
      return Messages.SystemService_EULAContent;
    }
  }

  /**
   * A static field set at class load; the preference key comes from a helper applied to the same
   * literal as the system property, so the two keys need not match.
   */
  private static final String EULA_ACCEPTED_PROPERTY_KEY = ParasoftConstants.localizeCompanyName( "parasoft.eula.accepted" ); //$NON-NLS-1$
}
