package com.ellelia.xtest.common.encoding;

import com.ellelia.xtest.common.UArrays;
import com.ellelia.xtest.common.UIO;
import com.ellelia.xtest.common.text.UString;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.mozilla.intl.chardet.nsDetector;
import org.mozilla.intl.chardet.nsICharsetDetectionObserver;

/**
 * Utility for detecting character encoding.
 */
public final class EncodingDetector
{

  /**
   * Constructor is private, so class cannot be instantiated.
   */
  private EncodingDetector()
  {
  }

  /**
   * Detects encoding based on a buffer of data. Returned encoding is based on nsICharsetDetectionObserver#Notify() method invocation or from list of probable
   * encodings determined from the data.
   * <p>
   * If no exact or probable charset is detected, "ASCII" is returned when data contains just ASCII characters, otherwise null.
   * @param abBuff buffer to detect encoding
   * @param nsDetectorLang language to detect encoding from, like {@link org.mozilla.intl.chardet.nsDetector.ALL} or
   * {@link org.mozilla.intl.chardet.nsDetector.JAPANESE}
   * @return supposed charset of the buffer
   */
  public static String getCharset( byte[] abBuff, int nsDetectorLang )
  {
    return getCharset( abBuff, nsDetectorLang, true );
  }

  /**
   * Detects encoding based on a buffer of data. Returned encoding is based on nsICharsetDetectionObserver#Notify() method invocation or from list of probable
   * encodings determined from the data.
   * <p>
   * If no exact or probable charset is detected, "ASCII" is returned when data contains just ASCII characters, otherwise null.
   * @param abBuff buffer to detect encoding
   * @param nsDetectorLang language to detect encoding from, like {@link org.mozilla.intl.chardet.nsDetector.ALL} or
   * {@link org.mozilla.intl.chardet.nsDetector.JAPANESE}
   * @param bSkipCp1252InJapan if true and an Asian language is selected, windows-1252 is skipped
   * @return supposed charset of the buffer
   */
  public static String getCharset( byte[] abBuff, int nsDetectorLang, boolean bSkipCp1252InJapan )
  {
    // The stream is closed here on every path, including when detection returns early or throws.
    BufferedInputStream is = null;
    try {
      is = new BufferedInputStream( new ByteArrayInputStream( abBuff ) );
      return getCharset( is, nsDetectorLang, bSkipCp1252InJapan );
    }
    finally {
      UIO.close( is );
    }
  }

  /**
   * Checks whether current system is using multibyte character set.
   * @return true if current system is using multibyte character set, otherwise false
   */
  public static boolean isMultibyteSystemCharcterSet()
  {
    return _MULTIBUTE_SYSTEM_CHARACTER_SET;
  }

  /**
   * Checks whether charset is multibyte one.
   * @param sCharset - charset to check
   * @return true if charset is multibyte one, otherwise false
   */
  public static boolean isMultiByteCharacterSet( String sCharset )
  {
    // Throws on null. Only the ISO-8859, windows-125x and cp125x families count as single-byte;
    // every other name, including "ASCII", counts as multibyte.
    String sCharsetLower = sCharset.toLowerCase();
    return !sCharsetLower.startsWith( "iso-8859" ) && //$NON-NLS-1$
        !sCharsetLower.startsWith( "windows-125" ) && //$NON-NLS-1$
        !sCharsetLower.startsWith( "cp125" ); //$NON-NLS-1$
  }

  /**
   * Detects encoding of data read from given stream.
   * @param input stream to read data from
   * @param nsDetectorLang language to detect encoding from
   * @param bSkipCp1252InJapan if true and an Asian language is selected, windows-1252 is skipped
   * @return supposed charset of the data or null if it cannot be detected
   */
  public static String getCharset( BufferedInputStream input, int nsDetectorLang, boolean bSkipCp1252InJapan )
  {
    // A fresh detector and receiver are made per call, so concurrent callers share no detection
    // state.
    nsDetector detector = new nsDetector( nsDetectorLang );
    ExactCharsetReceiver exactChartsetReceiver = new ExactCharsetReceiver();
    detector.Init( exactChartsetReceiver );
    byte[] abBuffer = new byte[1024];
    int lastRead = 0;
    boolean bFound = false;
    boolean bIsAscii = true;
    try {
      // Reading continues to end of stream even after a match, because the ASCII check needs every
      // byte to stay true.
      while( (lastRead = input.read( abBuffer, 0, abBuffer.length )) != -1 ) {
        // Once a non-ASCII chunk is seen, later chunks are never rechecked; the flag only goes
        // from true to false.
        if( bIsAscii ) {
          bIsAscii = detector.isAscii( abBuffer, lastRead );
        }
        // DoIt is fed only after data stops being pure ASCII and stops once it reports a match;
        // chunks before the first non-ASCII one are never passed to it.
        if( !bIsAscii && !bFound ) {
          bFound = detector.DoIt( abBuffer, lastRead, false );
        }
      }
    }
    catch( IOException e ) {
      Logger.getLogger().error( "Failed to detect charset", e ); //$NON-NLS-1$
      return null;
    }
    // DataEnd lets the detector settle and may fire Notify, so the exact charset is read only
    // after this call.
    detector.DataEnd();

    // Pure ASCII wins over anything the detector reported; an empty stream also returns "ASCII"
    // because the flag starts true.
    if( bIsAscii ) {
      Logger.getLogger().debug( "ASCII detected" ); //$NON-NLS-1$
      return ASCII;
    }
    // With skipping on, a windows-1252 exact result under an Asian language is dropped so the
    // probable list is consulted instead.
    if( bSkipCp1252InJapan && CHARSET_WINDOWS_1252.equals( exactChartsetReceiver._sExactCharset ) && isAsianLang( nsDetectorLang ) ) {
      exactChartsetReceiver._sExactCharset = null;
    }
    if( exactChartsetReceiver._sExactCharset != null ) {
      Logger.getLogger().debug( "Exact charset: " + exactChartsetReceiver._sExactCharset ); //$NON-NLS-1$
      return exactChartsetReceiver._sExactCharset;
    }
    String[] asCharSets = detector.getProbableCharsets();
    // A leading "nomatch" entry means the detector found nothing, so the whole list is ignored.
    if( UArrays.isEmpty( asCharSets ) || NS_ERROR_NOMATCH.equals( asCharSets[0] ) ) {
      Logger.getLogger().warn( "No charset was detected" ); //$NON-NLS-1$
      return null;
    }
    // The first probable charset that survives the windows-1252 filter is taken; if every entry is
    // filtered out, null is returned.
    for( String asCharSet : asCharSets ) {
      if( !bSkipCp1252InJapan || !isAsianLang( nsDetectorLang ) || !CHARSET_WINDOWS_1252.equals( asCharSet ) ) {
        Logger.getLogger().debug( "Select charset: " + asCharSet ); //$NON-NLS-1$
        return asCharSet;
      }
    }
    return null;
  }

