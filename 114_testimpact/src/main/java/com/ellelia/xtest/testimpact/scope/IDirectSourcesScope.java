/*
 * Adds lookup of in-scope artifact paths by bare file name to a root-directory scope.
 */
package com.ellelia.xtest.testimpact.scope;

import java.nio.file.Path;
import java.util.List;

public interface IDirectSourcesScope extends IRootDirSourcesScope {
	List<Path> getAllPathsMatchingFileName(final Path artifactFileName);
}
