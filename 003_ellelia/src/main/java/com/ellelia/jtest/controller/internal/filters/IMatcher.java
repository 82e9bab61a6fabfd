package com.ellelia.jtest.controller.internal.filters;

/**
 * 
 * To be implemented for specific objects matching.
 */
interface IMatcher {

	/**
	 * Receives slash-separated names or paths.
	 */
	boolean matches( String objectToMatch );

	void addPattern( String patternToAdd );

}
