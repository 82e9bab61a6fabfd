package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.ULocale;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.services.RawServiceContext;
import com.ellelia.xtest.common.services.ServiceContextLocalData;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

/**
 * Tool to handle file encoding in various modes like "user", "auto" or "default".
 */
public final class FileEncodingHelper
{
  /**
   * Creates instance of file encoding helper which can be used to obtain encoding for given file.
   * @param context context providing preferences - see:file.encoding.*
   */
  public FileEncodingHelper( IParasoftServiceContext context )
  {
    this( context, true );
  }

  /**
   * Creates instance of file encoding helper which can be used to obtain encoding for given file.
   * @param context context providing preferences - see:file.encoding.*
   * @param bSkipCp1252InJapan if true and an Asian language is selected, windows-1252 is skipped
   */
  public FileEncodingHelper( IParasoftServiceContext context, boolean bSkipCp1252InJapan )
  {
    _context = context;
    _bSkipCp1252InJapan = bSkipCp1252InJapan;
  }

  /**
   * Determines encoding of given file depending on preferences as well as file BOM if it has one.
   * Unknown file encoding mode is treated as {@link EncodingMode#systemDefault}.
   * @param file file to get encoding for
   * @return encoding for given file, unless it cannot be detected in {@link EncodingMode#auto} file encoding mode then it will be
   * default platform encoding which is selected in system properties (see {@link EncodingUtil})
   */
  public String getEncoding( File file )
  {
    // A BOM takes precedence over every mode, including a user-set encoding.
    String sInFileEncoding = guessBOMEncoding( file );
    if( sInFileEncoding != null ) {
      return sInFileEncoding;
    }
    Properties preferences = _context.getPreferences();
    // A missing or unknown mode value becomes systemDefault.
    EncodingMode mode = EncodingMode.encodingValue( preferences.getProperty( "file.encoding.mode" ) ); //$NON-NLS-1$
    switch( mode ) {
      case user:
        return getUserEncoding();
      case auto:
        return guessEncoding( file );
      case systemDefault:
      default:
        return EncodingUtil.getFileEncoding().name();
    }
  }

