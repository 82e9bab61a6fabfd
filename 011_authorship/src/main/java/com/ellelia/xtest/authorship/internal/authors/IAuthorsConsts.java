package com.ellelia.xtest.authorship.internal.authors;

/**
 * Keys used to store authors personal settings in AuthorsPreferences.
 *
 */
public interface IAuthorsConsts {

  /**
   * Key for case ignore option for processing authors.
   */
  String AUTHORS_IGNORE_CASE_KEY = "authors.ignore.case"; //$NON-NLS-1$

  /**
   * Key for user defined authors (login, e-mail and full name).
   */
  String AUTHORS_MAPPINGS_USER_KEY = "authors.user"; //$NON-NLS-1$

  /**
   * Key for mappings reassigning one author to another.
   */
  String AUTHORS_MAPPINGS_REASSIGN_KEY = "authors.mapping"; //$NON-NLS-1$

}