  /**
   * True only for codes listed in DetectorLang (1 to 5); any other code, such as 0, counts as
   * non-Asian.
   */
  private static boolean isAsianLang( int nsDetectorLang )
  {
    for( DetectorLang lang : DetectorLang.values() ) {
      if( lang.getCode() == nsDetectorLang ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps the last charset passed to Notify; a later call overwrites an earlier one.
   */
  private static final class ExactCharsetReceiver implements nsICharsetDetectionObserver
  {
    private String _sExactCharset = null;

    public void Notify( String charset )
    {
      _sExactCharset = charset;
    }
  }

  /**
   * Gets windows code page for given encoding.
   * @param sCharset charset to get windows CP for
   * @return windows CP for given encoding or -1 if windows CP cannot be found for given encoding
   */
  public static int getWindowsCodepage( String sCharset )
  {
    // Null is turned into an empty string, which finds no entry and gives -1.
    sCharset = UString.getNotNull( sCharset );
    // Keys are upper-case, so the lookup ignores case; for example, "utf-8" gives 65001 and
    // "Shift_JIS" gives 932.
    Integer value = ENCNAME_TO_WINDOWS_CP.get( sCharset.toUpperCase() );
    if( value == null ) {
      Logger.getLogger().warn( "Codepage for charset not found: " + sCharset ); //$NON-NLS-1$
      return -1;
    }
    return value.intValue();
  }

  /**
   * {@value}. Charset meaning that input data was recognized as WINDOWS-1252 (MS Windows Latin-1).
   */
  public static final String CHARSET_WINDOWS_1252 = "windows-1252"; //$NON-NLS-1$

  /**
   * {@value}. Charset meaning that input data was recognized as ASCII.
   */
  public static final String ASCII = "ASCII"; //$NON-NLS-1$

  private final static Map<String, Integer> ENCNAME_TO_WINDOWS_CP = new HashMap<String, Integer>();
  static {
    ENCNAME_TO_WINDOWS_CP.put( "UTF-8", new Integer( 65001 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "UTF-16LE", new Integer( 1200 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "UTF-16BE", new Integer( 1201 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "SHIFT_JIS", new Integer( 932 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "ISO-2022-KR", new Integer( 50225 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "ISO-2022-CN", new Integer( 50227 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "GB2312", new Integer( 936 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "HZ-GB-2312", new Integer( 52936 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "GB18030", new Integer( 54936 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "X-EUC-TW", new Integer( 51936 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "EUC-KR", new Integer( 51949 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "EUC-JP", new Integer( 51932 ) ); //$NON-NLS-1$
    ENCNAME_TO_WINDOWS_CP.put( "BIG5", new Integer( 950 ) ); //$NON-NLS-1$
  }

  private static boolean isMultibyteSystemCharcterSetInit()
  {
    // NATIVE ENCODING
    String sDefaultEncoding = new OutputStreamWriter( new ByteArrayOutputStream(), EncodingUtil.getNativeEncoding() ).getEncoding();
    if( sDefaultEncoding == null ) {
      Logger.getLogger().debug( "Failed to get default system encoding." ); //$NON-NLS-1$
      return false;
    }
    return isMultiByteCharacterSet( sDefaultEncoding );
  }

  /**
   * Computed once at class load; later changes to EncodingUtil's native charset are not reflected.
   */
  private static final boolean _MULTIBUTE_SYSTEM_CHARACTER_SET = isMultibyteSystemCharcterSetInit();
  private static final String NS_ERROR_NOMATCH = "nomatch"; //$NON-NLS-1$

  /**
   * Lang IDs supported by {@link EncodingDetector} with identification numbers.
   */
  public enum DetectorLang {
    /**
     * Code: 1. Id for Japanese language detection.
     */
    Japanese( 1 ),
    /**
     * Code: 2. Id for Chinese language detection.
     */
    Chinese( 2 ),
    /**
     * Code: 4. Id for Traditional Chinese language detection.
     */
    TraditionalChinese( 4 ),
    /**
     * Code: 3. Id for Simplified Chinese language detection.
     */
    SimplifiedChinese( 3 ),
    /**
     * Code: 5. Id for Korean language detection.
     */
    Korean( 5 );
    private final int _code;

    private DetectorLang( int code )
    {
      _code = code;
    }

    /**
     * Returns ID of language supported by Detector.
     * @return ID of language supported by Detector.
     */
    public int getCode()
    {
      return _code;
    }
  }
}
