package com.ellelia.xtest.results.xapi;

/**
 * Common interface for any result which can be associated with authors
 */
public interface IAuthorResult extends ILegacyResult {

	/**
	 * Returns an author. Can be null
	 * @return author
	 */
	public String getAuthor();
	
	/**
	 * Returns referenced authors. Can be null
	 * @return referenced authors
	 */
	public String[] getReferencedAuthors();
}
