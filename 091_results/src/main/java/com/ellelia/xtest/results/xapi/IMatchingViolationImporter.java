package com.ellelia.xtest.results.xapi;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.locations.IImportLocationMatcher;
import com.ellelia.xtest.results.api.importer.IImportPreferences;
import com.ellelia.xtest.results.api.importer.IViolationImportResult;
import com.ellelia.xtest.results.api.importer.IViolationImporterService;

/**
 * Adds an import variant that relocates violations through a source location matcher, next to the
 * importer service's own operations.
 */
public interface IMatchingViolationImporter extends IViolationImporterService {
	/**
	 * Imports violations and relocates them using the matcher.
	 * @param importPrefs import preferences
	 * @param ilmSource source file location matcher
	 * @param progressMonitor progress monitor
	 * @return import result
	 */
	public abstract IViolationImportResult importViolations( IImportPreferences importPrefs,
			IImportLocationMatcher ilmSource, IProgressMonitor progressMonitor );
}
