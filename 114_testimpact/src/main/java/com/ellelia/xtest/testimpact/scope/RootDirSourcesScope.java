/*
 * Holds one absolute, normalized sources root that is checked for existence on construction and
 * returned as the restriction path.
 */
package com.ellelia.xtest.testimpact.scope;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Matches a section of absolute paths of the source files under given directory.
 */
public class RootDirSourcesScope implements IRootDirSourcesScope {

	private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(RootDirSourcesScope.class);

	private final Path _sourcesRootPath;

	public RootDirSourcesScope(String rootDir) {
		// The path is normalized before it is made absolute; a root that does not exist is logged
		// and rejected with IllegalStateException.
		_sourcesRootPath = Paths.get(rootDir).normalize().toAbsolutePath();
		if (Files.notExists(_sourcesRootPath)) {
			final String sMsg = "Search root path not exists: " + _sourcesRootPath.toString();
			_LOGGER.error("TIA-CORE: " + sMsg);

			throw new IllegalStateException(sMsg);
		}
	}

	@Override
	public Path getSourcesRoot() {
		return _sourcesRootPath;
	}
}
