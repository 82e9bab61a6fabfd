package com.ellelia.xtest.common.preferences;

import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helpers for copying, patching and migrating preference stores and for packing string
 * lists and properties into single preference strings.
 */
public final class PreferenceUtil
{
  private PreferenceUtil()
  {
    super();
  }

  /**
   * Unconditionally copies the specified <code>IParasoftPreferenceStore</code>
   * to the new <code>PPreferenceStore</code> instance.
   * 
   * @param source preference store to be copied
   * @return new <code>IParasoftPreferenceStore</code> instance that has the same
   *         content as the preference store passed in
   */
  public static IParasoftPreferenceStore copy( IParasoftPreferenceStore source )
  {
    PPreferenceStore result = PPreferenceStore.getCleanInstance();
    copy( source, result );

    return result;
  }

  /**
   * Unconditionally copies the specified <code>IParasoftPreferenceStore</code> to the
   * new <code>IParasoftPreferenceStore</code>.
   * 
   * @param source preference store to be copied
   * @param target preference store to copy to
   */
  public static void copy( IParasoftPreferenceStore source,
                           IParasoftPreferenceStore target )
  {
    // copy defaults
    String[] aDefaultPreferences = source.defaultPreferenceNames();
    // Defaults go first so that the values copied next are compared against the source's defaults
    // rather than the target's.
    for( String aDefaultPreference : aDefaultPreferences ) {
      String sDefaultValue;
      sDefaultValue = source.getDefaultString( aDefaultPreference );
      target.setDefault( aDefaultPreference, sDefaultValue );
    }

    //copy preference values
    patchWithPreferenceStore( target, source );
  }

  /**
   * Copies only changed preferences from the source preference store to patched
   * preference store.
   * 
   * @param patched  preference store to receive updates
   * @param source   preference store to source updates from
   */
  public static void patchWithPreferenceStore( IParasoftPreferenceStore patched,
                                              IParasoftPreferenceStore source )
  {
    // copy the patched external preferences
    String[] aPreferences = source.preferenceNames();
    // Copies every name the source reports as set, whether or not it differs from the target, so
    // existing target values under those names are overwritten.
    for( String aPreference : aPreferences ) {
      String sValue = source.getString( aPreference );
      patched.setValue( aPreference, sValue );
    }
  }

  /**
   * Copies only changed preferences from the source preference store to patched
   * preference store using a map of mapping.
   * 
   * @param patched  <code>IParasoftPreferenceStore</code> instance to receive updates
   * @param source   <code>IParasoftPreferenceStore</code> instance to source updates
   *                 from
   * @param sourceMappings maps of preferences to be patched. Keys are keys in
   *        <code>source</code> store, mapped values are corresponding keys in
   *        <code>patched</code> store
   */
  public static void patchWithPreferenceStore( IParasoftPreferenceStore patched,
                                              IParasoftPreferenceStore source,
                                              Map<String, String> sourceMappings )
  {
    Iterator<Map.Entry<String, String>> iterator = sourceMappings.entrySet().iterator();
    while( iterator.hasNext() ) {
      Map.Entry<String, String> entry = iterator.next();
      String sSourceKey = entry.getKey();
      // Keys missing from the source or still at their default are skipped, so an unchanged source
      // never resets a customised value in the patched store.
      if( source.contains( sSourceKey ) && !source.isDefault( sSourceKey ) ) {
        // The value is read under the source key but written under the mapped key; two source keys
        // mapped to one target key leave whichever the map iterates last.
        patched.setValue( entry.getValue(), source.getString( sSourceKey ) );
      }
    }
  }

  /**
   * Encodes this <code>str</code>. Uses UTF-8 encoding as default encoding. If UTF_8 is 
   * not supported - fallback to system default. 
   * @param str String to encode
   * @return encoded String
   */
  public static String encode( String str )
  {
    // A null input gives null instead of an exception, and decode matches this, so a null round
    // trip stays null.
    if( str != null ) {
      try {
        // URL encoding turns the list separator ';' into "%3B", so an encoded item can never split
        // a list on reading.
        return URLEncoder.encode( str, "UTF-8" );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().warn( "Failed to encode string using UTF-8 encoding.", uee );
        // Fallback to the deprecated platform-default encoder, so the result may not decode with
        // UTF-8 on another platform.
        return URLEncoder.encode( str );
      }
    }
    else {
      return null;
    }
  }

