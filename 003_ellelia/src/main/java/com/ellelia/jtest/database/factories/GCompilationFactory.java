package com.ellelia.jtest.database.factories;

/**
 * Creates entities.
 */
public final class GCompilationFactory {

  private GCompilationFactory() {}
}
