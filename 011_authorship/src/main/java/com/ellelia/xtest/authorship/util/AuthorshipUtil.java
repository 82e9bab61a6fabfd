package com.ellelia.xtest.authorship.util;

import com.ellelia.xtest.common.authors.AuthorsPreferencesUtil;

import java.util.List;

/**
 * Provides some helper methods for comparing authors.
 */
public final class AuthorshipUtil {

	private AuthorshipUtil() {
		// no instances
	}
	
	/**
	 * Determines if list of users contains the provided user.
	 * @param authors
	 * @param sAuthor
	 * @param bIgnoreCase determines if user names should be compared ignoring case
	 * @return {@code true} if list contains a matching user
	 */
	public static boolean containsAuthor(List<String> authors, String sAuthor, boolean bIgnoreCase) {
		// Copies the list into an array so both overloads share one comparison loop.
		return containsAuthor(authors.toArray(new String[authors.size()]), sAuthor, bIgnoreCase);
	}
	
	/**
	 * Determines if array of users contains the provided user.
	 * @param asAuthors
	 * @param sAuthor
	 * @param bIgnoreCase determines if user names should be compared ignoring case
	 * @return {@code true} if array contains a matching user
	 */
	public static boolean containsAuthor(String[] asAuthors, String sAuthor, boolean bIgnoreCase) {
		for (String sUser : asAuthors) {
			// A null entry in asAuthors throws NullPointerException; a null sAuthor only matches
			// nothing.
			boolean bContains = bIgnoreCase ? sUser.equalsIgnoreCase(sAuthor) : sUser.equals(sAuthor);
			if (bContains) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines if two authors names should be treated as equal,
	 * delegating to {@link AuthorsPreferencesUtil}.
	 * 
	 * @param sAuthor1
	 * @param sAuthor2
	 * @param bIgnoreCase whether the comparison should ignore case
	 * @return <code>true</code> if both users should be treated as equal
	 */
	public static boolean isAuthorsEquals(String sAuthor1, String sAuthor2, boolean bIgnoreCase){
		// Unlike containsAuthor, this equality is decided by AuthorsPreferencesUtil, so it can
		// differ from a plain string comparison.
		return AuthorsPreferencesUtil.isUsersEquals(sAuthor1, sAuthor2, bIgnoreCase);
	}
		
}
