/*
 * Static helpers that save author records and author-to-author mappings in a preference store and
 * read them back. Each entry goes under a numbered key, such as authors.user1, and its value is a
 * CSV line. Storing first resets every existing key of that family, then writes keys numbered from
 * 1. Loading finds keys whose IndexedKey base equals the family prefix and parses each value with
 * CSVReader, falling back to the raw value if parsing fails. A separate helper resolves variables
 * in a shared-location path and requires the result to be absolute.
 */
package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.io.CSVReader;
import com.ellelia.xtest.common.preferences.IndexedKey;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;
import com.ellelia.xtest.preference.api.PreferenceException;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class AuthorsHelper {

  private AuthorsHelper() {
  }
  
  /**
   * Check if file is absolute.
   */
  public static File calcSharedLocation( String sResolverEncodedValue ) throws PreferenceException {
    // Variables are substituted first, so the blank and absolute checks apply to the resolved
    // path.
    final String sPath = VariablesResolverUtil.getGlobalVariablesResolver().performSubstitution(
                           sResolverEncodedValue );
    if( UString.isEmptyTrimmed( sPath ) ) {
      throw new PreferenceException( "Specified location is empty" );
    }
    File file = new File( sPath );
    if( !file.isAbsolute() ) {
      throw new PreferenceException( "Location should be absolute" );
    }
    return file;
  }
  
  public static Collection<AuthorInfo> loadAuthors( IParasoftPreferenceStore store ) {
    final List<AuthorInfo> authors = new ArrayList<AuthorInfo>();

    final List<String> keys = getAuthorKeys( store );
    // The order of the result follows store.preferenceNames(), not the numeric suffix of the keys.
    for( String key:keys ) {
      final String value = store.getString( key );

      final AuthorInfo author = parseAuthorStoreValue( value );
      authors.add( author );
    }

    return authors;
  }

  public static void storeAuthors( IParasoftPreferenceStore store, Collection<AuthorInfo> authors ) {
    // Clearing first stops stale higher-numbered keys from surviving: with 3 authors stored before
    // and 2 now, authors.user3 would otherwise remain.
    clearAuthors( store );
    int index = 1;
    for( AuthorInfo author: authors ) {
      final String key = IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY + index;

      final String value = toStoreValue( author );

      store.setValue( key, value );
      index++;
    }
  }

  public static String toStoreValue( AuthorInfo author ) {
    // The field order login, email, full name must match what parseAuthorStoreValue reads back.
    final String sValue = formatCSVLine( author.getLogin(), author.getEmail(), author.getFullName() );
    return sValue;
  }

  public static String toStoreValue( AuthorMappingInfo mapping ) {
    final String sValue = formatCSVLine( mapping.getFromAuthor(), mapping.getToAuthor() );
    return sValue;
  }

  public static void clearAuthors( IParasoftPreferenceStore store ) {
    final List<String> keys = getAuthorKeys( store );
    for( String key:keys ) {
      store.setToDefault( key );
    }
  }

  public static Collection<AuthorMappingInfo> loadMappings( IParasoftPreferenceStore store ) {
    final List<AuthorMappingInfo> mappings = new ArrayList<AuthorMappingInfo>();
    final List<String> keys = getMappingKeys( store );
    for( String key:keys ) {
      final String value = store.getString( key );
      final AuthorMappingInfo mapping = parseAuthorMappingStoreValue( value );

      mappings.add( mapping );
    }

    return mappings;
  }
  
  public static AuthorMappingInfo parseAuthorMappingStoreValue( String value ) {
    final CSVReader r = new CSVReader( new StringReader( value ) );
    try {
      final String[] asElements = r.getAllFieldsInLine();
      // With fewer than two fields, or on a parse error, the whole raw value becomes the
      // from-author and the to-author is empty.
      if( asElements.length >= 2 ) {
        return new AuthorMappingInfo( asElements[0], asElements[1] );
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }
    return new AuthorMappingInfo( value, "" );
  }

  /**
   * Store format: login, email, full name
   */
  public static AuthorInfo parseAuthorStoreValue( String value ) {
    String sLogin = null;
    String sEmail = null;
    String sFullName = null;
    final CSVReader r = new CSVReader( new StringReader( value ) );
    try {
      final String[] asElements = r.getAllFieldsInLine();

      // Missing trailing fields stay null, so "jdoe,jd@x" gives login jdoe, email jd@x and a null
      // full name.
      if( asElements.length > 0 ) {
        sLogin = asElements[0];
      }
      if( asElements.length > 1 ) {
        sEmail = asElements[1];
      }
      if( asElements.length > 2 ) {
        sFullName = asElements[2];
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }

    // If parsing failed or gave no fields, the raw stored value becomes the login.
    if( sLogin == null ) {
      sLogin = value;
    }

    return new AuthorInfo( sLogin, sEmail, sFullName );
  }

  public static void storeMappings( IParasoftPreferenceStore store, Collection<AuthorMappingInfo> mappings ) {
    clearMappings( store );
    int index = 1;
    for( AuthorMappingInfo mapping: mappings ) {
      final String key = IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY + index;

      final String value = toStoreValue( mapping );
      
      store.setValue( key, value );
      index++;
    }
  }

  public static void clearMappings( IParasoftPreferenceStore store ) {
    final List<String> keys = getMappingKeys( store );
    for( String key:keys ) {
      store.setToDefault( key );
    }
  }

  /**
   * Formats a CSV (comma separated values) line.  This method handles quoting of fields so that they will
   * be parsed correctly and preserved when read(returned by <code>CSVReader.getAllFieldsInLine()</code>).
   *
   * @param values The values to format
   * @return The formatted value
   */
  public static String formatCSVLine( String... values ) {
    final StringBuffer sb = new StringBuffer();
    boolean bFirst = true;
    for( String value: values ) {
      // A null value is written as an empty field, so the field count and positions are kept.
      if( value == null ) {
        value = "";
      }
      if( !bFirst ) {
        sb.append( "," );
      }

      boolean bNeedsQuote = false;

      // If the value contains quotes then replace them with double quotes and
      // set the needs quote flag.
      if( value.indexOf( "\"" ) >= 0 ) {
        value = value.replace( "\"", "\"\"" );
        bNeedsQuote = true;
      }

      // If the value contains commas then set the needs quote flag.
      if( value.indexOf( "," ) >= 0 ) {
        bNeedsQuote = true;
      }

      // Lastly, wrap quotes around the value if any of the other
      // conditions where met.
      if( bNeedsQuote ) {
        value = "\"" + value + "\"";
      }

      // Trimming after quoting removes surrounding spaces only from unquoted fields; a quoted
      // field already begins and ends with a quote character.
      sb.append( value.trim() );
      bFirst = false;
    }

    return sb.toString();
  }


  private static List<String> getAuthorKeys( IParasoftPreferenceStore store ) {
    return getKeyWithPrefix( store, IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY );
  }

  private static List<String> getMappingKeys( IParasoftPreferenceStore store ) {
    return getKeyWithPrefix( store, IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY );
  }

  private static List<String> getKeyWithPrefix( IParasoftPreferenceStore store, String prefix ) {
    final List<String> result = new ArrayList<String>();

    final String[] allKeys = store.preferenceNames();
    for( String key:allKeys ) {
      final IndexedKey indexedKey = new IndexedKey( key );
      final String baseKey = indexedKey.getBaseKey();
      // Keys are matched on the exact base key, so the user and mapping key families do not mix.
      if( prefix.equals( baseKey ) ) {
        result.add( key );
      }
    }

    return result;
  }
}
