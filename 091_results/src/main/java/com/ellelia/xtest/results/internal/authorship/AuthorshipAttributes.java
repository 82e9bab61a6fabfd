/*
 * Wraps one author name so it can be returned through the authorship attributes interface; the
 * value set at construction is what getAuthor returns.
 */
package com.ellelia.xtest.results.internal.authorship;

import com.ellelia.xtest.results.api.attributes.IAuthorshipAttributes;

public class AuthorshipAttributes implements IAuthorshipAttributes{

  //**************************************************************************
  //public section
  //**************************************************************************

  /**
   * Constructs an instance of authorship attributes.
   */
  public AuthorshipAttributes( String sAuthor ) {
    // Stored unchecked; the processor's adapt method only builds one from a non-blank auth
    // attribute.
    _sAuthor = sAuthor;
  }


  /**
   * @see IAuthorshipAttributes#getAuthor()
   */
  @Override
  public String getAuthor(){
    return _sAuthor;
  }

  //**************************************************************************
  //private section
  //**************************************************************************

  private String _sAuthor = null;
}
