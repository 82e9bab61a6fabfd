package com.ellelia.xtest.authorship.internal.authors;

import com.ellelia.xtest.common.IStringConstants;
import com.ellelia.xtest.common.authors.AuthorInfo;
import com.ellelia.xtest.common.authors.AuthorMappingInfo;
import com.ellelia.xtest.common.authors.IAuthorsPreferences;
import com.ellelia.xtest.common.text.UString;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The class holds Authors names mappings, which helps match authors and their mails (received e.g.
 * from CVS subsystem) .
 *
 */
public class AuthorsMapping {

  // login -> login
  private final Properties _name2Name = new Properties();

  // login -> email
  private final Properties _name2Email = new Properties();

  // Case-ignore status
  private boolean _bIsIgnoreCase = false;

  /**
   * Mappings are read once here; later changes to preferences are not seen by this instance.
   */
  public AuthorsMapping( IAuthorsPreferences authorsService ) {
    loadMapping( authorsService );
  }

  /**
   * Compute target author name corresponding to the given <i>sName</i>. If mapping for <i>sName</i>
   * is not defined, <i>sName</i> itself is returned.
   *
   * @param sName
   * @return target author
   */
  public String nameToName( String sName ) {
    if( sName == null ) {
      return null;
    }

    if( _bIsIgnoreCase ) {
      // When case is ignored, keys are stored in lower case, so lookups must lower-case the name
      // too. An unmapped name is returned as lower-cased.
      sName = sName.toLowerCase();
    }
    return _name2Name.getProperty( sName, sName );
  }

  /**
   * Find mail corresponding to given author name
   *
   * @param sName
   *          author name
   * @return e-mail if can be found, null otherwise
   */
  public String nameToEmail( String sName ) {
    if( sName == null ) {
      return null;
    }
    if( _bIsIgnoreCase ) {
      sName = sName.toLowerCase();
    }
    return _name2Email.getProperty( sName );
  }

  /**
   * Add mail address for given author.
   *
   * @param sAuthor
   * @param sEmail
   */
  public void addEmail( String sAuthor, String sEmail ) {
    if( sAuthor == null || sEmail == null ) {
      return;
    }

    if( _bIsIgnoreCase ) {
      sAuthor = sAuthor.toLowerCase();
    }
    // exists
    if( _name2Email.containsKey( sAuthor ) ) {
      return;
    }
    // does not exist

    Logger.getLogger().info( "Mail address for user " + sAuthor + " added: " + sEmail ); //$NON-NLS-1$ //$NON-NLS-2$
    _name2Email.put( sAuthor, sEmail );
  }

  /**
   * A string representation in format:
   *
   * <pre>
   * Authors names mappings:
   *       val1-&gt;val2
   *       val3-&gt;val4
   * Authors e-mail mappings:
   *       val5-&gt;val6
   *       val7-&gt;val8
   * </pre>
   *
   * @return the string representation
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append( "Authors names mappings:" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    for( Map.Entry<Object,Object> entry : _name2Name.entrySet() ) {
      sb.append( MessageFormat.format( "    {0}->{1}", entry.getKey(), entry.getValue() ) ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    sb.append( "Authors e-mail mappings:" ).append( IStringConstants.LINE_SEPARATOR ); //$NON-NLS-1$
    Set<Map.Entry<Object,Object>> entrySet = _name2Email.entrySet();
    for( Map.Entry<Object,Object> entry : entrySet ) {
      sb.append( MessageFormat.format( "    {0}->{1}", entry.getKey(), entry.getValue() ) ); //$NON-NLS-1$
      sb.append( IStringConstants.LINE_SEPARATOR );
    }
    return sb.toString();
  }

  /**
   * Load mappings from the given service
   *
   * @param authorsService
   */
  private void loadMapping( IAuthorsPreferences authorsService ) {
    _bIsIgnoreCase = authorsService.isIgnoreCase();
    Collection<AuthorInfo> authors = authorsService.getAuthors();
    for( AuthorInfo author : authors ) {
      // Authors with a blank email are skipped and only logged, so nameToEmail returns null for
      // them.
      if( UString.isNonEmptyTrimmed( author.getEmail() ) ) { // accept only authors with mails
                                                             // filled in
        String sLogin = author.getLogin();
        if( _bIsIgnoreCase ) {
          sLogin = sLogin.toLowerCase();
        }
        _name2Email.setProperty( sLogin, author.getEmail() );
      } else {
        Logger.getLogger().warn( "Missing email for author: " + author.getLogin() ); //$NON-NLS-1$
      }
    }
    Collection<AuthorMappingInfo> mappings = authorsService.getAuthorMappings();
    for( AuthorMappingInfo mapping : mappings ) {
      String sFromAuthor = mapping.getFromAuthor();
      if( _bIsIgnoreCase ) {
        sFromAuthor = sFromAuthor.toLowerCase();
      }
      // Only the source name is lower-cased; the target is kept exactly as given.
      _name2Name.setProperty( sFromAuthor, mapping.getToAuthor() );
    }
  }
}