  /**
   * Decodes this string. Uses UTF-8 encoding as default encoding. If UTF_8 is 
   * not supported - fallback to system default. 
   * @param str Encoded String
   * @return decoded String
   */
  public static String decode( String str )
  {
    if( str != null ) {
      try {
        return URLDecoder.decode( str, "UTF-8" );
      }
      catch( UnsupportedEncodingException uee ) {
        Logger.getLogger().warn( "Failed to decode string using UTF-8 encoding.",
                                 uee );
        return URLDecoder.decode( str );
      }
    }
    else {
      return null;
    }
  }

  /**
   * Decode an encoded string that was read from an external source. If the given encoding
   * is empty or not supported, decoding will not be performed and the original string is
   * returned. If the encoding is not supported a warning is logged.
   * 
   * @param input The encoded input string.
   * @param encoding The encoding to use; if empty, the input is returned unchanged.
   * @return the decoded string, or the original string if decoding was not performed.
   */
  public static String canonicalize( String input, String encoding )
  {
    try {
      // an empty encoding leaves the input as it is
      return !UString.isNonEmpty( encoding ) ? input : URLDecoder.decode( input, encoding );
    }
    catch( java.io.UnsupportedEncodingException e ) {
      Logger.getLogger().warn( "Cannot canonicalize input", e );
    }
    return input;
  }

  /**
   * Validate the preference string.
   * 
   * @param sValue
   * @return true if string is not empty after trimming.
   */
  public static boolean validate( String sValue )
  {
    return UString.isNonEmptyTrimmed( sValue );
  }

  /**
   * Gets a StringList from the store always using the default DEFAULT_LIST_SEPARATOR.
   * 
   * @param store
   *        the <code>IParasoftPreferenceStore</code>
   * @param pref
   *        the <code>String</code> identifier of the StringList preference.
   */
  public static String[] getStringList( IParasoftPreferenceStore store, String pref )
  {
    return prefStringToArray( store.getString( pref ) );
  }

  /**
   * Gets a StringList from the store always using the specific separator.
   * 
   * @param store
   *        the <code>IParasoftPreferenceStore</code>
   * @param pref
   *        the <code>String</code> identifier of the StringList preference.
   */
  public static String[] getStringList( IParasoftPreferenceStore store, String pref,
                                        char sep )
  {
    return prefStringToArray( store.getString( pref ), sep );
  }

  /**
   * Gets a StringList that was separated by the default separator:
   * 
   * <pre>
   *   arrayToPrefString( sValues, DEFAULT_LIST_SEPARATOR, true );
   * </pre>
   * 
   * from a String.
   */
  public static String[] prefStringToArray( String pref )
  {
    return prefStringToArray( pref, DEFAULT_LIST_SEPARATOR, true );
  }

  /**
   * Gets a StringList that was separated by the specific separator from a String.
   * 
   * @param pref
   *        the <code>String</code> encoded string with strings separated by sep.
   * @param sep
   *        the <code>char</code> separator to use.
   */
  public static String[] prefStringToArray( String pref, char sep )
  {
    return prefStringToArray( pref, String.valueOf( sep ) );
  }

  /**
   * Gets a StringList that was separated by the specific separator from a String.
   * 
   * @param pref
   *        the <code>String</code> encoded string with strings separated by sep.
   * @param sep
   *        the <code>String</code> separator to use.
   */
  public static String[] prefStringToArray( String pref, String sep )
  {
    return prefStringToArray( pref, sep, true );
  }

  /**
   * Gets a StringList that was separated by the specific separator from a String and can
   * decode each String entry.
   * 
   * @param pref
   *        the <code>String</code> encoded string with strings separated by sep.
   * @param sep
   *        the <code>char</code> separator to use.
   * @param bDecode
   *        the <code>boolean</code> determines if the String should be decoded.
   */
  public static String[] prefStringToArray( String pref, char sep, boolean bDecode )
  {
    return prefStringToArray( pref, String.valueOf( sep ), bDecode );
  }

