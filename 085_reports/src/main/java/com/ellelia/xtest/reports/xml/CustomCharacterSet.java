package com.ellelia.xtest.reports.xml;

import com.icl.saxon.charcode.PluggableCharacterSet;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Map;

/**
 * Custom character set handling plugged into Saxon.
 */

public class CustomCharacterSet implements PluggableCharacterSet {

  /**
   * Stays null when the JVM has no charset by this name; inCharset then accepts every character.
   */
  private CharsetEncoder _enc = null;

  private String _sCharacterSet = null;

  /**
   * Constructor.
   * @param sCharacterSet the character set to handle.
   */
  public CustomCharacterSet( String sCharacterSet ) {
    _sCharacterSet = sCharacterSet;

    Map<String, Charset> charsetList = Charset.availableCharsets();
    Charset charset = charsetList.get( sCharacterSet );

    if( charset != null ) {
      _enc = charset.newEncoder();
    }
  }

  /**
   * Is specified character contained in character set?
   * @param ch the character in question.
   */
  public final boolean inCharset( int ch ) {
    boolean bCanEncode = true;

    // The characters <=127 are ASCII and treated as encodable in custom character sets
    if( ch <= 127 ) {
      bCanEncode = true;

    } else if( _enc != null ) {
      // The cast to char keeps only the low 16 bits, so code points above U+FFFF are tested as a
      // different char.
      bCanEncode = _enc.canEncode( (char) ch );
    }

    return bCanEncode;
  }

  @Override
  public String getEncodingName() {
    return _sCharacterSet;
  }

  /**
   * Registers the custom character sets for use within Saxon, unless the properties are already set.
   */
  public static void initCustomCharacterSets() {
    String sProperty = ShiftJISCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, ShiftJISCharacterSet.class.getName() );
    }

    sProperty = WindowsKoreanCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, WindowsKoreanCharacterSet.class.getName() );
    }

    sProperty = KSKoreanCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, KSKoreanCharacterSet.class.getName() );
    }

    sProperty = ISOChineseCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, ISOChineseCharacterSet.class.getName() );
    }

    sProperty = PRCChineseCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, PRCChineseCharacterSet.class.getName() );
    }

    sProperty = WindowsChineseCharacterSet.ENCODING_PROPERTY;
    if( System.getProperty( sProperty ) == null ) {
      System.setProperty( sProperty, WindowsChineseCharacterSet.class.getName() );
    }
  }

  /**
   * Shift JIS character set.
   */
  public static class ShiftJISCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.Shift_JIS"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public ShiftJISCharacterSet() {
      // The name must match a key of Charset.availableCharsets() exactly, or this set accepts
      // every character.
      super( "Shift_JIS" ); //NON-NLS-1$
    }
  }

  /**
   * Korean character set.
   */
  public static class WindowsKoreanCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.x-windows-949"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public WindowsKoreanCharacterSet() {
      super( "x-windows-949" ); //NON-NLS-1$
    }
  }

  /**
   * Korean character set.
   */
  public static class KSKoreanCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.EUC-KR"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public KSKoreanCharacterSet() {
      super( "EUC-KR" ); //NON-NLS-1$
    }
  }

  /**
   * Chinese character set.
   */
  public static class ISOChineseCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.ISO2022_CN_GB"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public ISOChineseCharacterSet() {
      super( "ISO2022_CN_GB" ); //NON-NLS-1$
    }
  }

  /**
   * Chinese character set.
   */
  public static class PRCChineseCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.GB18030"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public PRCChineseCharacterSet() {
      super( "GB18030" ); //NON-NLS-1$
    }
  }

  /**
   * Chinese character set.
   */
  public static class WindowsChineseCharacterSet extends CustomCharacterSet {

    /**
     * String constant describing the property to define.
     */
    public static final String ENCODING_PROPERTY = "encoding.x-mswin-936"; //NON-NLS-1$

    /**
     * The constructor which handles all of the work for this instance.
     */
    public WindowsChineseCharacterSet() {
      super( "x-mswin-936" ); //NON-NLS-1$
    }
  }

}
