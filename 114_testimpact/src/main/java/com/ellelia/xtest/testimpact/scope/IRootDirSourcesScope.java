package com.ellelia.xtest.testimpact.scope;

import java.nio.file.Path;

/**
 * Defines restrictions on matching locations with source files existing under a given path fragment.
 */
public interface IRootDirSourcesScope {
	/**
	 * Returns a file system path of the source location. If the restriction applies to the given source location then
	 * only the part that starts at the returned path may be supposed for a match.
	 *
	 * @return the source location path to restrict matches to
	 */
	Path getSourcesRoot();
}
