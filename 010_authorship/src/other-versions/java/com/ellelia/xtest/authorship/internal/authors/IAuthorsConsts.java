/*
 * Preference key names for author settings; the user and mapping keys act as prefixes that
 * AuthorsHelper numbers from 1 for each stored entry.
 */
package com.ellelia.xtest.authorship.internal.authors;

public interface IAuthorsConsts {

  public static final String AUTHORS_IGNORE_CASE_KEY = "authors.ignore.case"; //$NON-NLS-1$
  public static final String AUTHORS_MAPPINGS_LOCATION_KEY = "authors.mappings.location"; //$NON-NLS-1$
  public static final String AUTHORS_MAPPINGS_SHARED_PATH_KEY = "authors.shared.path"; //$NON-NLS-1$
  public static final String AUTHORS_MAPPINGS_USER_KEY = "authors.user"; //$NON-NLS-1$
  public static final String AUTHORS_MAPPINGS_REASSIGN_KEY = "authors.mapping"; //$NON-NLS-1$
}
