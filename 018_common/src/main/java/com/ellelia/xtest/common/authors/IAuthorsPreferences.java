package com.ellelia.xtest.common.authors;

import com.ellelia.xtest.common.preferences.IPreferences;

import java.util.Collection;

/**
 * Interface for authors preferences.
 */
public interface IAuthorsPreferences extends IPreferences {

  /**
   * ID for the preferences service.
   */
  public static final String PREFERENCES_ID = "authors.preferences.id"; //$NON-NLS-1$

  /**
   * Checks whether names of users in this source modifications provider are to
   * be treated as case-insensitive.
   *
   * @return <code>true</code> if names of users are case-insensitive
   */
  public boolean isIgnoreCase();

  /**
   * Gets new login for specified login.
   *
   * @param sLogin user's login to be changed into new user's login
   * @return new user's login for specified login
   */
  public String getMappedAuthor( String sLogin );

  /**
   * Gets email address for user's login.
   *
   * @param sLogin user's login
   * @return user's email address
   */
  public String getEmail( String sLogin );

  /**
   * Adds email address for user's login.
   *
   * @param sLogin user's login
   * @param sEmail user's email address
   */
  public void addEmail( String sLogin, String sEmail );

  /**
   * Gets known authors.<br>
   * Returned collection contains objects of {@link AuthorInfo} class.
   *
   * @return user's names
   */
  public Collection<AuthorInfo> getAuthors();

  /**
   * Gets mapping of names.<br>
   * Returned collection contains objects of {@link AuthorMappingInfo} class.
   *
   * @return user's names mappings
   */
  public Collection<AuthorMappingInfo> getAuthorMappings();

}
