package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.common.ULocale;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Centralized configuration of encoding used for operations on text data in Java VM. All code during performing operations on text data
 * should use encoding returned by methods of this class. This encoding is determined based on value of following system properties: <br>
 * For {@link #getNativeEncoding()}: <br>
 * "native.encoding" if property is defined, otherwise default charset used by VM. <br>
 * For {@link #getFileEncoding()}: <br>
 * 1. take setting of "native.encoding" and use it as "file.encoding" property value if following conditions are met: <br>
 *    a. "native.encoding" is not equal to "file.encoding" <br>
 *    b. "file.encoding" is UTF-8 <br>
 *    c. used default charset from VM is UTF-8 <br>
 *    d. "native.encoding" is defined <br>
 * 2. use "file.encoding", if it is not defined use default charset. <br>
 * For {@link #getEncodingForReports()}: <br>
 * "Shift_JIS" for Japanese locales, "UTF-8" for all other locales.
 */
public final class EncodingUtil
{
  /**
   * Name of system property defining name of native encoding.
   */
  public static final String NATIVE_ENCODING_PROP_NAME = "native.encoding"; //$NON-NLS-1$ 

  /**
   * Name of system property defining name of file encoding.
   */
  public static final String FILE_ENCODING_PROP_NAME = "file.encoding"; //$NON-NLS-1$

  /**
   * Name of Shift_JIS encoding.
   */
  public static final String SHIFT_JIS = "Shift_JIS";

  private EncodingUtil()
  {
    // this class should not be instantiable
  }

  /**
   * Returns charset for native encoding considering value of system property "native.encoding" or default Java VM charset if that property is not defined.
   * @return charset for native encoding
   */
  public static Charset getNativeEncoding()
  {
    return _NATIVE_CHARSET;
  }

  /**
   * Returns charset for file encoding or default Java VM charset if "file.encoding" system property is not defined.
   * @return charset for file encoding
   */
  public static Charset getFileEncoding()
  {
    return _FILE_ENCODING;
  }

  /**
   * Returns encoding to be used when generating reports.
   * @return encoding to be used when generating reports
   */
  public static String getEncodingForReports()
  {
    // The report encoding follows the locale only and ignores the configured file encoding.
    return ULocale.isJapanese()
      ? SHIFT_JIS
      : "UTF-8";
  }

  /**
   * Returns {@code "UTF-8"} encoding.
   * 
   * @return Returns {@code "UTF-8"} encoding.
   */
  public static Charset getUtf8Encoding()
  {
    return StandardCharsets.UTF_8;
  }

  /**
   * Configures native and file encodings from given system property values.
   * @param sysNativeEncoding value of "native.encoding" property, may be null
   * @param sysFileEncoding value of "file.encoding" property, may be null
   */
  public static void setEncodingsFromProperties( String sysNativeEncoding, String sysFileEncoding )
  {
    // Invalid or null property values fall back to this VM default charset, so both fields are
    // never null after this method runs.
    Charset defCharset = Charset.defaultCharset();
    Logger.getLogger().info( "Encoding and charset detected:" ); //$NON-NLS-1$
    Logger.getLogger().info( "- default charset: " + defCharset ); //$NON-NLS-1$
    Logger.getLogger().info( "- native encoding: " + sysNativeEncoding ); //$NON-NLS-1$ 
    Logger.getLogger().info( "- file encoding: " + sysFileEncoding ); //$NON-NLS-1$

    // The field is still null when the static block first calls this method. On a later call, a
    // failed lookup keeps the previous native charset instead of falling back to the default.
    if( sysNativeEncoding != null ) {
      try {
        _NATIVE_CHARSET = Charset.forName( sysNativeEncoding );
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( "Failed to convert native encoding alias to charset.", thr ); //$NON-NLS-1$
      }
    }
    if( _NATIVE_CHARSET == null ) {
      _NATIVE_CHARSET = defCharset;
    }

    String UTF_8 = "UTF-8"; //$NON-NLS-1$
    String fileEncoding = null;
    // The native encoding is used for files only when the properties say UTF-8, the VM default
    // really is UTF-8, and the native encoding differs. Example: native "MS932", file "UTF-8",
    // default UTF-8 gives MS932.
    if( sysNativeEncoding != null && !sysNativeEncoding.equals( sysFileEncoding ) && UTF_8.equals( sysFileEncoding ) && UTF_8.equals( defCharset.name() ) ) {
      fileEncoding = sysNativeEncoding;
    }
    else {
      fileEncoding = sysFileEncoding;
    }

    try {
      // A null name makes forName throw, and the error is caught and logged, so an undefined
      // property ends on the default charset. On a later call, a failure keeps the previous
      // charset.
      _FILE_ENCODING = Charset.forName( fileEncoding );
    }
    catch( Throwable thr ) {
      Logger.getLogger().error( "Failed to convert file encoding alias to charset.", thr ); //$NON-NLS-1$
    }
    if( _FILE_ENCODING == null ) {
      _FILE_ENCODING = defCharset;
    }
    Logger.getLogger().info( "Configured to use: " ); //$NON-NLS-1$
    Logger.getLogger().info( "- native encoding: " + _NATIVE_CHARSET ); //$NON-NLS-1$
    Logger.getLogger().info( "- file encoding: " + _FILE_ENCODING ); //$NON-NLS-1$
  }

  /**
   * These initializers must stay above the static block, or they would reset the values it sets
   * back to null.
   */
  private static Charset _NATIVE_CHARSET = null;
  private static Charset _FILE_ENCODING = null;

  static {
    // Runs at class load with the real system properties; later calls can reconfigure both
    // charsets.
    setEncodingsFromProperties( System.getProperty( NATIVE_ENCODING_PROP_NAME ), System.getProperty( FILE_ENCODING_PROP_NAME ) );
  }

}
