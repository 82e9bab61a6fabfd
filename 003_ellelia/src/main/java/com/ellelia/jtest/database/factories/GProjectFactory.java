package com.ellelia.jtest.database.factories;

/**
 * Creates entities.
 */
public final class GProjectFactory {

  private GProjectFactory() {}
}
