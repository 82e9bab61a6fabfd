/*
 * Holds the file encoding chosen in the preferences and the analyzer options derived from it. Both
 * are computed together by initializeFileEncoding and read afterwards through getFileEncoding and
 * configureFileEncodingOptions. The encoding comes from cpptest.file.encoding, or from
 * file.encoding.name when file.encoding.mode is user. Until initialization runs, the getter
 * returns null and no options are added.
 */
package com.ellelia.xtest.cpp.util;

import com.ellelia.xtest.cpp.util.string.UString;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileEncodingUtil {

  private static String _FILE_ENCODING = null;
  private static List<String> _ADVANCED_OPTIONS = null;

  private static final String MODE_VALUE_USER = "user";

  private static final String _FILE_ENCODING_AUTOCONFIG_DISABLED_PROPERTY = "cpptest.file.encoding.autoconfig.disabled";

  private FileEncodingUtil() {
    // no instances for this class
  }

  public static synchronized void initializeFileEncoding( Properties preferences ) {
    // Order matters: getFileEncodingOptions reads _FILE_ENCODING through getFileEncoding, so the
    // encoding must be stored first.
    _FILE_ENCODING = getEncoding( preferences );
    _ADVANCED_OPTIONS = getFileEncodingOptions( preferences );
  }

  public static String getFileEncoding() {
    return _FILE_ENCODING;
  }

  public static void configureFileEncodingOptions( List<String> configEntries ) {
    // The options are null before initialization or when autoconfiguration is disabled, and then
    // the caller's list is left untouched.
    if( _ADVANCED_OPTIONS == null ) {
      return;
    }
    configEntries.addAll( _ADVANCED_OPTIONS );
  }

  private static List<String> getFileEncodingOptions( Properties preferences ) {
    if( "true".equalsIgnoreCase( preferences.getProperty( _FILE_ENCODING_AUTOCONFIG_DISABLED_PROPERTY ) ) ) {
      Logger.getLogger().debug( "File encoding autoconfiguration disabled." );
      return null;
    }

    List<String> configEntries = new ArrayList<String>();
    //get parent encoding and check if unicode is enabled
    String sFileEncoding = getFileEncoding();
    // With no configured encoding, the JVM default charset name is used only for the multibyte
    // check below, and no unicode kind option is added.
    if( sFileEncoding == null ) {
      sFileEncoding = Charset.defaultCharset().name().toLowerCase();
    } else {
      //check unicode
      String sUnicodeKind = null;
      if( "utf-8".equalsIgnoreCase( sFileEncoding ) ) {
        sUnicodeKind = "1";
      } else if( "utf-16be".equalsIgnoreCase( sFileEncoding ) ) {
        sUnicodeKind = "3";
      } else if( "utf-16le".equalsIgnoreCase( sFileEncoding ) ) {
        sUnicodeKind = "2";
      }

      if( sUnicodeKind != null ) {
        Logger.getLogger().debug( "Edg default unicode kind set to " + sUnicodeKind + " based on encoding " + sFileEncoding );
        configEntries.add( IStaticAnalyzerConsts.OPT_EDG_DEFAULT_UNICODE_KIND.getPsrcFormat( //
            new String[] { sUnicodeKind } ) );
      }
    }

    //if mbcs support is enabled
    String sLowerEncoding = sFileEncoding.toLowerCase();
    // Single-byte families are matched by prefix: windows-1252 or cp1250 matches and adds nothing,
    // while shift_jis or utf-8 falls through and enables multibyte characters.
    if( sLowerEncoding.startsWith( "iso-8859" ) //
        || sLowerEncoding.startsWith( "windows-125" )//
        || sLowerEncoding.startsWith( "cp125" ) ) {
      //do nothing
    } else {
      Logger.getLogger().debug( "Edg MBCS support enabled." );
      configEntries.add( IStaticAnalyzerConsts.OPT_EDG_MULTIBYTE_CHARS_IN_SOURCE_ENABLED.getPsrcFormat( true ) );
    }

    return configEntries;
  }

  private static String getEncoding( Properties preferences ) {
    String sCpptestFileEncoding = preferences.getProperty( "cpptest.file.encoding" );

    if( UString.isEmptyStringTrimmed( sCpptestFileEncoding ) ) {
      return getXtestEncoding( preferences );
    }
    return sCpptestFileEncoding;
  }

  private static String getXtestEncoding( Properties preferences ) {
    if( !MODE_VALUE_USER.equals( preferences.getProperty( "file.encoding.mode" ) ) ) {
      return null;
    }
    return preferences.getProperty( "file.encoding.name" );
  }
}
