package com.ellelia.xtest.common.authors;

import java.text.MessageFormat;
import java.util.Comparator;

/**
 * Author metadata.
 */
public final class AuthorInfo {
  /**
   * User's logn.
   */
  private final String _sLogin;

  /**
   * User's email address.
   */
  private final String _sEmail;

  /**
   * User's full name.
   */
  private final String _sFullName;

  /**
   * Constructor.
   *
   * @param sLogin user's login
   * @param sEmail user's email address
   */
  public AuthorInfo( String sLogin, String sEmail ) {
    // The full name stays null here; getFullName then reports it as an empty string.
    this( sLogin, sEmail, null );
  }

  /**
   * Constructor.
   *
   * @param sLogin    user's login
   * @param sEmail    user's email address
   * @param sFullName user's full name
   */
  public AuthorInfo( String sLogin, String sEmail, String sFullName ) {
    _sLogin = sLogin;
    _sEmail = sEmail;
    _sFullName = sFullName;
  }

  /**
   * Gets user's login.
   *
   * @return user's login
   */
  public String getLogin() {
    return _sLogin;
  }

  /**
   * Gets user's email address.
   *
   * @return user's email address or empty string if email address was unknown
   */
  public String getEmail() {
    // Callers get an empty string rather than null, so the comparator and toString can use the
    // value directly.
    return (_sEmail != null) ? _sEmail : "";
  }

  /**
   * Gets user's full name.
   *
   * @return user's full name or empty string if full name was unknown
   */
  public String getFullName() {
    return (_sFullName != null) ? _sFullName : "";
  }

  /**
   * Determines whether specified object is same as this object.
   *
   * @param obj objec to compare against
   * @return <code>true</code> if specified object is same as this object
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof AuthorInfo) ) {
      return false;
    }
    // Identity is the login alone, compared case-sensitively. Two instances with the same login
    // but a different email or full name are equal.
    return this.getLogin().equals( ((AuthorInfo)obj).getLogin() );
  }

  /**
   * Gets user's hash code.
   *
   * @return user's hash code.
   */
  @Override
  public int hashCode() {
    // Hashes the login only, to stay consistent with equals.
    return this.getLogin().hashCode();
  }

  /**
   * Gets string representation of this object.
   *
   * @return string representation of this object
   */
  @Override
  public String toString() {
    return MessageFormat.format( "Login: {0}, Email: {1}, Full: {2}", getLogin(), getEmail(), getFullName() ); //$NON-NLS-1$
  }

  /**
   * Default comparator for user's metadata.
   */
  public static final Comparator<AuthorInfo> DEFAULT_COMPARATOR = new Comparator<AuthorInfo>() {
    public int compare( AuthorInfo a1, AuthorInfo a2 ) {
      // Sorts by login, then full name, then email. A missing full name or email compares as an
      // empty string, so it sorts before any non-empty value.
      int iResult = a1.getLogin().compareTo( a2.getLogin() );
      if( iResult == 0 ) {
        iResult = a1.getFullName().compareTo( a2.getFullName() );
      }
      if( iResult == 0 ) {
        iResult = a1.getEmail().compareTo( a2.getEmail() );
      }
      return iResult;
    }
  };

}
