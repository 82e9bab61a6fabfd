package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.io.CSVReader;
import com.ellelia.xtest.common.preferences.IndexedKey;
import com.ellelia.xtest.preference.api.IParasoftPreferenceStore;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Utility for loading/storing information about authors and their mappings.
 *
 */
public final class AuthorsHelper {

  private AuthorsHelper() {
  }

  /**
   * Retrieves list of authors.
   * @param store Store from where load is executed.
   * @return Resolved list of all authors.
   */
  public static Collection<AuthorInfo> loadAuthors( IParasoftPreferenceStore store ) {
    List<AuthorInfo> authors = new ArrayList<AuthorInfo>();
    List<String> keys = getAuthorKeys( store );
    for( String key : keys ) {
      String value = store.getString( key );
      AuthorInfo author = parseAuthorStoreValue( value );
      authors.add( author );
    }
    return authors;
  }

  /**
   * Stores authors information.
   * @param store Store to save in.
   * @param authors Authors to store.
   */
  public static void storeAuthors( IParasoftPreferenceStore store, Collection<AuthorInfo> authors ) {
    // Old keys are cleared first so that a shorter list leaves no stale entries with higher
    // indexes.
    clearAuthors( store );
    int index = 1;
    for( AuthorInfo author : authors ) {
      // Keys are the prefix plus an index starting at 1, such as authors.user1 and authors.user2.
      String key = IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY + index;
      String value = toStoreValue( author );
      store.setValue( key, value );
      index++;
    }
  }

  /**
   * Converts instance of authorInfo to single text.
   * @param author Author info to convert to text.
   * @return String value for given author info.
   */
  public static String toStoreValue( AuthorInfo author ) {
    return formatCSVLine( author.getLogin(), author.getEmail(), author.getFullName() );
  }

  /**
   * Converts instance of AuthorMappingInfo to single text.
   * @param mapping Mapping info to convert to text.
   * @return String value for given mapping info.
   */
  public static String toStoreValue( AuthorMappingInfo mapping ) {
    return formatCSVLine( mapping.getFromAuthor(), mapping.getToAuthor() );
  }

  /**
   * Clears all stored information about authors
   * @param store Store to clear in.
   */
  public static void clearAuthors( IParasoftPreferenceStore store ) {
    List<String> keys = getAuthorKeys( store );
    for( String key : keys ) {
      store.setToDefault( key );
    }
  }

  /**
   * Retrieves list of authors mappings.
   * @param store Store from where load is executed.
   * @return Resolved list of all authors mappings.
   */
  public static Collection<AuthorMappingInfo> loadMappings( IParasoftPreferenceStore store ) {
    List<AuthorMappingInfo> mappings = new ArrayList<AuthorMappingInfo>();
    List<String> keys = getMappingKeys( store );
    for( String key : keys ) {
      String value = store.getString( key );
      AuthorMappingInfo mapping = parseAuthorMappingStoreValue( value );
      mappings.add( mapping );
    }
    return mappings;
  }