  /**
   * Gets a StringList that was separated by the specific separator from a String and can
   * decode each String entry.
   * 
   * @param pref
   *        the <code>String</code> encoded string with strings separated by sep.
   * @param sep
   *        the <code>String</code> separator to use.
   * @param bDecode
   *        the <code>boolean</code> determines if the String should be decoded.
   */
  public static String[] prefStringToArray( String pref, String sep, boolean bDecode )
  {
    // Both null and "" give a shared empty array, so callers never get null back.
    if( null == pref || "".equals( pref ) ) {
      return EMPTY_STRING_ARRAY;
    }
    else {
      List list = separate( pref, sep );
      // Only a null delimiter makes separate return null here, because pref is already known to be
      // non-null.
      if( list == null ) {
        return EMPTY_STRING_ARRAY;
      }
      int size = list.size();
      if( bDecode ) {
        String[] result = new String[ size ];
        for( int index = 0; index < size; index++ ) {
          // Each token is URL-decoded, so a '+' inside a token comes back as a space.
          result[ index ] = decode( (String)list.get( index ) );
        }
        return result;
      }
      else {
        // Without decoding the tokens keep their encoded form, such as "a%3Bb".
        return (String[])list.toArray( new String[ list.size() ] );
      }
    }
  }

  /**
   * @param sSource
   *        original string
   * @param delimiter
   *        the string used for separation
   * @return list of tokens separated by the delimiter, or <code>null</code> if
   *         either argument is <code>null</code>.
   */
  public static List separate( String sSource, String delimiter )
  {
    if( sSource == null || delimiter == null ) {
      return null;
    }
    String secondPart = sSource;
    int index = 0;
    String firstPart;
    List result = new ArrayList();

    // Only one leading delimiter is dropped: ";a;b" gives [a, b], while ";;a" gives ["", a].
    if( secondPart.indexOf( delimiter ) == 0 ) {
      secondPart = secondPart.substring( delimiter.length() );
    }

    // A trailing delimiter adds no empty token ("a;b;" gives [a, b]), but inner empty tokens stay
    // ("a;;b" gives [a, "", b]). An empty delimiter would match at index 0 every time and never
    // end the loop.
    while( secondPart.length() > 0 ) {

      index = secondPart.indexOf( delimiter );
      if( index == -1 ) {
        result.add( secondPart );
        break;
      }
      else {
        firstPart = secondPart.substring( 0, index );
        secondPart = secondPart.substring( index + delimiter.length() );
        result.add( firstPart );
      }
    }
    return result;
  }

  /**
   * Sets a StringList to the store always using the default DEFAULT_LIST_SEPARATOR.
   * 
   * @param store
   *        the <code>IParasoftPreferenceStore</code>
   * @param name
   *        the <code>String</code> identifier of the StringList preference.
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   */
  public static void setValue( IParasoftPreferenceStore store, String name, String[] items )
  {
    store.setValue( name, arrayToPrefString( items ) );
  }

  /**
   * Sets a StringList to the store always using the specific separator.
   * 
   * @param store
   *        the <code>IParasoftPreferenceStore</code>
   * @param name
   *        the <code>String</code> identifier of the StringList preference.
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   * @param sep
   *        the <code>char</code> separator to use.
   */
  public static void setValue( IParasoftPreferenceStore store, String name, String[] items, char sep )
  {
    store.setValue( name, arrayToPrefString( items, sep ) );
  }

  /**
   * Converts a StringList to a string separated by the default separator:
   * 
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   */
  public static String arrayToPrefString( String[] items )
  {
    return arrayToPrefString( items, DEFAULT_LIST_SEPARATOR, true );
  }

  /**
   * Converts a StringList to a string separated by the specific separator:
   * 
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   * @param sep
   *        the <code>char</code> separator to use.
   */
  public static String arrayToPrefString( String[] items, char sep )
  {
    return arrayToPrefString( items, String.valueOf( sep ) );
  }

  /**
   * Converts a StringList to a string separated by the specific separator:
   * 
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   * @param sep
   *        the <code>String</code> separator to use.
   */
  public static String arrayToPrefString( String[] items, String sep )
  {
    return arrayToPrefString( items, sep, true );
  }

  /**
   * Converts a StringList to a string separated by the specific separator:
   * 
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   * @param sep
   *        the <code>char</code> separator to use.
   * @param bEncode
   *        the <code>boolean</code> should the strings be encoded.
   */
  public static String arrayToPrefString( String[] items, char sep, boolean bEncode )
  {
    return arrayToPrefString( items, String.valueOf( sep ), bEncode );
  }

