package com.ellelia.xtest.flowanalysis.cfg.location;

import com.ellelia.xtest.results.api.IResultLocation;

/**
 * Converts a graph source location into a result location.
 */
public interface ISourceLocationTranslator {
    /**
     * Implementations may return null, as the simple one does for a null location or a file it has
     * no input for.
     */
    IResultLocation toResultLocation(SourceLocation location);
}