  /**
   * Parses AuthorMappingInfo instance from given value. Expected format is csv string with columns: 
   * from author and to author.
   * @param value Stored value of mapping authors.
   * @return Resolved instance of mapping authors.
   */
  public static AuthorMappingInfo parseAuthorMappingStoreValue( String value ) {
    CSVReader reader = new CSVReader( new StringReader( value ) );
    try {
      String[] tokens = reader.getAllFieldsInLine();
      // A value with fewer than two fields, or one that fails to parse, is kept whole as the
      // source author with an empty target.
      if( tokens.length >= 2 ) {
        return new AuthorMappingInfo( tokens[ 0 ], tokens[ 1 ] );
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }
    return new AuthorMappingInfo( value, "" ); //$NON-NLS-1$
  }

  /**
   * Parses AuthorInfo instance from given value. Expected format is csv string with columns: 
   * login, email and full name.
   * @param value Stored value of author.
   * @return Resolved instance of author info.
   */
  public static AuthorInfo parseAuthorStoreValue( String value ) {
    String sLogin = null;
    String sEmail = null;
    String sFullName = null;
    CSVReader reader = new CSVReader( new StringReader( value ) );
    try {
      String[] tokens = reader.getAllFieldsInLine();
      if( tokens.length > 0 ) {
        sLogin = tokens[ 0 ];
      }
      if( tokens.length > 1 ) {
        sEmail = tokens[ 1 ];
      }
      if( tokens.length > 2 ) {
        sFullName = tokens[ 2 ];
      }
    } catch( Exception e ) {
      Logger.getLogger().warn( e );
    }
    // If parsing yields no fields, the raw value becomes the login, so an author is never lost;
    // email and full name then stay null.
    if( sLogin == null ) {
      sLogin = value;
    }
    return new AuthorInfo( sLogin, sEmail, sFullName );
  }

  /**
   * Stores authors mappings information.
   * @param store Store to save in.
   * @param mappings Authors mappings to store.
   */
  public static void storeMappings( IParasoftPreferenceStore store,
                                    Collection<AuthorMappingInfo> mappings )
  {
    clearMappings( store );
    int index = 1;
    for( AuthorMappingInfo mapping : mappings ) {
      String key = IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY + index;
      String value = toStoreValue( mapping );
      store.setValue( key, value );
      index++;
    }
  }

  /**
   * Clears all stored information about authors mappings.
   * @param store Store to clear in.
   */
  public static void clearMappings( IParasoftPreferenceStore store ) {
    List<String> keys = getMappingKeys( store );
    for( String key : keys ) {
      store.setToDefault( key );
    }
  }

  /**
   * Formats string values to CSV format.
   * @param values Strings to store in CSV format.
   * @return CSV formated string for given array of values.
   */
  public static String formatCSVLine( String... values ) {
    // A null value is written as an empty field. A value containing a quote or comma is quoted,
    // and inner quotes are doubled: a"b becomes "a""b".
    StringBuffer sb = new StringBuffer();
    boolean bFirst = true;
    for( String value : values ) {
      if( value == null ) {
        value = ""; //$NON-NLS-1$
      }
      if( !bFirst ) {
        sb.append( "," ); //$NON-NLS-1$
      }
      boolean bNeedsQuote = false;
      if( value.indexOf( "\"" ) >= 0 ) { //$NON-NLS-1$
        value = value.replace( "\"", "\"\"" ); //$NON-NLS-1$ //$NON-NLS-2$
        bNeedsQuote = true;
      }
      if( value.indexOf( "," ) >= 0 ) { //$NON-NLS-1$
        bNeedsQuote = true;
      }
      if( bNeedsQuote ) {
        value = "\"" + value + "\""; //$NON-NLS-1$ //$NON-NLS-2$
      }
      // Trimming happens after quoting, so spaces inside a quoted value are kept but unquoted
      // values lose their leading and trailing spaces.
      sb.append( value.trim() );
      bFirst = false;
    }
    return sb.toString();
  }

  /**
   * Retrieves list of authors keys from given store.
   * @param store Store from which key are retrieved.
   * @return Retrieved list of author keys.
   */
  private static List<String> getAuthorKeys( IParasoftPreferenceStore store ) {
    return getKeyWithPrefix( store, IAuthorsConsts.AUTHORS_MAPPINGS_USER_KEY );
  }

  /**
   * Retrieves list of authors mappings keys from given store.
   * @param store Store from which key are retrieved.
   * @return Retrieved list of author mapping keys.
   */
  private static List<String> getMappingKeys( IParasoftPreferenceStore store ) {
    return getKeyWithPrefix( store, IAuthorsConsts.AUTHORS_MAPPINGS_REASSIGN_KEY );
  }

  /**
   * Retrieves all keys which indexed base key is equal to given prefix. For example: for keys
   * "abc1", "abc2", "def1", "def2" and prefix "abc". Method will return keys "abc1", "abc2".
   * @param store Store in which keys are presented.
   * @param prefix Base key for indexed key.
   * @return Resolved list of keys.
   */
  private static List<String> getKeyWithPrefix( IParasoftPreferenceStore store, String prefix ) {
    // A key matches only when its whole base key equals the prefix, so authors.user1 matches
    // authors.user but authors.userX1 does not.
    List<String> result = new ArrayList<String>();
    for( String key : store.preferenceNames() ) {
      String baseKey = new IndexedKey( key ).getBaseKey();
      if( prefix.equals( baseKey ) ) {
        result.add( key );
      }
    }
    return result;
  }

}
