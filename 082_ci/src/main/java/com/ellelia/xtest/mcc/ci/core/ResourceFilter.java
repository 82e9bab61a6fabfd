/*
 * Predicate deciding whether a Resource is accepted, handed to coverage report reading.
 */
package com.ellelia.xtest.mcc.ci.core;

public interface ResourceFilter {
	boolean accept(Resource resource);
}