  /**
   * Determines encoding of given file based on given language.
   * If encoding cannot be determined default encoding will be returned.
   * @param file file to get encoding for
   * @return encoding of given file, returns default if encoding cannot be guessed
   */
  private String guessEncoding( File file )
  {
    int autoLanguageId = getAutoLanguageId();
    // Zero or a negative value, including the -1 for a missing or unparsable preference, skips
    // detection and uses the default.
    if( autoLanguageId <= 0 ) {
      Logger.getLogger().debug( "No auto language available, using default for file " + file );
      return EncodingUtil.getFileEncoding().name();
    }
    String sResult = null;
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream( new FileInputStream( file ) );
      // An IOException while reading is logged inside getCharset and gives null, so it falls back
      // to the default below.
      sResult = EncodingDetector.getCharset( is, autoLanguageId, _bSkipCp1252InJapan );
    }
    catch( FileNotFoundException e ) {
      Logger.getLogger().error( e );
    }
    finally {
      UIO.close( is );
    }
    if( sResult == null ) {
      sResult = EncodingUtil.getFileEncoding().name();
      Logger.getLogger().debug( "Cannot auto detect encoding, using default for file " + file );
    }
    return sResult;
  }

  /**
   * Determines encoding of given file depending on BOM header or null if header is not found.
   * @param file file to get encoding from BOM
   * @return encoding of given file, null if BOM not found
   */
  private static String guessBOMEncoding( File file )
  {
    DataInputStream dis = null;
    try {
      // All four bytes are read first, so a file shorter than 4 bytes hits EOFException and
      // returns null even if it holds a 3-byte UTF-8 BOM.
      int[] bom = new int[4];
      dis = new DataInputStream( new FileInputStream( file ) );
      bom[0] = dis.readUnsignedByte();
      bom[1] = dis.readUnsignedByte();
      bom[2] = dis.readUnsignedByte();
      bom[3] = dis.readUnsignedByte();
      if( bom[0] == 0xef && bom[1] == 0xbb && bom[2] == 0xbf ) {
        return EncodingUtil.getUtf8Encoding().name();
      }
      // Both UTF-16 byte orders and the 00 00 FE FF pattern return plain "UTF-16"; no byte order
      // is stated.
      if( (bom[0] == 0xff && bom[1] == 0xfe) || (bom[0] == 0xfe && bom[1] == 0xff) || (bom[0] == 0x00 && bom[1] == 0x00 && bom[2] == 0xfe && bom[3] == 0xff) ) {
        return "UTF-16"; //$NON-NLS-1$
      }
    }
    catch( IOException e ) {
      Logger.getLogger().warn( "Unable to read BOM header for file " + file, e );
    }
    finally {
      UIO.close( dis );
    }
    return null;
  }

  /**
   * Returns user defined encoding. If user encoding is not specified system default encoding is returned. When user encoding is not defined a warning is written.
   * @return user encoding
   */
  private synchronized String getUserEncoding()
  {
    // The result is cached per instance; preference changes after the first call are not seen.
    if( _sUserEncoding == null ) {
      Properties preferences = _context.getPreferences();
      _sUserEncoding = preferences.getProperty( "file.encoding.name" ); //$NON-NLS-1$
      if( UString.isEmptyTrimmed( _sUserEncoding ) ) {
        _sUserEncoding = EncodingUtil.getFileEncoding().name();
        // The lock on the shared context lets the warning appear once per context, not once per
        // helper.
        synchronized( _context ) {
          if( !ServiceContextLocalData.getBooleanContextData( _context, MISSING_USER_ENCODING_NOTIFIED ) ) {
            ServiceContextLocalData.addContextData( _context, MISSING_USER_ENCODING_NOTIFIED, Boolean.TRUE );
            IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
            String sMsg = NLS.getFormatted( Messages.FileEncodingHelper_MissingUserEncoding, "file.encoding.name" ); //$NON-NLS-1$
            console.writeln( sMsg, MessageSeverity.HIGH );
          }
        }
      }
    }
    return _sUserEncoding;
  }

  /**
   * Returns value of preference "file.encoding.lang" or -1 if preference value could not be obtained/parsed as integer.
   * @return user language id for file encoding detection.
   */
  private synchronized int getAutoLanguageId()
  {
    // Only a successfully parsed id is cached. A missing or bad value stays -1 and is re-read on
    // each call, but the console message is still shown only once per context.
    if( _autoLangId < 0 ) {
      Properties preferences = _context.getPreferences();
      String sId = preferences.getProperty( "file.encoding.lang" ); //$NON-NLS-1$
      if( UString.isEmptyTrimmed( sId ) ) {
        synchronized( _context ) {
          if( !ServiceContextLocalData.getBooleanContextData( _context, MISSING_AUTO_LANGUAGE_ID_NOTIFIED ) ) {
            ServiceContextLocalData.addContextData( _context, MISSING_AUTO_LANGUAGE_ID_NOTIFIED, Boolean.TRUE );
            IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
            String sMsg = NLS.getFormatted( Messages.FileEncodingHelper_MissingAutoLanguage, "file.encoding.lang" ); //$NON-NLS-1$
            console.writeln( sMsg, MessageSeverity.HIGH );
          }
        }
      }
      else {
        try {
          // The value is not range-checked, so 0 or a negative number later just disables
          // detection.
          _autoLangId = Integer.parseInt( sId );
        }
        catch( NumberFormatException nfe ) {
          synchronized( _context ) {
            if( !ServiceContextLocalData.getBooleanContextData( _context, WRONG_AUTO_LANGUAGE_ID_NOTIFIED ) ) {
              ServiceContextLocalData.addContextData( _context, WRONG_AUTO_LANGUAGE_ID_NOTIFIED, Boolean.TRUE );
              IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
              String sMsg = NLS.getFormatted( Messages.FileEncodingHelper_WrongAutoLanguage, "file.encoding.lang" ); //$NON-NLS-1$
              console.writeln( sMsg, MessageSeverity.HIGH );
            }
          }
        }
      }
    }
    return _autoLangId;
  }

  private String _sUserEncoding = null;
  private int _autoLangId = -1;
  private final IParasoftServiceContext _context;
  private final boolean _bSkipCp1252InJapan;

  /**
   * Name of mode when user-specified encoding is used
   */
  private final static String MODE_VALUE_USER = "user"; //$NON-NLS-1$
  /**
   * Name of mode when encoding for given file is guessed based on loading buffered file.
   */
  public static final String MODE_VALUE_AUTO = "auto"; //$NON-NLS-1$
  /**
   * Name of mode when default encoding is used.
   */
  private final static String MODE_VALUE_DEFAULT = "default"; //$NON-NLS-1$
  private final static String MISSING_USER_ENCODING_NOTIFIED = FileEncodingHelper.class.getName() + ".notified.missingUserEncoding";
  private final static String MISSING_AUTO_LANGUAGE_ID_NOTIFIED = FileEncodingHelper.class.getName() + ".notified.missingAutoLang";
  private final static String WRONG_AUTO_LANGUAGE_ID_NOTIFIED = FileEncodingHelper.class.getName() + ".notified.wrongAutoLang";

  /**
   * Determines encoding of given file when encoding mode is {@link #MODE_VALUE_AUTO}.
   * @param file file to detect encoding from
   * @return encoding that may be used to read the file, default encoding if it cannot be detected
   */
  public static String determineCharset( File file )
  {
    RawServiceContext rawServiceContext = new RawServiceContext();
    rawServiceContext.getPreferences().setProperty( "file.encoding.mode", MODE_VALUE_AUTO ); //$NON-NLS-1$
    // An unsupported locale gives "0", which makes getEncoding fall back to the default encoding
    // after the BOM check.
    rawServiceContext.getPreferences().setProperty( "file.encoding.lang", String.valueOf( guessDetectorLanguage() ) ); //$NON-NLS-1$

    // Skipping is off here, so windows-1252 can be returned even for Asian languages.
    FileEncodingHelper helper = new FileEncodingHelper( rawServiceContext, false );
    return helper.getEncoding( file );
  }

  /**
   * Guesses detector language id from current locale.
   * @return detector language id, 0 if locale is not Japanese, Chinese or Korean
   */
  public static int guessDetectorLanguage()
  {
    Locale locale = ULocale.getLocale();
    if( locale.getLanguage().equals( Locale.JAPAN.getLanguage() ) ) {
      return EncodingDetector.DetectorLang.Japanese.getCode();
    }
    else if( locale.getLanguage().equals( Locale.CHINA.getLanguage() ) ) {
      return EncodingDetector.DetectorLang.Chinese.getCode();
    }
    else if( locale.getLanguage().equals( Locale.KOREA.getLanguage() ) ) {
      return EncodingDetector.DetectorLang.Korean.getCode();
    }
    return 0;
  }

  /**
   * Mode in which encoding is obtained.
   */
  private enum EncodingMode {
    /**
     * Constant defining user encoding selection mode, with {@value FileEncodingHelper#MODE_VALUE_USER} value.
     */
    user,
        /**
         * Constant defining auto detection mode, with {@value FileEncodingHelper#MODE_VALUE_AUTO} value.
         */
        auto,
        /**
         * Constant defining default encoding mode, with {@value FileEncodingHelper#MODE_VALUE_DEFAULT} value.
         */
        systemDefault;
    /**
     * Returns encoding mode for given value of file.encoding.mode property.
     * @param sVal file.encoding.mode value
     * @return encoding mode for file.encoding.mode property value
     */
    public static EncodingMode encodingValue( String sVal )
    {
      // Matching ignores case; "default" maps to systemDefault, and so does every unrecognized
      // value.
      if( MODE_VALUE_USER.equalsIgnoreCase( sVal ) ) {
        return user;
      }
      else if( MODE_VALUE_AUTO.equalsIgnoreCase( sVal ) ) {
        return auto;
      }
      else if( MODE_VALUE_DEFAULT.equalsIgnoreCase( sVal ) ) {
        return systemDefault;
      }
      return systemDefault;
    }
  }

}
