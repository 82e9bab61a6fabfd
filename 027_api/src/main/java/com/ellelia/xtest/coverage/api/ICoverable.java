package com.ellelia.xtest.coverage.api;

/**
 * An element of the coverage structure (project, folder, file, function ...) for which coverage
 * metrics are computed.
 */
public interface ICoverable {

}