  /**
   * Converts a StringList to a string separated by the specific separator:
   * 
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   * @param sep
   *        the <code>String</code> separator to use.
   * @param bEncode
   *        the <code>boolean</code> should the strings be encoded.
   */
  public static String arrayToPrefString( String[] items, String sep, boolean bEncode )
  {
    // A null or empty array gives "", which prefStringToArray reads back as an empty array.
    if( null == items || 0 == items.length ) {
      return "";
    }
    else {
      StringBuffer buffer = new StringBuffer();
      for( String item : items ) {
        // Null items are dropped without a separator, so [a, null, b] gives "a;b" and the list
        // shrinks by one on reading.
        if( null != item ) {
          String sItem = item;
          // The separator is written only before a non-first item, so there is never a leading or
          // trailing separator.
          if( buffer.length() > 0 ) {
            buffer.append( sep );
          }
          if( bEncode ) {
            final int itemLen = sItem.length();
            sItem = encode( sItem );
            // under IKVM the encoded string may contain invalid zero chars; strip them
            if( sItem.length() != itemLen && isVStudio() ) {
              // This removes every "%00" escape, so a real NUL character in an item is lost on the
              // IKVM VM.
              sItem = sItem.replaceAll( INVALID_ZERO_CHAR, EMPTY_STRING );
            }
          }
          buffer.append( sItem );
        }
      }
      return buffer.toString();
    }
  }

  /**
   * Check whether XTest is executed in Visual Studio environment.
   * @return
   *        <ul>
   *        <li> <code>true</code> if XTest runs in Visual Studio.
   *        <li> <code>false</code> otherwise.
   *        </ul>
   */
  private static boolean isVStudio()
  {
    // The VM-name check runs once and is cached, so later changes to java.vm.name have no effect.
    if( IS_VSTUDIO == null ) {
      String sVmName = System.getProperty( "java.vm.name" );
      IS_VSTUDIO = sVmName != null && sVmName.toLowerCase().indexOf( "ikvm" ) >= 0
        ? Boolean.TRUE
        : Boolean.FALSE;
    }

    return IS_VSTUDIO;
  }

  /**
   * sets the default with separated StringList using DEFAULT_LIST_SEPARATOR.
   * 
   * @param store
   *        the <code>IParasoftPreferenceStore</code>
   * @param name
   *        the <code>String</code> identifier of the StringList preference.
   * @param items
   *        the <code>String[]</code> of <code>String<code>'s to be saved.
   */
  public static void setDefault( IParasoftPreferenceStore store, String name, String[] items )
  {
    store.setDefault( name, arrayToPrefString( items ) );
  }

  /**
   * Lists are joined with ';', and properties use ':' between key and value.
   */
  public static final char DEFAULT_LIST_SEPARATOR = ';';
  private static final String[] EMPTY_STRING_ARRAY = {};
  public static final char DEFAULT_PAIR_SEPARATOR = ':';

  /*
   * Private helper methods for properties type preferences
   */
  private static Properties prefStringToProperites( String pref, char list_sep,
    char pair_sep )
  {
    Properties props = new Properties();
    // StringTokenizer skips empty segments, so ";;a:1;" yields only a=1.
    StringTokenizer list_tokenizer = new StringTokenizer( pref, new String(
      new char[]{list_sep} ) );
    String pair = null;
    String key = null;
    String value = null;
    while( list_tokenizer.hasMoreTokens() ) {
      pair = list_tokenizer.nextToken();
      // Splits at the first ':', so "k:v:w" gives key k with value "v:w". Segments with no ':' are
      // dropped without notice.
      int index = pair.indexOf( pair_sep );
      if( index != -1 ) {
        key = pair.substring( 0, index );
        value = pair.substring( index + 1 );
        props.setProperty( key, value );
      }
    }
    return props;
  }

  private static Properties prefStringToProperites( String pref )
  {
    return prefStringToProperites( pref,
                                   DEFAULT_LIST_SEPARATOR,
                                   DEFAULT_PAIR_SEPARATOR );
  }

  public static Properties getStringProperties( IParasoftPreferenceStore store,
                                                String pref )
  {
    // A missing preference must read as an empty string; a null here would make StringTokenizer
    // throw.
    return prefStringToProperites( store.getString( pref ) );
  }

  public static void setValue( IParasoftPreferenceStore store, String name,
                               Properties props )
  {
    store.setValue( name, propertiesToPrefString( props ) );
  }

  public static String propertiesToPrefString( Properties props )
  {
    return propertiesToPrefString( props, DEFAULT_LIST_SEPARATOR,
                                   DEFAULT_PAIR_SEPARATOR );
  }

