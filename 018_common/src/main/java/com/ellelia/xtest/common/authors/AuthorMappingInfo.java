package com.ellelia.xtest.common.authors;

import java.text.MessageFormat;

/**
 * Author mapping metadata.
 */
public class AuthorMappingInfo {
  /**
   * From user's login.
   */
  private final String _sFromAuthor;

  /**
   * To user's login.
   */
  private final String _sToAuthor;

  /**
   * Constructor.
   *
   * @param sFromAuthor user's login to be mapped
   * @param sToAuthor   user's login to map to
   */
  public AuthorMappingInfo( String sFromAuthor, String sToAuthor ) {
    _sFromAuthor = sFromAuthor;
    _sToAuthor = sToAuthor;
  }

  /**
   * Gets user's login to be mapped.
   *
   * @return user's login to be mapped
   */
  public String getFromAuthor() {
    return _sFromAuthor;
  }

  /**
   * Gets user's login to map to.
   *
   * @return user's login to map to
   */
  public String getToAuthor() {
    return _sToAuthor;
  }

  /**
   * Determines whether specified object is same as this object.
   *
   * @param obj objec to compare against
   * @return <code>true</code> if specified object is same as this object
   */
  @Override
  public boolean equals( Object obj ) {
    if( !(obj instanceof AuthorMappingInfo) ) {
      return false;
    }
    // Only the source login counts here, so a set holds at most one mapping per source login,
    // whatever its target.
    return this.getFromAuthor().equals( ((AuthorMappingInfo)obj).getFromAuthor() );
  }

  /**
   * Gets user's hash code.
   *
   * @return user's hash code.
   */
  @Override
  public int hashCode() {
    // Hashes the source login only, to stay consistent with equals.
    return this.getFromAuthor().hashCode();
  }

  /**
   * Gets string representation of this object.
   *
   * @return string representation of this object
   */
  @Override
  public String toString() {
    // For example, a mapping from "a" to "b" prints as "Mapping: a->b".
    return MessageFormat.format( "Mapping: {0}->{1}", getFromAuthor(), getToAuthor() ); //$NON-NLS-1$
  }

}
