/*
 * Builds a scope from a solution root and a list of artifact paths, checks that both exist, then
 * indexes the existing artifacts by bare file name. Callers can then fetch every in-scope path
 * that shares a name. The map is filled once in the constructor and only read afterwards.
 */
package com.ellelia.xtest.testimpact.scope;

import com.ellelia.xtest.logging.api.ParasoftLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Directly matches files under given absolute paths with the locations.
 */
public class DirectSourcesScope implements IDirectSourcesScope {

	private static ParasoftLogger _LOGGER = ParasoftLogger.getLogger(DirectSourcesScope.class);

	private final Path                  _solutionDir;
	private final Map<Path, List<Path>> _includedArtifactsMap = new HashMap<Path, List<Path>>();

	public DirectSourcesScope(String rootDir, List<String> scopeArtifacts) {
		if (rootDir == null) {
			final String sMsg = "Solution dir provided is null.";
			_LOGGER.error("TIA-CORE: " + sMsg);
			throw new IllegalArgumentException(sMsg);
		}

		// A missing root is fatal and throws IllegalStateException, unlike the null checks, which
		// throw IllegalArgumentException.
		_solutionDir = Paths.get(rootDir).toAbsolutePath().normalize();
		if (Files.notExists(_solutionDir)) {
			final String sMsg = "Search root path not exists: " + _solutionDir.toString();
			_LOGGER.error("TIA-CORE: " + sMsg);

			throw new IllegalStateException(sMsg);
		}

		if (scopeArtifacts == null) {
			final String sMsg = "Scoped artifacts are a null collection.";
			_LOGGER.error("TIA-CORE: " + sMsg);
			throw new IllegalArgumentException(sMsg);
		}

		for (final String scopeArtifact : scopeArtifacts) {

			// Making absolute and normalizing first lets different spellings of one file collapse
			// to the same path in the lists.
			final Path scopeArtifactPath = Paths.get(scopeArtifact).toAbsolutePath().normalize();
			if (Files.notExists(scopeArtifactPath)) {
				final String sMsg = "Scoped artifact path not exists: " + scopeArtifactPath.toString();
				_LOGGER.error("TIA-CORE: " + sMsg);
				// A missing artifact is only logged and skipped, so the scope keeps whatever else
				// exists.
				continue;
			}

			// The key is the last path element alone: /a/Foo.java and /b/Foo.java both land under
			// Foo.java, and listing the same artifact twice adds it twice.
			final Path fileName = scopeArtifactPath.getFileName();
			if (!_includedArtifactsMap.containsKey(fileName)) {
				_includedArtifactsMap.put(fileName, new ArrayList<>());
			}
			_includedArtifactsMap.get(fileName).add(scopeArtifactPath);
		}
	}

	@Override
	public Path getSourcesRoot() {
		return _solutionDir;
	}

	@Override
	public List<Path> getAllPathsMatchingFileName(final Path fileName) {
		// Returns null, not an empty list, when no artifact had this name; only a one-element Path
		// equal to a stored key finds anything.
		return _includedArtifactsMap.get(fileName);
	}
}