  public static String propertiesToPrefString( Properties props, char list_sep,
                                               char pair_sep )
  {
    if( null == props || props.isEmpty() ) {
      return "";
    }
    else {
      StringBuffer buffer = new StringBuffer();
      String key = null;
      String value = null;
      // Keys come out in Hashtable order, so the string for equal properties may differ in key
      // order.
      Set keys = props.keySet();
      Iterator keys_iterator = keys.iterator();
      while( keys_iterator.hasNext() ) {
        key = (String)keys_iterator.next();
        value = props.getProperty( key );
        // Keys and values are written unencoded, so a ';' or ':' inside them changes the parsed
        // result on reading.
        buffer.append( key );
        buffer.append( pair_sep );
        buffer.append( value );
        // A trailing separator is always written, and the tokenizer on the reading side ignores
        // it.
        buffer.append( list_sep );
      }
      return buffer.toString();
    }
  }

  /**
   * Used when migrating from a string preference to another named preference. <br>
   * <br>
   * Method returns the value of the old key. If the old key is not at its default and
   * the new key is default or inherited, the old key's value is set to the new key and
   * the old key is reset to the default value.
   * 
   * @param store
   * @param oldKey
   * @param newKey
   */
  public static String renameStringKey( IParasoftPreferenceStore store, String oldKey,
                                        String newKey )
  {
    /*
     * Clear out old key only if it is not the default and the key to move to
     * is default or inherited.
     */
    String value = store.getString( oldKey );
    // The value is migrated only when the old key holds a user value and the new key has none of
    // its own, so an explicit new setting is never overwritten.
    if( !store.isDefault( oldKey ) ) {
      if( store.isDefault( newKey ) || store.isInherited( newKey ) ) {
        store.setValue( newKey, value );
        store.setToDefault( oldKey );
      }
    }

    // The old value is returned even when no move took place.
    return value;
  }

  public static void renameKeys( IParasoftPreferenceStore store, String[][] oldToNewKeys )
  {
    for( String[] oldtoNew : oldToNewKeys ) {
      // Each row must hold at least two entries, old key first and new key second; a shorter row
      // throws ArrayIndexOutOfBoundsException.
      renameStringKey( store, oldtoNew[ 0 ], oldtoNew[ 1 ] );
    }
  }

  /**
   * Used when migrating from <b><code>int</code></b>, <b> <code>long</code></b>, <b>
   * <code>boolean</code></b> or <b><code>String</code></b> to another named preference. <br>
   * <br>
   * If the old key is not at its default and the new key is default or inherited, the
   * old key's value is copied to the new key and the old key is reset to the default value.
   * 
   * @param store
   * @param oldKey
   * @param newKey
   * @param keyType
   */
  public static void renameKey( IParasoftPreferenceStore store, String oldKey,
                                String newKey, int keyType )
  {
    /*
     * Clear out old key only if it is not the default and the key to move to
     * is default or inherited.
     */
    if( !store.isDefault( oldKey ) ) {
      if( store.isDefault( newKey ) || store.isInherited( newKey ) ) {
        copyKey( store, oldKey, store, newKey, keyType );
        // The old key is reset only after the copy, because the copy reads the old key's value.
        store.setToDefault( oldKey );
      }
    }
  }

  /**
   * @param source
   * @param srcKey
   * @param dest
   * @param destKey
   * @param keyType
   */
  public static void copyKey( IParasoftPreferenceStore source, String srcKey,
                              IParasoftPreferenceStore dest, String destKey,
                              final int keyType )
  {
    // keyType must be one of the KEY_ constants; any other value, including COUNT_KEY, throws.
    switch( keyType ) {
      case KEY_BOOLEAN:
        dest.setValue( destKey, source.getBoolean( srcKey ) );
        break;
      case KEY_INT:
        dest.setValue( destKey, source.getInt( srcKey ) );
        break;
      case KEY_LONG:
        dest.setValue( destKey, source.getLong( srcKey ) );
        break;
      case KEY_STRING:
        dest.setValue( destKey, source.getString( srcKey ) );
        break;
      default:
        throw new IllegalArgumentException();
    }
  }

  public static final int KEY_BOOLEAN = 0;
  public static final int KEY_INT = 1;
  public static final int KEY_LONG = 2;
  public static final int KEY_STRING = 3;
  /**
   * COUNT_KEY is not a valid type for copyKey; it is one more than the highest KEY_ value.
   */
  public static final int COUNT_KEY = 4;

  private static final String INVALID_ZERO_CHAR = "%00";
  private static final String EMPTY_STRING = "";
  private static Boolean IS_VSTUDIO = null;
}
