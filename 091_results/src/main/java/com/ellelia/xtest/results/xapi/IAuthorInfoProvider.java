package com.ellelia.xtest.results.xapi;

/**
 * Interface representing an object providing info about authors.
 */
public interface IAuthorInfoProvider {

	/**
	 * Returns all the available authors.
	 * @return authors
	 */
	String[] getAuthors();
	
	/**
	 * Returns author id for author. 
	 * @param author developer name
	 * @return author id or null if id cannot be retrieved
	 */
	String getAuthorId( String author );
	
}
