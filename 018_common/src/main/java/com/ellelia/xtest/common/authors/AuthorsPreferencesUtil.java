package com.ellelia.xtest.common.authors;

import com.ellelia.xtest.common.preferences.AbstractPreferences;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Collection;
import java.util.Collections;

/**
 * Util methods for authors preferences.
 */
public final class AuthorsPreferencesUtil {

  private static final String UNKNOWN_AUTHOR = "unknown";

  private static final String EMAIL_SEPARATOR = "@"; //$NON-NLS-1$

  /**
   * Constructor.
   */
  private AuthorsPreferencesUtil() {
    // no instances
  }

  /**
   * Utility method to check if two user names are same.<br>
   * Name comparison is case-insensitive or case-sensitive, depending on
   * preferences settings.
   *
   * @param sUserName1 first user name to check
   * @param sUserName2 second user name to check
   * @param context    preferences context for accessing preferences
   */
  public static boolean isUsersEquals( String sUserName1, String sUserName2, IParasoftServiceContext context ) {
    // The case rule comes from the authors preferences. Without a registered service, the fallback
    // reports case-sensitive names.
    boolean bIgnoreCase = getAuthorsPreferences( context ).isIgnoreCase();
    return isUsersEquals( sUserName1, sUserName2, bIgnoreCase );
  }

  /**
   * Utility method to check if two user names are same (optionally case insensitive).
   * <code>null</code>-safe equals method implementation.
   *
   * @param sUserName1      first user name to check
   * @param sUserName2      second user name to check
   * @param bIgnoreUserNameCase whether to ignore case of user name
   */
  public static boolean isUsersEquals( String sUserName1, String sUserName2, boolean bIgnoreUserNameCase ) {
    // Two nulls count as equal. A null first name never equals a non-null second one. A null
    // second name with a non-null first gives false from equals or equalsIgnoreCase.
    if( sUserName1 == null ) {
      if( sUserName2 == null ) {
        return true;
      }
      return false;
    }
    return bIgnoreUserNameCase ? sUserName1.equalsIgnoreCase( sUserName2 ) : sUserName1.equals( sUserName2 );
  }

  /**
   * Gets reference of authors preferences service.
   *
   * @param context preferences context for accessing preferences
   * @return reference of authors preferences
   */
  public static IAuthorsPreferences getAuthorsPreferences( IParasoftServiceContext context ) {
    // Never returns null. When no preferences service is found, an empty fallback is used:
    // case-sensitive names, identity mappings, no authors and no known emails.
    IAuthorsPreferences prefs = PreferencesServiceUtil.getPreferences(
        IAuthorsPreferences.class, context );
    if( prefs == null ) {
      prefs = new EmptyAuthorsPreferencesService( context );
    }
    return prefs;
  }

  /**
   * Gets email address for user's login.
   *
   * @param sAuthor       user's login
   * @param sDefaultDomain default doman name
   * @param context       preferences context for accessing preferences
   * @return user's email address
   */
  public static String getEmailForAuthor( String sAuthor, String sDefaultDomain, IParasoftServiceContext context ) {
    // An address from the preferences takes precedence. Only a null result falls back to the login
    // plus the default domain.
    String sEmail = getEmailForAuthorFromSevice( sAuthor, context );
    if( sEmail == null ) {
      sEmail = getDefaultDomainMail( sAuthor, sDefaultDomain );
    }
    return sEmail;
  }

  /**
   * Constructs mail adres based on user's name and default domain
   *
   * @param sAuthor       user's login name
   * @param sDefaultDomain default domain configured for profile
   */
  public static String getDefaultDomainMail( String sAuthor, String sDefaultDomain ) {
    String sMappedEmail = sAuthor;
    if( sMappedEmail.indexOf( EMAIL_SEPARATOR ) == -1 ) {
      StringBuffer sbNameBuffer = new StringBuffer( sMappedEmail );
      sbNameBuffer.append( EMAIL_SEPARATOR ).append( sDefaultDomain );
      sMappedEmail = sbNameBuffer.toString();
    }
    return sMappedEmail;
  }

  /**
   * Gets email address for user's login from authors preferences.
   *
   * @param sAuthor  user's login
   * @param context preferences context for accessing preferences
   * @return user's email address
   */
  private static String getEmailForAuthorFromSevice( String sAuthor, IParasoftServiceContext context ) {
    IAuthorsPreferences authorsPreferences = getAuthorsPreferences( context );
    return authorsPreferences.getEmail( sAuthor );
  }

  /**
   * Gets the name used to identify the author whose name could not be determined.
   *
   * @return the unknown author name
   */
  public static String getUnknownAuthorName() {
    return UNKNOWN_AUTHOR;
  }

  //////////////////////////////////////////////////////////////////////////////
  /**
   * Empty implementation of author preferences.
   */
  private static final class EmptyAuthorsPreferencesService extends AbstractPreferences
    implements IAuthorsPreferences {
    private EmptyAuthorsPreferencesService( IParasoftServiceContext context ) {
      super( context, null );
    }

    public boolean isIgnoreCase() {
      return false;
    }

    public Collection<AuthorInfo> getAuthors() {
      return Collections.emptyList();
    }

    public Collection<AuthorMappingInfo> getAuthorMappings() {
      return Collections.emptyList();
    }

    public String getMappedAuthor( String sAuthor ) {
      // With no mappings configured, every login maps to itself.
      return sAuthor;
    }

    public String getEmail( String sAuthor ) {
      // Null means no known address, which makes getEmailForAuthor fall back to the default
      // domain.
      return null;
    }

    /**
     * Added addresses are discarded, so a later getEmail still returns null.
     */
    public void addEmail( String sAuthor, String sAuthorMail ) {
      // do nothing
    }

    public String getDisplayName() {
      return ""; //$NON-NLS-1$
    }

    public String getId() {
      return IAuthorsPreferences.PREFERENCES_ID;
    }

  }
}
