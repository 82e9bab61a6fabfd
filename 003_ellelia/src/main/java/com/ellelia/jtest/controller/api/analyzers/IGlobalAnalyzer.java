package com.ellelia.jtest.controller.api.analyzers;

/**
 * Marks analyzers collecting global (cross-file) data before the other analyzers run.
 */
public interface IGlobalAnalyzer {
}
